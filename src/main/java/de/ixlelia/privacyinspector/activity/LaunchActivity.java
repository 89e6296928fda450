package de.ixlelia.privacyinspector.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.data.AppListItem;
import de.ixlelia.privacyinspector.util.PromoNotifier;
import de.ixlelia.privacyinspector.service.AnalyseService;

/**
 * Activity to be shown when the application is started. After the license
 * agreement has been confirmed, it starts an analysis if none is running and
 * opens the results overview as soon as the analysis has been completed.
 */
public class LaunchActivity extends Activity {

    private TextView analyseText;
    private TextView currentAppText;
    private ProgressBar progressBar;
    private ImageView analyseIcon;

    /**
     * Clears the updated-packages flag before leaving. ResultsOverviewActivity.onResume sends the
     * user back here while that flag is set, so skipping this would loop between the two screens.
     */
    private void openResults() {
        AppAnalysisCache.setPackagesUpdated(LaunchActivity.this, false);
        Intent resultsOverviewIntent = new Intent(this, ResultsOverviewActivity.class);
        resultsOverviewIntent.putExtra("callingActivity", LaunchActivity.class.getName());
        startActivity(resultsOverviewIntent);
        finish();
    }

    /**
     * Has a side effect: when the license is not accepted, it opens the license screen with
     * arg_mutable set, so the accept button is enabled there.
     */
    private boolean isLicenseAccepted() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean licenseAccepted = preferences.getBoolean("license_agreement_accepted", false);
        if (!licenseAccepted) {
            Intent licenseAgreementIntent = new Intent(this, LicenseAgreementActivity.class);
            licenseAgreementIntent.putExtra("arg_mutable", true);
            startActivity(licenseAgreementIntent);
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We don't want to go any further if the license agreement hasn't been confirmed.
        if (!isLicenseAccepted()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_launch);
        PromoNotifier.showPromoNotification(getApplicationContext());
        ImageView promoView = (ImageView) findViewById(R.id.whatsbox_banner);
        PromoNotifier.bindPromoView(getApplicationContext(), promoView);

        progressBar = (ProgressBar) findViewById(R.id.pb_analyse);
        analyseText = (TextView) findViewById(R.id.tv_analyse);
        currentAppText = (TextView) findViewById(R.id.tv_current_app);
        analyseIcon = (ImageView) findViewById(R.id.analyse_icon);

        EventBus.getDefault().register(this);

        // The static flag keeps a recreated activity from starting a second analysis while one is
        // still running.
        if (!AnalyseService.analysing) {
            Intent analyseIntent = new Intent(this, AnalyseService.class);
            startService(analyseIntent);
        }
        analyseText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // A screen that is left or recreated while the analysis runs no longer gets its events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * This method is used as the EventBus event receiver. It may not be renamed.
     * @param event The progress of the running analysis.
     */
    public void onEventMainThread(AppListItem event) {
        // current above the total means done, equal means finishing, and below means still in
        // progress.
        if (event.current > event.total) {
            EventBus.getDefault().unregister(this);
            openResults();
            return;
        }

        if (event.current == event.total) {
            currentAppText.setText(" ");
            analyseText.setText(R.string.finish_analysis);
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            // Example: current 4 and total 10 give a bar at 5 of 10 and the text ending in
            // "4/10".
            progressBar.setMax(event.total);
            progressBar.setProgress(event.current + 1);
            analyseText.setText(getString(R.string.analysing_app) + " " + event.current + "/" + event.total);
            if (event.label != null) {
                currentAppText.setText(event.label);
            } else {
                currentAppText.setText(" ");
            }
            analyseIcon.setImageDrawable(event.icon);
        }
    }
}
