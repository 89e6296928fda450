/*
 * Lists the permissions a package requests, grouped under headers named by each permission's group
 * label. loadPermissions runs once from the constructor: it turns requested names into display
 * labels, buckets them by group, and flattens the buckets into the parallel entries and
 * headerFlags lists. infoByName maps each resolved label back to its PermissionInfo or
 * PermissionGroupInfo. getView uses these to choose a header or item layout and a protection
 * badge, and a row click uses the same map to show a description dialog.
 */
package de.ixlelia.privacyinspector.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.util.TypefaceLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PermissionListAdapter extends BaseAdapter {

    private Context context;
    private PackageManager packageManager;

    private List<String> entries = new LinkedList<>();
    // Keep track of header views
    private LinkedList<Boolean> headerFlags = new LinkedList<>();
    /**
     * Keyed by display label, not permission name, so two permissions with the same label share
     * one key and the later put wins. Names that never resolved have no key, so their rows get no
     * badge and no dialog.
     */
    private Map<String, PackageItemInfo> infoByName = new HashMap<>();

    private String otherLabel;
    private PackageInfo packageInfo;
    private Typeface typeface;

    public PermissionListAdapter(Context context, PackageInfo packageInfo) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.packageInfo = packageInfo;
        // Header used for every permission whose group cannot be resolved.
        this.otherLabel = context.getString(R.string.other);

        this.typeface = TypefaceLoader.loadTypeface("fonts/Roboto-Light.ttf", context);

        loadPermissions();
    }

    private void loadPermissions() {
        Map<String, List<String>> byGroup = new HashMap<>();
        // A package that requests nothing gets one header row with the no-permissions text rather
        // than an empty list.
        if (packageInfo.requestedPermissions == null) {
            entries.add(context.getString(R.string.no_permissions));
            headerFlags.add(true);
            return;
        }
        // Group permissions
        for (String permission : packageInfo.requestedPermissions) {
            PermissionInfo permissionInfo = null;
            try {
                permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
                CharSequence lbl = permissionInfo.loadLabel(packageManager);
                String permissionName = lbl != null ? lbl.toString() : null;
                permissionName = permissionName == null ? permission : permissionName;
                // The loaded label replaces the raw name, both as the row text and as the
                // infoByName key; when the label is null the raw name is kept.
                permission = permissionName;
                infoByName.put(permissionName, permissionInfo);
            } catch (PackageManager.NameNotFoundException exc) {
                // Unknown permission, keep its raw name
            }
            String groupName;
            try {
                // If the permission lookup failed, permissionInfo is still null and reading its
                // group throws NullPointerException, which the catch handles like a missing group
                // by filing the entry under otherLabel.
                PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(
                        permissionInfo.group, 0);
                groupName = permissionGroupInfo.loadLabel(packageManager).toString();
                infoByName.put(groupName, permissionGroupInfo);
            } catch (PackageManager.NameNotFoundException | NullPointerException exc) {
                // No known group for this permission
                groupName = otherLabel;
            }
            // A group's list is created on first use, so within each group the permissions keep
            // the order in which they were requested.
            List<String> list = byGroup.get(groupName);
            if (list == null) {
                list = new LinkedList<>();
                byGroup.put(groupName, list);
            }
            list.add(permission);
        }
        // Build entries list
        for (String permissionGroup : byGroup.keySet()) {
            // Add header
            headerFlags.add(true);
            // Headers follow the HashMap's key order, which is unspecified, so groups appear
            // neither alphabetically nor in request order.
            entries.add(permissionGroup);
            for (String permission : byGroup.get(permissionGroup)) {
                entries.add(permission);
                headerFlags.add(false);
            }
        }
    }

    private void showDetails(PackageItemInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(info.loadLabel(packageManager));
        CharSequence description;

        // infoByName holds only PermissionInfo and PermissionGroupInfo values, so anything that is
        // not the first is the second and the cast holds.
        if (info instanceof PermissionInfo) {
            description = ((PermissionInfo) info).loadDescription(packageManager);
        } else {
            description = ((PermissionGroupInfo) info).loadDescription(packageManager);
        }
        builder.setMessage(description);
        builder.show();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int resource = headerFlags.get(position) ? R.layout.item_permission_header
                                                 : R.layout.item_permission;
        // A fresh row is inflated on every call, so a badge set on an earlier item row can never
        // show up on another row.
        convertView = LayoutInflater.from(context).inflate(resource, null);

        // Both layouts are searched for the badge view, but it is only given an image on item rows
        // whose info is a PermissionInfo.
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.iv_permission_badge);

        TextView tvEntry = (TextView) convertView.findViewById(R.id.tv_entry);
        final boolean isHeader = headerFlags.get(position);
        if (isHeader) {
            tvEntry.setTypeface(typeface);
        } else {
            PackageItemInfo info = infoByName.get(entries.get(position));
            if (info instanceof PermissionInfo) {
                PermissionInfo permissionInfo = (PermissionInfo) info;
                // Only the base level counts, flag bits are masked off; any other base level
                // leaves the badge empty.
                int protection = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                if (protection == PermissionInfo.PROTECTION_DANGEROUS) {
                    ivBadge.setImageResource(R.drawable.ic_permission_dangerous);
                } else if (protection == PermissionInfo.PROTECTION_NORMAL) {
                    ivBadge.setImageResource(R.drawable.ic_permission_normal);
                }
            }
        }
        tvEntry.setText(entries.get(position));

        // Show dialog with permission details
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header rows respond too: a resolved group label shows the group description,
                // while otherLabel and unresolved names find nothing and the click does nothing.
                PackageItemInfo info = infoByName.get(entries.get(position));
                if (info == null) {
                    return;
                }
                showDetails(info);
            }
        });

        return convertView;
    }

}
