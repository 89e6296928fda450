package de.ixlelia.privacyinspector.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.adapter.AppListAdapter;

/**
 * A {@link Fragment} to display a grid of installed apps and
 * their analyses
 * The apps are loaded asynchronously (see {@link de.ixlelia.privacyinspector.adapter.AppListAdapter}),
 * therefore a {@link ProgressBar} is displayed meanwhile
 */
public class AppStatsFragment extends Fragment implements AppListAdapter.AppsLoadedListener {
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * position and sortingType hold values restored from saved state until the adapter has
     * finished loading.
     */
    private int position;
    private int sortingType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset the flag that indicates that an app was uninstalled
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit().putBoolean("PREF_UNINSTALLED", false).commit();

        // The flag is cleared before loading, because this fresh load already reflects current
        // installs and onResume() must not reload again.
        View v = inflater.inflate(R.layout.fragment_app_stats, null);

        gridView = (GridView) v.findViewById(R.id.grid_app_stats);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_app_list);

        gridView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // A recreated fragment reuses the saved sort mode. A first start uses sort mode 1.
        if(savedInstanceState != null) {
            sortingType = savedInstanceState.getInt("sortingType");
            position = savedInstanceState.getInt("position");
            AppListAdapter.load(this, getActivity(), sortingType);
        } else {
            AppListAdapter.load(this, getActivity(), 1);
        }

        return v;
    }

    @Override
    public void onLoaded(AppListAdapter adapter) {
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Applied only here, once loading has finished. On a first start it is 0.
        gridView.setSelection(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // While apps are still loading, this value is replaced by the previously restored one.
        int position = gridView.getFirstVisiblePosition();

        int sortingType;
        if(gridView.getAdapter() == null) {
            // apps are still loading, use old values
            sortingType = this.sortingType;
            position = this.position;
        } else {
            sortingType = ((AppListAdapter) gridView.getAdapter()).getSortMode();
        }

        outState.putInt("sortingType", sortingType);
        outState.putInt("position", position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if an app has been removed to reload the app list
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is cleared first so the reload runs once. The reload always uses sort mode 1,
        // dropping the current sort choice.
        if (sharedPreferences.getBoolean("PREF_UNINSTALLED", false)) {
            sharedPreferences.edit().putBoolean("PREF_UNINSTALLED", false).commit();

            gridView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            AppListAdapter.load(this, getActivity(), 1);
        }
    }
}
