/*
 * Scores a set of Android permissions on a 0 to 10 scale. The permissions resource decides which
 * permission names count at all, and the weights resource can then set an integer per listed name
 * or a base score. computeScore walks the listed names and sorts each requested one into a
 * critical, an elevated or moderate, or an other tier. Within a tier each contribution is half the
 * previous one, so every extra permission in the same tier adds less.
 */
package de.ixlelia.appguard.app.pro.risk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PermissionRiskModel {

    private double[] weights = new double[4];
    private double baseScore = 0.0;
    private Map<String, Integer> permissionWeights = new HashMap<String, Integer>();

    public PermissionRiskModel(InputStream weights, InputStream permissions) throws IOException {

        this.weights[0] = 1;
        this.weights[1] = baseScore;
        this.weights[2] = baseScore;
        this.weights[3] = baseScore * 8;

        // loadPermissions has to run first, because loadWeights only updates names already present
        // in permissionWeights and skips the rest.
        this.loadPermissions(permissions);
        this.loadWeights(weights);
    }

    private void loadPermissions(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = "";
        while (line != null) {
            line = reader.readLine();
            if (line != null) {
                // Each line, an empty one included, becomes a key with default weight 1, and a
                // repeated line just overwrites the same key.
                this.permissionWeights.put(line, 1);
            } else {
                break;
            }
        }
    }

    private void loadWeights(InputStream stream) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = "";

        while (line != null) {
            line = reader.readLine();
            if (line != null) {
                String tokens[] = line.split(":");
                // A line made only of digits sets baseScore, and a later such line replaces an
                // earlier one. Any other line is read as name:integer, so
                // android.permission.CAMERA:5 sets that entry to 5 if CAMERA was listed.
                if (line.matches("[0-9]+")) {
                    baseScore = Integer.parseInt(line);
                } else {
                    if (permissionWeights.containsKey(tokens[0])) {
                        permissionWeights.put(tokens[0], Integer.parseInt(tokens[1]));
                    }
                }
            } else {
                break;
            }
        }
    }

    private boolean isElevatedPermission(String permission) {
        return permission.equals("android.permission.ACCESS_FINE_LOCATION")
                || permission.equals("android.permission.READ_PHONE_STATE")
                || permission.equals("android.permission.GET_ACCOUNTS")
                || permission.equals("android.permission.ACCESS_COARSE_LOCATION")
                || permission.equals("android.permission.PROCESS_OUTGOING_CALLS")
                || permission.equals("android.permission.WRITE_CONTACTS")
                || permission.equals("android.permission.INSTALL_PACKAGES");
    }

    private boolean isModeratePermission(String permission) {
        return permission.equals("android.permission.READ_CALENDAR")
                || permission.equals("com.android.browser.permission.READ_HISTORY_BOOKMARKS")
                || permission.equals("android.permission.RECEIVE_MMS")
                || permission.equals("android.permission.RECORD_AUDIO")
                || permission.equals("android.permission.RECEIVE_WAP_PUSH")
                || permission.equals("android.permission.READ_LOGS")
                || permission.equals("android.permission.WRITE_CALENDAR")
                || permission.equals("com.android.browser.permission.WRITE_HISTORY_BOOKMARKS")
                || permission.equals("android.permission.WRITE_SMS")
                || permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                || permission.equals("android.permission.NFC")
                || permission.equals("android.permission.BLUETOOTH")
                || permission.equals("android.permission.BLUETOOTH_ADMIN");
    }

    private boolean isCriticalPermission(String permission) {
        return permission.equals("android.permission.READ_CONTACTS")
                || permission.equals("android.permission.READ_SMS")
                || permission.equals("android.permission.RECEIVE_SMS")
                || permission.equals("android.permission.SEND_SMS")
                || permission.equals("android.permission.WRITE_SMS")
                || permission.equals("android.permission.CALL_PHONE");
    }

    public double computeScore(Set<String> permissions) {

        // A null set scores 0, the same as an empty one.
        if (permissions == null) {
            return 0.0;
        }

        double impact = 0.0;
        double criticalCount = 0.0;
        double elevatedCount = 0.0;
        double otherCount = 0.0;

        // Only names from the permissions resource are scored, so a requested permission missing
        // from that list adds nothing. HashMap iteration order does not change the result, because
        // each tier's total depends only on how many of its members were found.
        for (String permission : permissionWeights.keySet()) {
            if (permissions.contains(permission)) {
                // check permission type
                if (this.isCriticalPermission(permission)) {
                    impact += Math.pow(2.0, - criticalCount) * 2;
                    ++criticalCount;
                } else if (this.isElevatedPermission(permission) || this.isModeratePermission(permission)) {
                    impact += Math.pow(2.0, -elevatedCount) * 1.5;
                    ++elevatedCount;
                } else {
                    impact += Math.pow(2.0, -otherCount);
                    ++otherCount;
                }
            }
        }

        // normalize to [0,10]
        impact /= 9.0;
        // The tier sums approach 4, 3 and 2, which add up to 9, so dividing by 9 and multiplying
        // by 10 keeps the score below 10. For example, two critical permissions and one other give
        // 2 + 1 + 1 = 4, which becomes 4 / 9 * 10 ≈ 4.44.
        impact *= 10.0;

        return impact;
    }
}
