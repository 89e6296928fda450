/*
 * Shows a list backed by a LibraryListAdapter built for the package that is named in the
 * fragment's arguments, so it must be created through newInstance.
 */
package de.ixlelia.privacyinspector.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.adapter.LibraryListAdapter;

import java.io.IOException;

public class AppPermissionsFragment extends ListFragment {
    /**
     * The name goes into the arguments bundle because fragment arguments survive recreation, while
     * plain fields do not.
     */
    public static AppPermissionsFragment newInstance(final String packageName) {
        Bundle b = new Bundle();
        b.putString("packageName", packageName);

        // Create new instance and pass data
        AppPermissionsFragment f = new AppPermissionsFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            String packageName = getArguments().getString("packageName");

            LibraryListAdapter adapter = new LibraryListAdapter(
                    getActivity(), packageName);
            // ListFragment keeps the adapter and attaches it once the inflated list view is in
            // place.
            setListAdapter(adapter);
        } catch (IOException e) {
            // An IOException from building the adapter is rethrown unchecked, so the fragment
            // fails instead of showing an empty list.
            throw new RuntimeException(e);
        }

        return inflater.inflate(R.layout.fragment_app_permissions, null);
    }
}
