/*
 * Lists the permissions of one installed package, named in the fragment arguments, through a
 * PermissionListAdapter. It also appends a footer button that opens a dialog offering to open a
 * web page from a string resource.
 */
package de.ixlelia.privacyinspector.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.adapter.PermissionListAdapter;

public class PackagePermissionsFragment extends ListFragment {
    /**
     * The name goes into the arguments bundle so that a recreated fragment still finds it.
     */
    public static PackagePermissionsFragment newInstance(final String packageName) {
        Bundle b = new Bundle();
        b.putString("packageName", packageName);

        // Create new instance and pass data
        PackagePermissionsFragment f = new PackagePermissionsFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            PackageManager m = getActivity().getPackageManager();
            final String packageName = getArguments().getString("packageName");
            // GET_PERMISSIONS is needed because without it the returned PackageInfo carries no
            // permission data for the adapter.
            PackageInfo p = m.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            PermissionListAdapter adapter = new PermissionListAdapter(getActivity(), p);
            setListAdapter(adapter);
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package is no longer installed, no adapter is set and the list stays empty
            // apart from the footer.
            e1.printStackTrace();
        }

        // The inflated root is used directly as the fragment's list, so the root of this layout
        // must be a ListView.
        final ListView listView = (ListView) inflater.inflate(R.layout.fragment_app_permissions, null);
        final View footer = inflater.inflate(R.layout.footer_ad_appguard, null);

        footer.findViewById(R.id.ad_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Uses the inflater captured as final from onCreateView.
                builder.setCustomTitle(inflater.inflate(R.layout.banner_view_appguard, null));

                builder.setMessage(R.string.appguard_ad_dialog);
                builder.setPositiveButton(R.string.visit_website, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW lets the system pick the app that opens the URL.
                        Intent webPage = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getActivity().getString(R.string.appguard_url)));
                        startActivity(webPage);
                    }
                });
                // A null listener means Cancel only dismisses the dialog.
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();

            }
        });

        // The footer is added before ListFragment attaches its adapter to this view, which older
        // platform versions require for footer views.
        listView.addFooterView(footer);

        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
