/*
 * Collects the scan result for one package: a score plus separate sets of detected ad library
 * names and of requested permissions, split into normal, dangerous and other. Each add method
 * ignores null and repeats, so a name appears at most once per set.
 */
package de.ixlelia.privacyinspector.scanner;

import java.util.HashSet;

public class PackageReport {

    public final String packageName;
    /**
     * Unlike the sets this is not final; it is filled after construction through setScore.
     */
    public float score;
    public final HashSet<String> adLibraries  = new HashSet<String>();
    public final HashSet<String> normalPermissions = new HashSet<String>();
    public final HashSet<String> dangerousPermissions  = new HashSet<String>();
    public final HashSet<String> otherPermissions  = new HashSet<String>();

    public PackageReport(String packageName) {
        this.packageName = packageName;
    }

    public void setScore(float points) {

        this.score = points;
    }

    public void addAdLibrary(String library) {
        // The contains check runs before the null check, which is harmless because
        // HashSet.contains accepts null.
        if (adLibraries.contains(library)) return;
        if (library == null) return;
        adLibraries.add(library);
    }

    public void addNormalPermission(String permissionName) {
        if (normalPermissions.contains(permissionName)) return;
        if (permissionName == null) return;
        normalPermissions.add(permissionName);
    }

    public void addDangerousPermission(String permissionName) {
        if (dangerousPermissions.contains(permissionName)) return;
        if (permissionName == null) return;
        dangerousPermissions.add(permissionName);
    }

    public void addOtherPermission(String permissionName) {
        if (otherPermissions.contains(permissionName)) return;
        if (permissionName == null) return;
        otherPermissions.add(permissionName);
    }

}
