package de.ixlelia.privacyinspector.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.a.k;
import android.support.v4.a.p;
import android.support.v4.a.t;
import android.support.v4.a.v;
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
public class ResultsOverviewActivity extends android.support.v7.app.b {
    private ViewPager pager;
    private android.support.v7.app.a actionBar;

    /**
     * True after packages changed. LaunchActivity.openResults resets it before opening this
     * screen.
     */
    private boolean isAnalysisNeeded() {
        return AppAnalysisCache.arePackagesUpdated(this);
    }

    /**
     * A helper class that switches the pager to the page of the selected tab.
     *
     * @param <T> The fragment class shown by the tab.
     */
    public class TabListener<T extends k> implements android.support.v7.app.a.d {
        private final Activity activity;
        private final String tabTag;
        private final Class<T> fragmentClass;

        public TabListener(Activity activity, String tabTag, Class<T> fragmentClass) {
            this.activity = activity;
            this.tabTag = tabTag;
            this.fragmentClass = fragmentClass;
        }

        @Override
        public void a(android.support.v7.app.a.c tab, v ft) {
            pager.setCurrentItem(tab.a());
        }

        @Override
        public void b(android.support.v7.app.a.c tab, v ft) {}

        @Override
        public void c(android.support.v7.app.a.c tab, v ft) {
            pager.setCurrentItem(tab.a());
        }

    }

    /**
     * Position 0 is the overview and every other position is the app stats. This order must match
     * the tabs added in onCreate and the position-1 checks for the sort item.
     */
    public class ResultsPagerAdapter extends t {
        public ResultsPagerAdapter(p fm) {
            super(fm);
        }

        @Override
        public k a(int position) {
            if (position == 0) {
                return new OverviewFragment();
            } else {
                return new AppStatsFragment();
            }
        }

        @Override
        public int b() {
            // Two pages, matching the two tabs added in onCreate.
            return 2;
        }

        @Override
        public CharSequence c(int position) {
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
    public class ResultsPageChangeListener implements ViewPager.f {
        private Menu menu;

        public ResultsPageChangeListener(Menu menu) {
            super();
            this.menu = menu;
        }

        /**
         * Sorting only applies to the app-stats page at position 1. The sort item is enabled there
         * and its icon cross-fades over 300 ms, reversing when the page is left. The cast requires
         * the action_sort icon to be a TransitionDrawable.
         */
        @Override
        public void a(int position) {
            actionBar.b(actionBar.b(position));
            if (position == 1) {
                TransitionDrawable animationDrawable = (TransitionDrawable) menu.findItem(R.id.action_sort).setEnabled(true).getIcon();
                animationDrawable.startTransition(300);
            } else {
                TransitionDrawable animationDrawable = (TransitionDrawable) menu.findItem(R.id.action_sort).setEnabled(false).getIcon();
                animationDrawable.reverseTransition(300);
            }
        }

        @Override
        public void a(int first, float second, int third) {}

        @Override
        public void b(int position) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results_overview);

        ImageView questionButton = (ImageView) findViewById(R.id.whatsbox_banner);
        PromoNotifier.bindPromoView(getApplicationContext(), questionButton);

        // Setup tabs
        pager = (ViewPager) findViewById(R.id.pager);

        actionBar = f();
        // tab navigation mode
        actionBar.a(2);
        actionBar.a(false);
        actionBar.b(true);

        // Tabs must be added in the same order as the pager pages: overview first, app stats
        // second.
        android.support.v7.app.a.c tab = actionBar.b().
                a(R.string.tab_overview).a(new TabListener<OverviewFragment>(this, "overview", OverviewFragment.class));
        actionBar.a(tab);

        tab = actionBar.b().
                a(R.string.tab_appstats).a(new TabListener<AppStatsFragment>(this, "appstats", AppStatsFragment.class));
        actionBar.a(tab);

        ResultsPagerAdapter pagerAdapter = new ResultsPagerAdapter(e());
        pager.setAdapter(pagerAdapter);

        // Reselects the tab stored under "selectedTab" in onSaveInstanceState.
        if (savedInstanceState != null) {
            actionBar.b(actionBar.b(savedInstanceState.getInt("selectedTab")));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.results_overview, menu);

        // Each sort entry passes its own number to StatsMenuListener, so keep each number paired
        // with its item.
        menu.findItem(R.id.action_sort_by_ad_libraries).setOnMenuItemClickListener(new StatsMenuListener(this, 3));
        menu.findItem(R.id.action_sort_by_name).setOnMenuItemClickListener(new StatsMenuListener(this, 1));
        menu.findItem(R.id.action_sort_by_permissions).setOnMenuItemClickListener(new StatsMenuListener(this, 4));
        menu.findItem(R.id.action_sort_by_risk).setOnMenuItemClickListener(new StatsMenuListener(this, 2));

        // Set here rather than in onCreate because the listener needs the menu, which only exists
        // from this point.
        pager.setOnPageChangeListener(new ResultsPageChangeListener(menu));
        // The listener only reacts to later page changes, so the sort item is prepared here for
        // the page the screen opens on. A 1 ms transition flips the icon with no visible
        // animation.
        if (actionBar.c().a() == 1) {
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
        // Sends the user through a fresh analysis whenever packages changed since the last one.
        // finish() keeps this outdated screen off the back stack.
        if (isAnalysisNeeded()) {
            Intent launchIntent = new Intent(this, LaunchActivity.class);
            startActivity(launchIntent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same tab.
        outState.putInt("selectedTab", actionBar.c().a());
    }
}
