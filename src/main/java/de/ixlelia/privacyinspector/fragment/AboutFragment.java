/*
 * Builds the about screen from the about_prefs XML, then wires each entry by comparing its visible
 * title with string resources. The two license titles get intents that open their activities, and
 * the full app name gets a version summary. Any other entry is left as the XML defines it.
 * onCreate must add the XML before setupPreferences walks the screen.
 */
package de.ixlelia.privacyinspector.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.activity.LicenseAgreementActivity;
import de.ixlelia.privacyinspector.activity.ThirdPartyLicenseActivity;

public class AboutFragment extends android.preference.PreferenceFragment {
    /**
     * Matching is done on the displayed title and not on the preference key, so an entry whose
     * title differs from these strings gets neither an intent nor a summary.
     */
    private void setupPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        int count = screen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference pref = screen.getPreference(i);
            String key = pref.getTitle().toString();

            Intent intent;
            Activity current = getActivity();
            if (key.equals(current.getString(R.string.third_party_license))) {
                intent = new Intent(getActivity(), ThirdPartyLicenseActivity.class);
            } else if(key.equals(current.getString(R.string.action_license_agreement))) {
                intent = new Intent(getActivity(), LicenseAgreementActivity.class);
            } else if (key.equals(current.getString(R.string.app_full_name))) {
                Context context = getActivity();
                try {
                    PackageInfo info = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int flags = info.applicationInfo.flags;
                    // For example, versionName "1.2" in a build with FLAG_DEBUGGABLE set gives
                    // "1.2 (DEBUG)"; without the flag it stays "1.2".
                    String versionName = info.versionName + (((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? " (DEBUG)" : "");
                    pref.setSummary(context.getString(R.string.pref_description_app_version, versionName));
                } catch (PackageManager.NameNotFoundException e) {
                    // If this lookup of our own package fails, the summary keeps its XML value and
                    // the loop goes on.
                    Log.wtf("AboutFragment", "Our own package does not exist!", e);
                }

                // The version entry only gets a summary, so continue skips setIntent, just as for
                // titles that match nothing.
                continue;
            } else {
                continue;
            }

            // Only the two license entries reach this line; a click on them then starts the stored
            // intent.
            pref.setIntent(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupPreferences must come after about_prefs is passed to addPreferencesFromResource(), since it walks the
        // preferences of that screen.
        addPreferencesFromResource(R.xml.about_prefs);
        setupPreferences();
    }
}
