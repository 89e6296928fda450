/*
 * Lists the ad libraries recorded in one package's cached report, each followed by the labels of
 * the permissions the ad database links to it. The constructor fills two parallel lists, entries
 * with the row text and headerFlags with whether that row is a library header. getView reads both
 * at the same position to pick the layout and the font. With no report or an empty library set, a
 * single header row holding the no-libraries text is shown.
 */
package de.ixlelia.privacyinspector.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.util.TypefaceLoader;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.scanner.PackageReport;
import de.ixlelia.privacyinspector.scanner.ads.AdDatabase;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LibraryListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Row texts in display order; every add here is paired with an add to headerFlags, so both
     * lists keep the same length and index.
     */
    private List<String> entries = new LinkedList<>();
    // Keep track of header views
    LinkedList<Boolean> headerFlags = new LinkedList<>();

    private Typeface typeface;

    public LibraryListAdapter(Context context, String packageName) throws IOException {
        this.context = context;

        typeface = TypefaceLoader.loadTypeface("fonts/Roboto-Light.ttf", context);

        AdDatabase adDb = AdDatabase.getInstance(context);

        PackageReport report = AppAnalysisCache.create(context).loadApp(packageName);

        // A package without a saved report lists as having no libraries.
        Set<String> adLibraries = report == null ? null : report.adLibraries;
        // List libraries
        if (adLibraries != null && !adLibraries.isEmpty()) {
            for (String adLibrary : adLibraries) {
                // Null names are skipped before any add, so neither list grows for them.
                if (adLibrary == null) {
                    continue;
                }
                entries.add(adLibrary);
                headerFlags.add(true);
                // Show requested permissions by this library
                for (int permission : adDb.getNetwork(adLibrary).permissionIds) {
                    // Each permission id of the library's network becomes one non-header row
                    // directly under its library header; a library with two ids yields three rows:
                    // header, label, label.
                    entries.add(adDb.getPermissionLabel(permission));
                    headerFlags.add(false);
                }
            }
        } else {
            entries.add(context.getString(R.string.no_libraries));
            headerFlags.add(true);
        }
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
    public View getView(int position, View convertView, ViewGroup parent) {
        int resource = headerFlags.get(position) ? R.layout.item_permission_header
                                                 : R.layout.item_permission;
        // A fresh row is inflated on every call and convertView is ignored, so a recycled header
        // row is never reused for an item or the other way round.
        convertView = LayoutInflater.from(context).inflate(resource, null);

        TextView tvEntry = (TextView) convertView.findViewById(R.id.tv_entry);
        if (headerFlags.get(position)) {
            tvEntry.setTypeface(typeface);
        }
        tvEntry.setText(entries.get(position));

        convertView.setOnClickListener(null);

        return convertView;
    }
}
