/*
 * Shows analysis results as two swipeable pages, an overview and per-app statistics, mirrored by
 * two action bar tabs. Selecting a tab moves the pager. Once the options menu exists, page changes
 * select the matching tab and enable the sort menu only on the statistics page. The selected tab
 * survives recreation through the saved instance state. Whenever the activity resumes while the
 * cache reports updated packages, it hands over to LaunchActivity for a fresh analysis and closes.
 */
package de.ixlelia.privacyinspector.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.listeners.StatsMenuListener;
import de.ixlelia.privacyinspector.util.PromoNotifier;
import de.ixlelia.privacyinspector.fragment.AppStatsFragment;
import de.ixlelia.privacyinspector.fragment.OverviewFragment;

/**
 * The main activity used to show the results of the statistic. The activity
 * contains a swipeable tab layout with overview and app-stats elements. The
 * tabs trigger the display of a different fragment. Furthermore a menu
 * offers sorting of the app-stats.
 *
 */
public class ResultsOverviewActivity extends FragmentActivity {
    private ViewPager pager;
    private ActionBar actionBar;

    /**
     * True while AppAnalysisCache reports the installed packages as changed. LaunchActivity clears
     * that flag before it opens this screen again.
     */
    private boolean isAnalysisNeeded() {
        return AppAnalysisCache.arePackagesUpdated(this);
    }

    /**
     * A helper class that switches the pager to the page of the selected tab.
     *
     * @param <T> The fragment class shown by the tab.
     */
    public class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private final Activity activity;
        private final String tabTag;
        private final Class<T> fragmentClass;

        public TabListener(Activity activity, String tabTag, Class<T> fragmentClass) {
            this.activity = activity;
            this.tabTag = tabTag;
            this.fragmentClass = fragmentClass;
        }

        /**
         * Tab positions match pager pages, so tab 0 shows the overview page and tab 1 the
         * statistics page.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            pager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

        /**
         * Same as selection, so the pager is brought back to the tab's page.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            pager.setCurrentItem(tab.getPosition());
        }

    }

    public class ResultsPagerAdapter extends FragmentPagerAdapter {
        public ResultsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the overview page. Every other position gives the app statistics
            // page, and with a count of 2 that means only position 1.
            if (position == 0) {
                return new OverviewFragment();
            } else {
                return new AppStatsFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return getString(R.string.title_activity_results_overview);
            case 1:
                return getString(R.string.title_activity_app_details);
            }
            return "Tab";
        }
    }

    /**
     * A helper class to trigger the action menu items depending on the current
     * tab that is opened.
     *
     */
    public class ResultsPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The options menu whose sort item this listener enables and disables.
         */
        private Menu menu;

        public ResultsPageChangeListener(Menu menu) {
            super();
            this.menu = menu;
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab bar in step with swipes. Selecting the tab calls
            // TabListener.onTabSelected, which sets the pager to the page it is already on.
            actionBar.selectTab(actionBar.getTabAt(position));
            // Entering the statistics page enables sorting and runs the sort icon's transition
            // forward over 300 ms. Leaving it disables sorting and reverses the transition.
            if (position == 1) {
                TransitionDrawable animationDrawable = (TransitionDrawable) menu.findItem(R.id.action_sort).setEnabled(true).getIcon();
                animationDrawable.startTransition(300);
            } else {
                TransitionDrawable animationDrawable = (TransitionDrawable) menu.findItem(R.id.action_sort).setEnabled(false).getIcon();
                animationDrawable.reverseTransition(300);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results_overview);

        ImageView promoView = (ImageView) findViewById(R.id.whatsbox_banner);
        PromoNotifier.bindPromoView(getApplicationContext(), promoView);

        // Setup tabs
        pager = (ViewPager) findViewById(R.id.pager);

        actionBar = getActionBar();
        // tab navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        ActionBar.Tab tab = actionBar.newTab().
                setText(R.string.tab_overview).setTabListener(new TabListener<OverviewFragment>(this, "overview", OverviewFragment.class));
        actionBar.addTab(tab);

        tab = actionBar.newTab().
                setText(R.string.tab_appstats).setTabListener(new TabListener<AppStatsFragment>(this, "appstats", AppStatsFragment.class));
        actionBar.addTab(tab);

        ResultsPagerAdapter pagerAdapter = new ResultsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Restores the tab stored under "selectedTab" by onSaveInstanceState, and that tab's
        // listener then moves the pager to the same page.
        if (savedInstanceState != null) {
            actionBar.selectTab(actionBar.getTabAt(savedInstanceState.getInt("selectedTab")));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.results_overview, menu);

        // Each sort item gets a listener with its own sort key: name 1, risk 2, ad libraries 3,
        // permissions 4.
        menu.findItem(R.id.action_sort_by_ad_libraries).setOnMenuItemClickListener(new StatsMenuListener(this, 3));
        menu.findItem(R.id.action_sort_by_name).setOnMenuItemClickListener(new StatsMenuListener(this, 1));
        menu.findItem(R.id.action_sort_by_permissions).setOnMenuItemClickListener(new StatsMenuListener(this, 4));
        menu.findItem(R.id.action_sort_by_risk).setOnMenuItemClickListener(new StatsMenuListener(this, 2));

        // Installed here because the listener needs the menu, which does not exist yet during
        // onCreate.
        pager.setOnPageChangeListener(new ResultsPageChangeListener(menu));
        // A tab restored in onCreate was selected before any page listener existed. So here the
        // sort item is enabled and its icon transition runs with a 1 ms duration, showing the end
        // state almost at once.
        if (actionBar.getSelectedTab().getPosition() == 1) {
            TransitionDrawable animationDrawable = (TransitionDrawable) menu.findItem(R.id.action_sort).setEnabled(true).getIcon();
            animationDrawable.startTransition(1);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.action_about:
            Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutActivityIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the analysis flow when packages changed since the last results. Finishing keeps
        // this outdated screen off the back stack.
        if (isAnalysisNeeded()) {
            Intent launchIntent = new Intent(this, LaunchActivity.class);
            startActivity(launchIntent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reselect the same tab after recreation.
        outState.putInt("selectedTab", actionBar.getSelectedTab().getPosition());
    }
}
