/*
 * Handles any broadcast it receives by setting the default shared preference PREF_UNINSTALLED to
 * true, written synchronously through commit() whatever the intent's action.
 */
package de.ixlelia.privacyinspector.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class UninstallReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean("PREF_UNINSTALLED", true).commit();
    }
}
