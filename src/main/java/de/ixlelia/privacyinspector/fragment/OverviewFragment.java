package de.ixlelia.privacyinspector.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import de.ixlelia.appguard.app.pro.widget.RiskScoreView;
import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.activity.LaunchActivity;
import de.ixlelia.privacyinspector.scanner.PackageReport;
import de.ixlelia.privacyinspector.scanner.ads.AdDatabase;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.util.TypefaceLoader;
import de.ixlelia.privacyinspector.widget.CountingView;
import de.ixlelia.privacyinspector.widget.PowerEasing;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/**
 * Overview page of the analyzed installed apps
 * <p/>
 * This fragment shows the number of analyzed apps, a {@link PieGraph}/{@link CountingView}
 * with the share of apps containing ad libraries, the average risk score and the
 * permissions used by the ad libraries found
 */
public class OverviewFragment extends Fragment implements
        ViewTreeObserver.OnGlobalLayoutListener, CountingView.OnUpdateNumberListener {
    /**
     * Loaded once in onActivityCreated(). The count, pie graph, average score and data leaks are all derived from
     * it.
     */
    private List<PackageReport> analyses;

    private int adAppCount;
    private PieGraph pieGraph;
    private Activity activity;
    private Typeface typeface;
    private CountingView countingView;

    /**
     * Stays true only on a first display launched from LaunchActivity. Then the counter and pie
     * graph animate.
     */
    private boolean animate = true;

    /**
     * Shows the number of analyzed apps and fills the pie graph,
     * the risk score and the data leaks section
     *
     * @throws IOException for unreadable files
     */
    private void updateSummary() throws IOException {
        // tv_amount and tv_max_apps may be absent from the layout. The pie graph, risk score and
        // data-leak views are used without a null check.
        TextView number_of_apps = (TextView) getView().findViewById(R.id.tv_amount);
        if (number_of_apps != null) {
            number_of_apps.setText(
                    analyses.size() + " "
                            + activity.getString(R.string.num_apps_analysed));
            number_of_apps.setTypeface(typeface);
        }

        TextView number_of_apps2 = (TextView) getView().findViewById(R.id.tv_max_apps);
        if (number_of_apps2 != null)
            number_of_apps2.setText(" / " + analyses.size());

        setupPieGraph();
        showRiskScore();
        populateDataLeaks();
    }

    /**
     * Populate the data leaks section with the distinct permissions
     * needed by all ad libraries found together
     */
    private void populateDataLeaks() throws IOException {
        // Each permission label is kept once even when several ad libraries need it. For example,
        // two networks requiring the same permission give a single row. Rows follow HashSet order,
        // not discovery order. getNetwork must return a network for every library name in the
        // reports.
        AdDatabase addb = AdDatabase.getInstance(activity);
        HashSet<String> permissions = new HashSet<String>();

        for (PackageReport report : analyses) {
            for (String adName : report.adLibraries) {
                Log.d("OVFR", adName);
                int[] permissionIds = addb.getNetwork(adName).permissionIds;
                for (int id : permissionIds) {
                    String perm = addb.getPermissionLabel(id);
                    if (permissions.contains(perm))
                        continue;
                    permissions.add(perm);
                }
            }
        }

        // insert permissions into the layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout dataLeaksLayout = (LinearLayout) getView().findViewById(R.id.ll_data_leaks);
        ((TextView) getView().findViewById(R.id.tv_data_leaks_title)).setTypeface(typeface);

        // Rows are appended, so running this twice would list every permission twice.
        for (String perm : permissions) {
            View item = inflater.inflate(R.layout.item_permission, null);
            ((TextView) item.findViewById(R.id.tv_entry)).setText(perm);
            dataLeaksLayout.addView(item);
        }
    }

    /**
     * This method sets up the pie graph in the top area, counts the apps
     * containing ad libraries and initializes the counting view. The counting
     * starts once the layout is done (see {@link #onGlobalLayout()})
     */
    private void setupPieGraph() {
        pieGraph = (PieGraph) getView().findViewById(R.id.graph);
        final int THICKNESS = 40;
        pieGraph.setThickness(THICKNESS);

        // Starting state before counting: a blue slice of weight 1 and a red slice of weight 0, so
        // the graph begins fully blue.
        final PieSlice slice = new PieSlice();
        slice.setColor(Color.parseColor("#33b5e5"));
        slice.setValue(1.0F);
        pieGraph.addSlice(slice);

        final PieSlice slice2 = new PieSlice();
        slice2.setValue(0.0F);
        slice2.setColor(Color.RED);

        pieGraph.addSlice(slice2);

        adAppCount = 0;

        // An app counts once however many ad libraries it has.
        for (PackageReport analysis : analyses) {
            if (!analysis.adLibraries.isEmpty()) {
                adAppCount++;
            }
        }

        TextView tv_positive = (TextView) activity.findViewById(R.id.tv_amount_positives);
        if (tv_positive != null) {
            tv_positive.setText(R.string.containing_libs);
        }

        countingView = (CountingView) getView().findViewById(R.id.cv_ad_apps);
        countingView.setOnUpdateNumberListener(this);
        countingView.setAnimationTime(3000);
        countingView.setTransition(new PowerEasing(3));

        // Counting starts only after layout, in onGlobalLayout.
        pieGraph.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Plain mean of all scores. For example, scores 2, 4 and 9 give 5; no scores give 0.
     */
    private void showRiskScore() {
        RiskScoreView riskScoreView = (RiskScoreView) activity.findViewById(R.id.average_risk_score);
        riskScoreView.setTypeface(typeface);

        float avg = 0;

        for (PackageReport analysis : analyses) {
            avg += analysis.score;
        }

        avg = analyses.isEmpty() ? 0 : avg / analyses.size();

        riskScoreView.setRiskScore(avg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview2, container, false);
    }

    @Override
    public void onUpdate(long startVal, long difference, double percent) {
        // Both slices are rebuilt for every counter step. Red gets percent * difference and blue
        // the rest of the analysed apps. For example, 20 apps with difference 8 at percent 0.5
        // give red 4 and blue 16.
        pieGraph.removeSlices();
        final PieSlice slice = new PieSlice();
        slice.setColor(Color.parseColor("#33b5e5"));
        final double value = percent * difference;
        slice.setValue((float) (analyses.size() - value));
        pieGraph.addSlice(slice);

        final PieSlice slice2 = new PieSlice();
        slice2.setValue((float) value);
        slice2.setColor(Color.RED);
        pieGraph.addSlice(slice2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        analyses = AppAnalysisCache.create(activity).getAllApps();
        Log.d("RESULTS", "" + analyses.size());

        typeface = TypefaceLoader.loadTypeface(
                "fonts/Roboto-Light.ttf", activity);

        // Only animate the first start of the fragment, not on rotation
        try {
            // No animation when state is being restored, or when the "callingActivity" extra is
            // not LaunchActivity's class name.
            if (savedInstanceState != null
                    || !LaunchActivity.class.getName().equals(
                    getActivity().getIntent().getExtras().getString("callingActivity")))
                animate = false;
        } catch (NullPointerException e) {
            // no extras, so the fragment was not started from the LaunchActivity
            animate = false;
        }

        // An unreadable ad database aborts creation as an unchecked exception.
        try {
            updateSummary();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first so the counter is started once, not on every later layout
        // pass.
        pieGraph.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        countingView.setValue(adAppCount, animate);

        // Without animation, the final split is drawn directly by passing percent 1.
        if (!animate)
            onUpdate(0, adAppCount, 1);
    }
}
