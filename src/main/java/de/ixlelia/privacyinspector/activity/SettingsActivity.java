package de.ixlelia.privacyinspector.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.util.Marker;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 *
 */
public class SettingsActivity extends PreferenceActivity implements Marker {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferences();
    }

    /**
     * Runs in single-pane mode only. In multi-pane mode the headers from onBuildHeaders supply the
     * content instead.
     */
    private void setupSimplePreferences() {
        if (!shouldUseSimplePreferences(this)) {
            return;
        }
        addPreferenceCategory(R.string.pref_header_general, R.xml.pref_general);
        GeneralPreferenceFragment.bindToHost(this);
    }

    private void addPreferenceCategory(int headerRes, int preferencesRes) {
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        // On the first call there is no screen yet. Loading pref_dummy creates one, so the
        // category header can be placed ahead of the real preferences.
        if (preferenceScreen == null) {
            addPreferencesFromResource(R.xml.pref_dummy);
            preferenceScreen = this.getPreferenceScreen();
        }

        // This is needed to add categories to simple settings activities
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(headerRes);
        // Added before preferencesRes is loaded, so the header sits above its preferences.
        preferenceScreen.addPreference(fakeHeader);

        addPreferencesFromResource(preferencesRes);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            CharSequence newSummary = stringValue;
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // A value that is not among the entry values gives index -1. This clears the
                // summary rather than showing the raw value.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                newSummary = (index >= 0 ? listPreference.getEntries()[index] : null);
            }

            preference.setSummary(newSummary);
            // Returning true lets the new value be stored; the listener only changes the summary.
            return true;
        }
    };

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isXLargeScreen(Context context) {
        // Masks out the size bits of screenLayout. XLARGE is the largest size class, so the >=
        // test covers it.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device doesn't have newer APIs like the action bar, or the
     * device doesn't have an extra-large screen. In these cases, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static boolean shouldUseSimplePreferences(Context context) {
        // Devices before Android 3.0 have no preference headers and always
        // use simple preferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return true;
        }

        /*
         * If the device doesn't have an extra-large screen, show simplified
         * settings UI.
         */
        return !isXLargeScreen(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Uses two panes only when headers are in use, which shouldUseSimplePreferences rules out
        // below Honeycomb and on smaller screens.
        return isXLargeScreen(this) && !shouldUseSimplePreferences(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In simple mode no headers are loaded, so the activity shows the single list built in
        // setupSimplePreferences.
        if (!shouldUseSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * A preference fragment shown to allow modification of general settings.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment implements Marker {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            bindToHost(this);
        }

        private static void bindToHost(Marker host) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * Set up the action bar, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getActionBar() exists only from Honeycomb on, and this check keeps older devices from
        // calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
