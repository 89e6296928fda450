/*
 * Shows the about screen. On creation it replaces the window's root content view with a new
 * AboutFragment, so the activity needs no layout of its own.
 */
package de.ixlelia.privacyinspector.activity;

import android.os.Bundle;

import de.ixlelia.privacyinspector.fragment.AboutFragment;

public class AboutActivity extends android.support.v4.app.FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().
                beginTransaction().
                replace(android.R.id.content, new AboutFragment()).
                commit();
    }
}
