/*
 * Runs a package scan on the IntentService worker thread and sends each progress report from the
 * scanner to the EventBus as an AppListItem. onHandleIntent raises the static analysing flag.
 * runAnalysis then drives the scan, passing this service as both context and listener. onProgress
 * builds and posts one item per report and lowers the flag on a report whose current equals its
 * total.
 */
package de.ixlelia.privacyinspector.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.greenrobot.event.EventBus;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.data.AppListItem;
import de.ixlelia.privacyinspector.scanner.PackageScanner;

import java.io.IOException;

public class AnalyseService extends IntentService implements PackageScanner.ProgressListener {
    /**
     * Shared across the process through the class, and written on the worker thread by
     * onHandleIntent and onProgress.
     */
    public static boolean analysing = false;

    private AppAnalysisCache cache;

    public AnalyseService() {
        this(null);
    }

    public AnalyseService(String name) {
        super("AnalyseService");
    }

    private void runAnalysis() throws IOException {
        new PackageScanner(this, this).scanPackages();
        // After the scan one more item is posted, with current 1 and total 0.
        onProgress(1, 0, null, null);
    }

    @Override
    public void onProgress(int current, int total, String currentAppLabel, Drawable icon) {
        AppListItem progressItem = new AppListItem();
        progressItem.current = current;
        progressItem.total = total;
        progressItem.label = currentAppLabel;
        progressItem.icon = icon;
        // analysing is cleared only when a report has current equal to total.
        if (current == total) {
            analysing = false;
        }
        EventBus.getDefault().post(progressItem);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cache = AppAnalysisCache.create(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("AnalyserService", "starting...");
        analysing = true;
        try {
            this.runAnalysis();
        } catch (IOException e) {
            // An IOException from the scan is rethrown unchecked, because onHandleIntent cannot
            // declare it.
            throw new RuntimeException(e);
        }
    }
}
