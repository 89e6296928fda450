package de.ixlelia.privacyinspector.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.ixlelia.privacyinspector.data.AppAnalysisCache;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         *	Marks the installed packages as updated so that they get scanned again.
         */
        Log.d("PackageReceiver", intent.getAction());
        // Every broadcast sets the flag, whatever its action; no scan runs here.
        AppAnalysisCache.setPackagesUpdated(context, true);
    }
}
