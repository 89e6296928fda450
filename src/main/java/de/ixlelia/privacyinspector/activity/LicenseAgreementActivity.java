/*
 * Shows the license agreement text. When started with the "arg_mutable" extra set, as
 * LaunchActivity does while the agreement is unaccepted, it enables the accept control and hides
 * the Up arrow. Otherwise it stays a read-only view with Up navigation.
 */
package de.ixlelia.privacyinspector.activity;

import android.os.Bundle;
import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.ixlelia.privacyinspector.R;

public class LicenseAgreementActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_agreement);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Without any extras, getExtras returns null, and the resulting NullPointerException is
        // swallowed, which leaves the read-only setup in place.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras.getBoolean("arg_mutable")) {
                findViewById(R.id.licence_accept).setEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        catch (NullPointerException e) {}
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
