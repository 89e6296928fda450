/*
 * Shows a progress bar in place of the app-statistics grid while AppListAdapter loads, then
 * switches back when the adapter reports it is ready. onMenuItemClick starts the load with this
 * object as the callback, and onLoaded installs the adapter and reverses the visibility.
 */
package de.ixlelia.privacyinspector.listeners;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.adapter.AppListAdapter;

public class StatsMenuListener implements MenuItem.OnMenuItemClickListener, AppListAdapter.AppsLoadedListener {

    private Activity activity;
    private int sortMode;

    public StatsMenuListener(Activity activity, int sortMode) {
        this.activity = activity;
        this.sortMode = sortMode;
    }

    @Override
    public void onLoaded(AppListAdapter adapter) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_app_stats);
        grid.setAdapter(adapter);
        activity.findViewById(R.id.pb_app_list).setVisibility(View.GONE);
        activity.findViewById(R.id.grid_app_stats).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AppListAdapter.load(this, activity, sortMode);
        activity.findViewById(R.id.grid_app_stats).setVisibility(View.GONE);
        activity.findViewById(R.id.pb_app_list).setVisibility(View.VISIBLE);
        // Returning true marks the menu click as handled.
        return true;
    }
}
