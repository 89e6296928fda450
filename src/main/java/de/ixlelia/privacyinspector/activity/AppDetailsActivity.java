/*
 * Shows details for the installed package named in the "packageName" intent extra. onCreate loads
 * that package's info with its requested permissions, adds a header fragment and builds a two-page
 * pager with a title indicator. The pager pages and the menu actions all read that loaded info.
 * The menu offers uninstalling the package, opening its store page and opening the about screen.
 */
package de.ixlelia.privacyinspector.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.TitlePageIndicator;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.fragment.AppDetailsTopFragment;
import de.ixlelia.privacyinspector.fragment.AppPermissionsFragment;
import de.ixlelia.privacyinspector.fragment.PackagePermissionsFragment;

public class AppDetailsActivity extends FragmentActivity {
    private PackageManager packageManager;
    private PackageInfo packageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        packageManager = getPackageManager();
        Intent intent = getIntent();

        // Any failure here, such as a missing extra or an unknown package, is only logged, and the
        // activity closes before building any views.
        try {
            packageInfo = packageManager.
                    getPackageInfo(intent.getStringExtra("packageName"), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            Log.d("AppDetailsActivity", "Error while retrieving data.");
            finish();
            return;
        }

        // On recreation the fragment manager restores the header fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            AppDetailsTopFragment topFragment = AppDetailsTopFragment.newInstance(packageInfo.packageName, this);

            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.app_details_fragment_container, topFragment).
                    commit();
        }

        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.pager);
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter is an inner class so its pages can read packageInfo, which is already loaded
        // at this point.
        AppDetailsPagerAdapter pagerAdapter = new AppDetailsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        indicator.setViewPager(pager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_details, menu);
        // The first item of the inflated menu carries an uninstall request for this package.
        // onOptionsItemSelected has no case for that item, so when it is chosen the framework
        // starts this intent.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageInfo.packageName));
        menu.getItem(0).setIntent(intent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.action_play_store:
            // Tries the store app's market URI first, and if no activity can handle it, opens the
            // same details page on the web.
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageInfo.packageName));
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageInfo.packageName));
                startActivity(browserIntent);
            }
            // Unlike the other cases, this falls through to the superclass result instead of
            // returning true.
            break;
        case R.id.action_about:
            Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutActivityIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class AppDetailsPagerAdapter extends FragmentPagerAdapter {

        public AppDetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 1 shows AppPermissionsFragment, and page 0 (like any other position) shows
            // PackagePermissionsFragment.
            if (position == 1) {
                return AppPermissionsFragment.newInstance(packageInfo.packageName);
            } else {
                return PackagePermissionsFragment.newInstance(packageInfo.packageName);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow getItem: page 0 gets the permissions string and page 1 the
            // ad-libraries string. "Tab" is only reached for positions outside the two counted
            // pages.
            switch (position) {
            case 0:
                return getString(R.string.tab_permissions);
            case 1:
                return getString(R.string.tab_ad_libraries);
            }
            return "Tab";
        }
    }
}
