package de.ixlelia.privacyinspector.scanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;

import de.ixlelia.appguard.app.pro.risk.PackageRiskScorer;
import de.ixlelia.privacyinspector.scanner.ads.AdDetector;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.util.PackageUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Scans installed user apps and builds a PackageReport for each one that changed since its last
 * report. Each report is stored in the AppAnalysisCache together with the package hash.
 */
public class PackageScanner {

    private final ProgressListener listener;
    private final Context context;
    private final PackageManager packageManager;
    /**
     * Supplies the score stored in each report through scorePackage.
     */
    private PackageRiskScorer riskScorer;
    private final AppAnalysisCache reportStore;
    private final AdDetector adDetector;

    public interface ProgressListener {
        void onProgress(int current, int total, String name, Drawable icon);
    }

    /**
     * Throws IOException, for instance when the ad network database cannot be read or decrypted.
     */
    public PackageScanner(ProgressListener listener, Context context) throws IOException {
        this.listener = listener;
        this.context = context;
        this.reportStore = AppAnalysisCache.create(context);
        packageManager = context.getPackageManager();
        riskScorer = new PackageRiskScorer(context);
        adDetector = new AdDetector(context);
    }

    private PackageReport buildReport(PackageInfo packageInfo, File appFile) {
        PackageReport report = new PackageReport(packageInfo.packageName);

        Set<String> adNetworks = adDetector.detectAdNetworks(packageInfo);
        for (String network : adNetworks) {
            report.addAdLibrary(network);
        }
        float points = (float) riskScorer.scorePackage(packageInfo);
        report.setScore(points);

        /*
         * Collect the requested permissions from the AndroidManifest.xml and save them to the report:
         */
        if (packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                try {
                    // A permission not defined on this device throws NameNotFoundException and is
                    // still recorded as "other".
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    // Only the base level counts; flag bits such as "instant" are masked off.
                    int protection = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    if (protection == PermissionInfo.PROTECTION_NORMAL) {
                        report.addNormalPermission(permission);
                    }
                    else if (protection == PermissionInfo.PROTECTION_DANGEROUS) {
                        report.addDangerousPermission(permission);
                    }
                    else {
                        report.addOtherPermission(permission);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    report.addOtherPermission(permission);
                }
            }
        }
        return report;
    }

    private void reportProgress(int current, int total, String currentApp, Drawable icon) {
        if (listener != null) {
            listener.onProgress(current, total, currentApp, icon);
        }
    }

    /**
     * True for system apps, updated system apps, this app itself and Google Play services. Such
     * packages are never scanned.
     */
    public static boolean isIgnored(ApplicationInfo installedPackage, Context context) {
        if((installedPackage.flags & ApplicationInfo.FLAG_SYSTEM)!=0)
            return true;

        if((installedPackage.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0)
            return true;

        if(installedPackage.packageName.equals(context.getPackageName()))
            return true;

        if(installedPackage.packageName.equals("com.google.android.gms"))
            return true;

        return false;
    }

    /**
     * This method fetches a list of all installed applications and excludes:
     * <ol>
     * 	<li>The package of this application</li>
     *  <li>Applications whose application file cannot be read</li>
     * 	<li>System packages (including updated system apps) and Google Play services</li>
     *  <li>Installed applications whose hash matches the hash from the cached report</li>
     * </ol>
     * For each scanned application, this method calls buildReport(PackageInfo, File) which
     * builds a PackageReport. The report and the package hash are then saved to the reportStore.
     *
     * @see	#buildReport(PackageInfo, File)
     */
    public void scanPackages() {
        /*
         *  Fetch all installed packages
         */
        List<PackageInfo> infos = PackageUtils.getInstalledPackages(packageManager,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        // Readable APK files of the packages that pass the filter, keyed by package name.
        HashMap<String, File> apks = new HashMap<String, File>();

        /*
         *  Filter the installed packages by removing our own package, system packages and
         *  packages whose hash did not specifiy any differences.
         */
        for (Iterator<PackageInfo> iter = infos.iterator(); iter.hasNext();) {
            PackageInfo info = iter.next();
            File apkFile = new File(info.applicationInfo.sourceDir);

            // A package is unchanged when its current hash equals the hash saved after its last
            // report. Unchanged packages are skipped.
            if (!apkFile.canRead()
                    || isIgnored(info.applicationInfo, context)
                    || reportStore.getPackageHash(info.packageName).equals(reportStore.getHash(info.packageName))) {
                // Removing through the iterator keeps the loop valid. Afterwards infos.size()
                // counts only the packages to scan.
                iter.remove();
                continue;
            }

			/*
			 *  Keep the File objects in a map so we don't have to recreate them in the process
			 */
            apks.put(info.packageName, apkFile);
        }

        /*
         *  Iterate over all installed packages and build a package report for each one of them:
         */
        int current = 0;
        // The first call reports 0 of the total with no name or icon, so the listener knows the
        // total before any report is built.
        reportProgress(current, infos.size(), null, null);
        for (PackageInfo info : infos) {
            File apkFile = apks.get(info.packageName);
            PackageReport report = buildReport(info, apkFile);
            reportStore.saveApp(report);
            // The hash is saved only after the report, so a scan stopped between the two calls
            // scans the package again next time.
            reportStore.saveHash(reportStore.getPackageHash(report.packageName), report.packageName);
            // Progress is reported after each package, so the last call has current equal to
            // total.
            reportProgress(++current, infos.size(),
                    info.applicationInfo.loadLabel(packageManager).toString(),
                    info.applicationInfo.loadIcon(packageManager));
        }
    }
}
