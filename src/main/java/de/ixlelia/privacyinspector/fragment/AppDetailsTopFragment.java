package de.ixlelia.privacyinspector.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixlelia.appguard.app.pro.widget.RiskScoreView;
import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.scanner.PackageReport;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.util.TypefaceLoader;

/**
 * analysis and typeface are set only by newInstance. A fragment recreated through the no-argument
 * constructor has a null analysis until onCreateView() reloads it from the saved package name.
 * analysis also stays null for a package without a saved report.
 */
public class AppDetailsTopFragment extends Fragment {
    private PackageReport analysis;
    private Typeface typeface;

    // Static constructor that takes needed values as parameters
    public static AppDetailsTopFragment newInstance(String packageName, Context context) {
        AppDetailsTopFragment f = new AppDetailsTopFragment();
        f.analysis = AppAnalysisCache.create(context).loadApp(packageName);
        f.typeface = TypefaceLoader.loadTypeface(
                "fonts/Roboto-Light.ttf", context);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_details_top, null);
        PackageManager packageManager = getActivity().getPackageManager();

        try {
            // If we've been called with savedInstanceState != null
            // then we need to load the analysis first
            if (savedInstanceState != null) {
                String packageName = savedInstanceState.getString("packageName");
                analysis = AppAnalysisCache.create(getActivity())
                        .loadApp(packageName);
            }

            // Without a saved report, or if the package is no longer installed
            // (NameNotFoundException), the rest is skipped and the view keeps its layout defaults.
            if (analysis == null) {
                return v;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(analysis.packageName, 0);

            ApplicationInfo app = packageInfo.applicationInfo;

            TextView tvAppName = (TextView) v.findViewById(R.id.app_name);
            tvAppName.setText(app.loadLabel(packageManager));
            // Removes any compound drawables the layout puts around the name.
            tvAppName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            Drawable icon = app.loadIcon(packageManager);
            ImageView ivIcon = (ImageView) v.findViewById(R.id.analyse_icon);
            ivIcon.setImageDrawable(icon);

            TextView tvAppVersion = (TextView) v.findViewById(R.id.app_version);
            tvAppVersion.setText(packageInfo.versionName);

            TextView num_dangerous_perms = (TextView) v.findViewById(R.id.num_dangerous_permissions);
            // The "" + prefix selects setText(CharSequence). Passing the int directly would use
            // setText(int), which treats the number as a resource id.
            num_dangerous_perms.setText("" + analysis.dangerousPermissions.size());

            TextView num_normal_permissions = (TextView) v.findViewById(R.id.num_normal_permissions);
            num_normal_permissions.setText("" + analysis.normalPermissions.size());

            TextView num_ad_libraries = (TextView) v.findViewById(R.id.num_ad_libraries);
            num_ad_libraries.setText("" + analysis.adLibraries.size());

            RiskScoreView riskScoreView =
                    (RiskScoreView) v.findViewById(R.id.average_risk_score);
            riskScoreView.setRiskScore(this.analysis.score);
            riskScoreView.setTypeface(typeface);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needed so that a recreated fragment can reload the analysis. A recreated fragment whose
        // view was not created yet has no analysis, so the activity's extra names the package.
        outState.putString("packageName", analysis != null ? analysis.packageName
                : getActivity().getIntent().getStringExtra("packageName"));
    }
}
