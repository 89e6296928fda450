/*
 * Helpers around PackageManager that build a resource URI for an app's icon and list installed
 * packages with extra detail flags.
 */
package de.ixlelia.privacyinspector.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import de.ixlelia.privacyinspector.R;

import java.util.LinkedList;
import java.util.List;

public class PackageUtils {

    public static Uri getAppIconUri(Context context, PackageInfo info) {
        // Zero means the app declares no icon, so this app's own launcher icon is used instead;
        // otherwise the URI names the icon's resource id inside the other package.
        int iconResource = info.applicationInfo.icon;
        if (iconResource != 0) {
            return Uri.parse("android.resource://" + info.packageName + "/" + iconResource);
        } else {
            // fall back to this app's own icon resource
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.drawable.ic_launcher);
        }
    }

    public static List<PackageInfo> getInstalledPackages(PackageManager manager, int flags) {
        // Lists applications first, then fetches PackageInfo with the given flags for each one;
        // any package whose lookup throws, such as one removed between the two calls, is skipped.
        List<ApplicationInfo> applicationInfos = manager.getInstalledApplications(0);
        List<PackageInfo> packages = new LinkedList<>();
        for (ApplicationInfo applicationInfo : applicationInfos) {
            try {
                packages.add(manager.getPackageInfo(applicationInfo.packageName, flags));
            } catch (Exception e) {
                // ignore
            }
        }
        return packages;
    }
    
}
