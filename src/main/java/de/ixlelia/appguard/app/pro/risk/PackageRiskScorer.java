/*
 * Builds a permission risk model once from two raw resources and scores an installed package by
 * turning its requested permissions into a set for that model.
 */
package de.ixlelia.appguard.app.pro.risk;

import android.content.Context;
import android.content.pm.PackageInfo;

import de.ixlelia.privacyinspector.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class PackageRiskScorer {

    private final PermissionRiskModel model;
    private final Context context;

    public PackageRiskScorer(Context context) throws IOException {
        this.context = context.getApplicationContext();
        // Try-with-resources closes both streams as soon as the model constructor returns, so the
        // model has to finish reading them inside this block.
        try (InputStream weights = context.getResources().openRawResource(R.raw.riskscore);
             InputStream permissions = context.getResources().openRawResource(R.raw.permissions)) {
            this.model = new PermissionRiskModel(weights, permissions);
        }
    }

    private Set<String> toSet(String[] arr) {
        Set<String> result = new HashSet<String>();
        // requestedPermissions is null for a package that requests no permissions, and the empty
        // set then scores 0.
        if (arr != null) {
            for (String str : arr) {
                result.add(str);
            }
        }
        return result;
    }

    public double scorePackage(PackageInfo packageInfo) {
        return this.scorePermissions(packageInfo.packageName, this.toSet(packageInfo.requestedPermissions));
    }

    public double scorePermissions(String packName, Set<String> permissions) {
        return this.model.computeScore(permissions);
    }
}
