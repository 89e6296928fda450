package de.ixlelia.privacyinspector.activity;

import android.os.Bundle;
import android.support.v4.a.ab;
import android.view.MenuItem;

import de.ixlelia.privacyinspector.R;

public class LicenseAgreementActivity extends android.support.v7.app.b {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_agreement);
        android.support.v7.app.a actionBar = f();
        actionBar.a(true);

        // getExtras() returns null when the intent has no extras, and the catch then leaves the
        // screen as laid out. Only a caller passing arg_mutable true, as LaunchActivity does,
        // enables accepting.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras.getBoolean("arg_mutable")) {
                findViewById(R.id.licence_accept).setEnabled(true);
                actionBar.a(false);
            }
        }
        catch (NullPointerException e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            ab.a(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
