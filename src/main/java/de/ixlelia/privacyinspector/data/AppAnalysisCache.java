/*
 * Stores each app's analysis result in the "appAnalysis" preferences file and rebuilds
 * PackageReport objects from it. Each field gets its own key, prefixed with the package name.
 * saveApp and saveHash write entries, loadApp and getHash read them back, and getAllApps walks the
 * installed packages and returns only those with a complete saved entry. getPackageHash derives a
 * fingerprint from install metadata that changes when a package is reinstalled or updated. A
 * separate "otherPreferences" flag records whether packages were updated, and clearCache does not
 * touch it.
 */
package de.ixlelia.privacyinspector.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.ixlelia.privacyinspector.scanner.PackageReport;
import de.ixlelia.privacyinspector.util.CryptoUtils;
import de.ixlelia.privacyinspector.util.PackageUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppAnalysisCache {

    /**
     * Static, so every instance shares it; getAllApps returns it whenever it is non-null, and
     * clearCache resets it to null.
     */
    private static List<PackageReport> cachedApps;

    private Context context;
    private PackageManager packageManager;

    private AppAnalysisCache(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        SharedPreferences pref = context.getSharedPreferences("appAnalysis", Context.MODE_PRIVATE);
        Map<String, ?> values = pref.getAll();
        // Each saved app can use six keys (five from saveApp plus one from saveHash), so the limit
        // of 10000 is reached at about 1667 apps, and the whole file is then wiped rather than
        // trimmed.
        if (values.keySet().size() > 10000) {
            clearCache();
        }
    }

    public static AppAnalysisCache create(Context context) {
        return new AppAnalysisCache(context);
    }

    /**
     * Appends "#" after every element, so {"a","b"} becomes "a#b#" in set iteration order and an
     * empty set becomes an empty string; an element containing "#" would come back split into
     * pieces by splitSet.
     */
    private String joinWithHash(Set<String> set) {
        String joined = "";
        for (String element : set) {
            joined += element + "#";
        }
        return joined;
    }

    /**
     * Kept in its own preferences file, so clearCache leaves it in place; arePackagesUpdated reads
     * false until it has been set.
     */
    public static void setPackagesUpdated(Context context, boolean packagesUpdated) {
        SharedPreferences prefs = context.getSharedPreferences("otherPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("packagesUpdated", packagesUpdated);
        editor.apply();
    }

    public static boolean arePackagesUpdated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("otherPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("packagesUpdated", false);
    }

    /**
     * Reverses joinWithHash; null input (a missing key) gives null, while an empty string gives an
     * empty set, which loadApp accepts as valid.
     */
    private Set<String> splitSet(String string) {
        if (string == null)
            return null;

        String[] splitted = string.split("#");
        Set<String> set = new HashSet<>();

        // Drops empty or whitespace-only pieces, such as the single empty piece produced by
        // splitting an empty string.
        for (String str : splitted)
            if (str != null && !str.trim().isEmpty())
                set.add(str);

        return set;
    }

    /**
     * Returns an empty string when the package is not found or its APK is unreadable. Otherwise it
     * hashes the package name, first install time and last update time, so the value changes on
     * reinstall or update without reading the APK contents.
     */
    public String getPackageHash(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        File file = new File(packageInfo.applicationInfo.sourceDir);
        if (!file.canRead())
            return "";
        String text = packageInfo.packageName + "#";
        text += packageInfo.firstInstallTime + "#";
        text += packageInfo.lastUpdateTime + "#";
        return CryptoUtils.sha1Hex(text);
    }

    /**
     * Only packages with a readable APK and a complete saved entry are included; apps that were
     * never passed to saveApp are left out, not analysed here.
     */
    public List<PackageReport> getAllApps() {
        // CACHE APPS
        if (cachedApps != null) {
            return cachedApps;
        }
        List<PackageReport> reports = new LinkedList<>();
        List<PackageInfo> packages = PackageUtils.getInstalledPackages(packageManager, 0);
        for (PackageInfo info : packages) {
            File file = new File(info.applicationInfo.sourceDir);
            if (!file.canRead())
                continue;
            PackageReport report = loadApp(info.packageName);
            if (report != null) {
                reports.add(report);
            }
        }
        return reports;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a
     * following loadApp already sees these values.
     */
    public void saveApp(PackageReport report) {
        SharedPreferences prefs = context.getSharedPreferences("appAnalysis", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String packageName = report.packageName;

        editor.putFloat(packageName + "_riskScore", report.score);
        editor.putString(packageName + "_libraries", joinWithHash(report.adLibraries));
        editor.putString(packageName + "_normal_permissions", joinWithHash(report.normalPermissions));
        editor.putString(packageName + "_dangerous_permissions", joinWithHash(report.dangerousPermissions));
        editor.putString(packageName + "_other_permissions", joinWithHash(report.otherPermissions));
        editor.apply();
    }

    public void saveHash(String hash, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences("appAnalysis", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(packageName + "_hash", hash);
        editor.apply();
    }

    public String getHash(String packageName) {
        SharedPreferences prefs = context.getSharedPreferences("appAnalysis", Context.MODE_PRIVATE);
        return prefs.getString(packageName + "_hash", null);
    }

    /**
     * Removes every key in the file, including the hashes stored by saveHash.
     */
    public void clearCache() {
        SharedPreferences prefs = context.getSharedPreferences("appAnalysis", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        cachedApps = null;
    }

    public PackageReport loadApp(String packageName) {
        SharedPreferences prefs = context.getSharedPreferences("appAnalysis", Context.MODE_PRIVATE);
        // -1 is the marker for a missing value, so a report saved with a score of exactly -1 also
        // loads as null.
        float riskScore = prefs.getFloat(packageName + "_riskScore", -1f);
        Set<String> libraries = splitSet(prefs.getString(packageName + "_libraries", null));
        Set<String> normal = splitSet(prefs.getString(packageName + "_normal_permissions", null));
        Set<String> dangerous = splitSet(prefs.getString(packageName + "_dangerous_permissions", null));
        Set<String> other = splitSet(prefs.getString(packageName + "_other_permissions", null));
        // If any one field is missing, the whole entry counts as absent, for example a package
        // that has a saved hash but no saveApp call.
        if (libraries == null || riskScore == -1f || normal == null || dangerous == null || other == null) {
            return null;
        }
        PackageReport report = new PackageReport(packageName);
        report.setScore(riskScore);
        for (String str : libraries)
            report.addAdLibrary(str);
        for (String str : normal)
            report.addNormalPermission(str);
        for (String str : dangerous)
            report.addDangerousPermission(str);
        for (String str : other)
            report.addOtherPermission(str);
        return report;
    }

}
