package de.ixlelia.privacyinspector.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.ixlelia.appguard.app.pro.widget.RiskScoreView;
import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.activity.AppDetailsActivity;
import de.ixlelia.privacyinspector.scanner.PackageReport;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.util.PackageUtils;
import de.ixlelia.privacyinspector.util.TypefaceLoader;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A list adapter for applications and risk scores. This adapter is
 * entirely backed by the cached {@code PackageReport}s.
 */
public class AppListAdapter extends BaseAdapter implements View.OnClickListener, Comparator<PackageReport> {

    private Context context;
    private PackageManager packageManager;
    private PackageReport[] apps;
    private Typeface typeface;

    /**
     * Fixed for the adapter's lifetime. Showing another order means building a new adapter through
     * load.
     */
    private final int sortMode;

    /**
     * Used as a callback to deliver the result of
     * loading the applications.
     */
    public interface AppsLoadedListener {
        /**
         * Called by the AsyncTask when the app list has been loaded.
         *
         * @param appListAdapter The app list adapter ready to be used.
         */
        void onLoaded(AppListAdapter appListAdapter);
    }

    /**
     * An async task that will load {@code PackageReport}s from cache.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, AppListAdapter> {

        private final AppsLoadedListener listener;
        private final Context context;
        private final int sortMode;

        /**
         * Create a new task with callback and context.
         * @param listener The callback to deliver the result.
         * @param context The context to load the data from.
         */
        private LoadAppsTask(AppsLoadedListener listener, Context context, int sortMode) {
            this.listener = listener;
            this.context = context;
            this.sortMode = sortMode;
        }

        /**
         * Runs on the background thread via doInBackground, so the cache read and the label-based
         * sort stay off the UI thread.
         */
        protected AppListAdapter buildAppList(Void... params) {
            return new AppListAdapter(context, sortMode);
        }

        /**
         * Runs on the UI thread from onPostExecute, so the listener can attach the adapter to a
         * view directly.
         */
        protected void deliverResult(AppListAdapter adapter) {
            super.onPostExecute(adapter);
            listener.onLoaded(adapter);
        }

        @Override
        protected AppListAdapter doInBackground(Void... params) {
            return buildAppList(params);
        }

        @Override
        protected void onPostExecute(AppListAdapter adapter) {
            deliverResult(adapter);
        }

    }

    /**
     * Construct a new app list backed by the {@code PackageReport} cache.
     *
     * @param context The context used to access the package manager.
     */
    private AppListAdapter(Context context, int sortMode) {
        this.context = context;
        this.typeface = TypefaceLoader.loadTypeface("fonts/Roboto-Light.ttf", context);

        AppAnalysisCache cache = AppAnalysisCache.create(context);
        this.apps = cache.getAllApps().toArray(new PackageReport[0]);

        this.packageManager = context.getPackageManager();

        this.sortMode = sortMode;
        // This sort calls compare, which in name mode asks the package manager for both packages
        // on every comparison.
        Arrays.sort(apps, this);
    }

    /**
     * Async load the app list from the cache.
     *
     * @param listener The result callback.
     * @param context The application context.
     */
    public static void load(AppsLoadedListener listener, Context context, int sortMode) {
        new LoadAppsTask(listener, context, sortMode).execute();
    }

    /**
     * The currently applied sort mode.
     */
    public int getSortMode() {
        return sortMode;
    }

    /**
     * Mode 2 orders by score, 3 by ad library count and 4 by total permission count, all highest
     * first. Any other value orders by app label.
     */
    public int compareApps(PackageReport lhs, PackageReport rhs) {
        switch (this.sortMode) {
            case 2:
                return Float.compare(rhs.score, lhs.score);
            case 3:
                // Sizes are never negative, so these differences cannot overflow.
                return rhs.adLibraries.size() - lhs.adLibraries.size();
            case 4:
                return (rhs.dangerousPermissions.size() + rhs.normalPermissions.size())
                        - (lhs.dangerousPermissions.size() + lhs.normalPermissions.size());
            default:
                // Sort by application name
                try {
                    PackageInfo lhsPackageInfo = packageManager.getPackageInfo(lhs.packageName, 0);
                    PackageInfo rhsPackageInfo = packageManager.getPackageInfo(rhs.packageName, 0);
                    Collator collator = Collator.getInstance();
                    return collator.compare(
                            lhsPackageInfo.applicationInfo.loadLabel(packageManager).toString().trim(),
                            rhsPackageInfo.applicationInfo.loadLabel(packageManager).toString().trim()
                    );
                } catch (PackageManager.NameNotFoundException exc) {
                    // A package the package manager cannot find goes after every package it finds,
                    // and such packages are ordered by package name.
                    Log.wtf("AppListAdapter", "Can not find package");
                    boolean lhsFound = isInstalled(lhs.packageName);
                    if (lhsFound != isInstalled(rhs.packageName)) {
                        return lhsFound ? -1 : 1;
                    }
                    return lhs.packageName.compareTo(rhs.packageName);
                }
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException exc) {
            return false;
        }
    }

    @Override
    public int compare(PackageReport lhs, PackageReport rhs) {
        return compareApps(lhs, rhs);
    }

    @Override
    public int getCount() {
        return apps.length;
    }

    @Override
    public Object getItem(int position) {
        return apps[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // item_app rows are reused, so every field below is set on each call and no value from
            // an earlier row remains. A reused placeholder (see below) is no item_app row.
            if (convertView == null || convertView.findViewById(R.id.app_name) == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_app, null);
            }
            PackageReport report = apps[position];
            PackageInfo packageInfo = packageManager.getPackageInfo(report.packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            ((TextView) convertView.findViewById(R.id.app_name)).setText(
                    applicationInfo.loadLabel(packageManager).toString().trim()
            );
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.analyse_icon);
            Picasso.with(context)
                    .load(PackageUtils.getAppIconUri(context, packageInfo))
                    .into(ivIcon);

            ((TextView) convertView.findViewById(R.id.app_version)).setText(packageInfo.versionName);

            ((TextView) convertView.findViewById(R.id.num_dangerous_permissions)).setText(""+report.dangerousPermissions.size());
            ((TextView) convertView.findViewById(R.id.num_normal_permissions)).setText(""+report.normalPermissions.size());
            ((TextView) convertView.findViewById(R.id.num_ad_libraries)).setText(""+report.adLibraries.size());

            RiskScoreView riskScoreView = (RiskScoreView) convertView.findViewById(R.id.average_risk_score);
            riskScoreView.setRiskScore(report.score);
            riskScoreView.setTypeface(typeface);

            // onClick reads this position tag to find the report for the tapped row.
            convertView.setTag(position);
            convertView.setOnClickListener(this);

        } catch (PackageManager.NameNotFoundException exc) {

            // A package the package manager cannot find gets an empty placeholder view with no tag
            // and no click listener.
            convertView = new View(context);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Relies on the tag set in getView, so only views built there should reach this method.
        final int position = (Integer) v.getTag();
        Intent intent = new Intent(context, AppDetailsActivity.class);
        PackageReport report = apps[position];
        // The details screen receives the package name, score and ad library names as extras under
        // these keys.
        intent.putExtra("packageName", report.packageName);
        intent.putExtra("riskScore", report.score);
        intent.putExtra("adLibraries", report.adLibraries.toArray(new String[0]));
        context.startActivity(intent);
    }

}
