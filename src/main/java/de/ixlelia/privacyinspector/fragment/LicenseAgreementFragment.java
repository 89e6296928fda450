/*
 * Shows the license HTML from a raw resource in a WebView, with a checkbox that mirrors the
 * license_agreement_accepted preference. The box can be toggled only when the arguments set
 * arg_mutable. Each toggle stores the new value and notifies a host that implements
 * AgreementListener. It then starts LaunchActivity and finishes the host.
 */
package de.ixlelia.privacyinspector.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.activity.LaunchActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the license agreement from the raw resources
 * and lets the user accept it or not
 */
public class LicenseAgreementFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Copies the stream one byte at a time into memory. On an IOException it returns whatever was
     * read before the failure.
     */
    private String readRawResource(int id) {
        InputStream inputStream = getResources().openRawResource(id);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = inputStream.read()) != -1) {
                outputStream.write(b);
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bytes are decoded with the platform default charset.
        return outputStream.toString();
    }

    /**
     * Reads false until the checkbox has been toggled at least once.
     */
    public boolean isLicenseAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "license_agreement_accepted", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_license_agreement, container, false);

        boolean mutable;
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments and a missing flag both leave the checkbox read-only.
            mutable = args.getBoolean("arg_mutable", false);
        } else {
            mutable = false;
        }

        WebView webView = (WebView) v.findViewById(R.id.license_agreement);
        webView.loadData(readRawResource(R.raw.license), "text/html; charset=UTF-8", "UTF-8");
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setBackgroundColor(Color.WHITE);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.licence_accept);
        // The stored state is set before the listener is attached, so this restore does not fire
        // onCheckedChanged and its restart.
        checkBox.setChecked(isLicenseAccepted());
        checkBox.setOnCheckedChangeListener(this);
        // A disabled box still shows the stored acceptance state.
        checkBox.setEnabled(mutable);

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // apply updates the in-memory preferences at once, so the LaunchActivity started below
        // already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("license_agreement_accepted", isChecked).apply();

        FragmentActivity activity = getActivity();
        // The host does not have to implement the listener; the restart below happens either way.
        if (activity instanceof AgreementListener) {
            ((AgreementListener) activity).onAgreementChanged(isChecked);
        }

        // Both accepting and revoking restart at LaunchActivity and close the current activity.
        Intent intent = new Intent(activity, LaunchActivity.class);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Implemented by the host activity to be notified when the agreement status changes
     */
    public interface AgreementListener {
        /**
         * Receives the new checkbox state after it has been stored.
         */
        void onAgreementChanged(boolean accepted);
    }
}
