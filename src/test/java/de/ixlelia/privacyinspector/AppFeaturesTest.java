/*
 * End-to-end tests that drive the app through the Start host the way a user would: they install
 * fixture APKs built by Apks and DexFiles, launch the app, click and pick menu items, and then
 * check the screen text, the saved reports and the intents sent outside the app. launchAccepted
 * sets the licence flag before launching, so every test except the licence test starts on the
 * results screen. assertShows and appRows read the text dump returned by phone.screen(), in which
 * each view's text is followed by '#' and its id. Intents that leave the app collect in
 * phone.outside and are consumed in order by nextOutsideIntent.
 */
package de.ixlelia.privacyinspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import de.ixlelia.privacyinspector.activity.AboutActivity;
import de.ixlelia.privacyinspector.activity.AppDetailsActivity;
import de.ixlelia.privacyinspector.activity.LicenseAgreementActivity;
import de.ixlelia.privacyinspector.activity.ResultsOverviewActivity;
import de.ixlelia.privacyinspector.activity.SettingsActivity;
import de.ixlelia.privacyinspector.adapter.PermissionListAdapter;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.scanner.PackageReport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One test for each thing the app does, each run from the start as the user would, through Start's host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class AppFeaturesTest {
    /**
     * Holds the APKs and aapt work folders; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private Start phone;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A new host for every test; prefs comes from the host's app, so a flag written here is
        // the one its activities read.
        phone = new Start();
        prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    /**
     * Prefixes each short name, so "CAMERA" becomes "android.permission.CAMERA", the form used
     * both in the manifests and in the report sets.
     */
    private static String[] permissions(String... names) {
        String[] full = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            full[i] = "android.permission." + names[i];
        }
        return full;
    }

    /** Four user apps (ads in the dex, the AdMob activity, no classes.dex) and a system app. */
    static void installApps(Start phone, File dir) throws Exception {
        // Ad Game has two ad signatures in its dex, Banner Cam has three plus its own class, Calm
        // Notes has only its own class and must be detected through its declared activity, and
        // Dex-less gives the detector nothing to read.
        phone.install(Apks.build(dir, "com.example.adgame", "Ad Game",
                permissions("READ_CONTACTS", "ACCESS_FINE_LOCATION", "BLUETOOTH"),
                new String[] {"com.example.adgame.Main"}, DexFiles.dex("Lcom/google/ads/AdView;", "Lcom/foo/airpush/Push;")), 0);
        phone.install(Apks.build(dir, "com.example.banner", "Banner Cam", permissions("CAMERA", "INTERNET", "NFC"), new String[0],
                DexFiles.dex("Lcom/mopub/Ad;", "Lcom/inmobi/Ad;", "Lcom/flurry/Ad;", "Lcom/example/banner/Main;")), 0);
        phone.install(Apks.build(dir, "com.example.calm", "Calm Notes",
                permissions("ACCESS_WIFI_STATE", "RECEIVE_BOOT_COMPLETED", "SET_WALLPAPER", "CHANGE_WIFI_STATE"),
                new String[] {"com.google.android.gms.ads.AdActivity"}, DexFiles.dex("Lcom/example/calm/Main;")), 0);
        phone.install(Apks.build(dir, "com.example.dexless", "Dex-less", permissions("READ_SMS", "SEND_SMS", "ACCESS_WIFI_STATE"),
                new String[0], null), 0);
        // The FLAG_SYSTEM argument marks this app as a system app, so the scan skips it and the
        // overview counts only the four user apps.
        phone.install(Apks.build(dir, "com.example.system", "System Tool", permissions("READ_SMS"), new String[0],
                DexFiles.dex("Lcom/mopub/Ad;")), ApplicationInfo.FLAG_SYSTEM);
    }

    /** Begins behind the licence gate, which only the licence test goes through. */
    private void launchAccepted(boolean withApps) throws Exception {
        // Apps are installed before launch, so the analysis that runs at start already sees them.
        if (withApps) {
            installApps(phone, folder.getRoot());
        }
        // commit writes synchronously, so the flag is stored before launch reads it.
        prefs.edit().putBoolean("license_agreement_accepted", true).commit();
        phone.launch();
    }

    /**
     * Every line is a substring check against one snapshot of the screen; a failure prints the
     * whole screen.
     */
    private void assertShows(String... lines) {
        String screen = phone.screen();
        for (String line : lines) {
            assertTrue(line + " missing in\n" + screen, screen.contains(line));
        }
    }

    private List<String> appRows() {
        List<String> names = new ArrayList<>();
        // The lazy group stops at the two spaces before '#app_name', so a row such as 'row 0: Ad
        // Game  #app_name | 2.1 ...' yields just 'Ad Game'; names come back in screen order.
        Matcher row = Pattern.compile("row \\d+: (.+?)  #app_name").matcher(phone.screen());
        while (row.find()) {
            names.add(row.group(1));
        }
        return names;
    }

    private String nextOutsideIntent() {
        // Consumes intents in the order they were sent; if none is left, remove(0) throws and the
        // test fails.
        Intent intent = phone.outside.remove(0);
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void licenceGateOpensTheAnalysisOnceAccepted() {
        // No licence flag is set here, so the launch stops at the licence screen.
        phone.launch();
        assertEquals(LicenseAgreementActivity.class, phone.top().getClass());
        assertShows("[ ] I accept the licence agreement  #licence_accept");

        // One click both stores the flag and moves on to the results screen.
        phone.click("licence_accept");

        assertTrue(prefs.getBoolean("license_agreement_accepted", false));
        assertEquals(ResultsOverviewActivity.class, phone.top().getClass());
    }

    @Test
    public void analysisScansTheUserAppsAndSavesTheirReports() throws Exception {
        launchAccepted(true);

        // A separate cache instance over the same app reads the reports that the analysis saved at
        // launch.
        AppAnalysisCache cache = AppAnalysisCache.create(phone.app);
        PackageReport game = cache.loadApp("com.example.adgame");
        assertEquals(set("Admob", "Airpush"), game.adLibraries);
        // ACCESS_FINE_LOCATION is dangerous|instant and INTERNET normal|instant: their flag bits do not count
        assertEquals(set(permissions("READ_CONTACTS", "ACCESS_FINE_LOCATION")), game.dangerousPermissions);
        assertEquals(set(permissions("BLUETOOTH")), game.normalPermissions);
        // The score is a float, so it is compared with a tolerance; the details screen shows the
        // same value as 4.7.
        assertEquals(4.72, game.score, 0.01);
        PackageReport banner = cache.loadApp("com.example.banner");
        assertEquals(set("MoPub", "InMobi", "Flurry"), banner.adLibraries);
        assertEquals(set(permissions("NFC", "INTERNET")), banner.normalPermissions);
        assertEquals(set(permissions("CAMERA")), banner.dangerousPermissions);
        assertTrue(game.otherPermissions.isEmpty() && banner.otherPermissions.isEmpty());
        // Its dex holds no ad class, so this single library can only come from the activity
        // declared in the manifest.
        assertEquals(set("Admob"), cache.loadApp("com.example.calm").adLibraries);
        // Without a dex the report still exists, with an empty set rather than being missing.
        assertTrue(cache.loadApp("com.example.dexless").adLibraries.isEmpty());
        // Neither the system fixture nor the app itself is given a report.
        assertNull(cache.loadApp("com.example.system"));
        assertNull(cache.loadApp(phone.app.getPackageName()));
    }

    @Test
    public void overviewSumsUpTheAnalysedApps() throws Exception {
        launchAccepted(true);

        // Four apps are counted because the system fixture is left out, and three have ad
        // libraries because Dex-less has none.
        assertShows("tabs: [Overview*] [Apps]", "4 apps analysed  #tv_amount", "3  #cv_ad_apps",
                "risk score 3.6  #average_risk_score", "Use the camera  #tv_entry", "Read the list of installed apps  #tv_entry");
    }

    @Test
    public void appStatsListsTheAppsInEachSortOrder() throws Exception {
        launchAccepted(true);
        // Sorting is disabled on the overview tab and becomes enabled once the Apps tab is open.
        assertShows("action_sort (Sort, disabled)");

        phone.click("Apps");

        assertShows("row 0: Ad Game  #app_name | 2.1  #app_version | 2  #num_dangerous_permissions", "action_sort (Sort) {");
        // The default order is by label.
        assertEquals(Arrays.asList("Ad Game", "Banner Cam", "Calm Notes", "Dex-less"), appRows());
        phone.menu("action_sort_by_risk");
        // Ordered by risk score: Ad Game, with its score of 4.72, comes first.
        assertEquals(Arrays.asList("Ad Game", "Dex-less", "Banner Cam", "Calm Notes"), appRows());
        phone.menu("action_sort_by_ad_libraries");
        // Ordered by the number of ad libraries, most first: three, two, one, then none.
        assertEquals(Arrays.asList("Banner Cam", "Ad Game", "Calm Notes", "Dex-less"), appRows());
        phone.menu("action_sort_by_permissions");
        // Ordered by declared permissions: Calm Notes has four, and the other three tie at three
        // and keep their label order.
        assertEquals(Arrays.asList("Calm Notes", "Ad Game", "Banner Cam", "Dex-less"), appRows());
        phone.menu("action_about");
        assertEquals(AboutActivity.class, phone.top().getClass());
    }

    @Test
    public void appDetailsShowPermissionsAdLibrariesAndLinks() throws Exception {
        launchAccepted(true);
        phone.click("Apps");
        phone.click("Ad Game");

        assertEquals(AppDetailsActivity.class, phone.top().getClass());
        // The stored score of 4.72 is shown with one decimal.
        assertShows("Ad Game  #app_name", "2  #num_ad_libraries", "risk score 4.7  #average_risk_score",
                "pages: [Permissions*] [Ad libraries]", "read your contacts  #tv_entry");
        // A second adapter over the same package info gives access to the badge image, which the
        // screen text does not show.
        PermissionListAdapter rows = new PermissionListAdapter(phone.top(),
                phone.pm.getPackageInfo("com.example.adgame", PackageManager.GET_PERMISSIONS));
        int location = 0;
        // Finds the location row by its label rather than by a fixed position.
        while (!rows.getItem(location).toString().startsWith("access precise location")) {
            location++;
        }
        ImageView badge = rows.getView(location, null, null).findViewById(R.id.iv_permission_badge);
        // ACCESS_FINE_LOCATION carries an extra flag bit besides dangerous and still gets the
        // dangerous badge.
        assertEquals(R.drawable.ic_permission_dangerous, shadowOf(badge.getDrawable()).getCreatedFromResId());
        phone.click("read your contacts");
        // Clicking a permission opens a dialog with its label and its description.
        assertShows("dialog:", "read your contacts", "contacts stored on your");
        // Back closes the dialog so the ad button underneath can be clicked.
        phone.pressBack();
        phone.click("ad_button");
        phone.click("Visit website");
        // The website link leaves the app as a VIEW intent.
        assertEquals("android.intent.action.VIEW https://www.example.com/appguard", nextOutsideIntent());

        phone.click("Ad libraries");
        assertShows("pages: [Permissions] [Ad libraries*]", "Airpush  #tv_entry", "Read the list of installed apps  #tv_entry", "Admob  #tv_entry");
        phone.click("Permissions");
        assertShows("pages: [Permissions*] [Ad libraries]", "read your contacts  #tv_entry");
        phone.menu("action_uninstall");
        // Uninstall is sent as a DELETE intent for the package URI, and the store link as a VIEW
        // intent whose market URI holds the package name.
        assertEquals("android.intent.action.DELETE package:com.example.adgame", nextOutsideIntent());
        phone.menu("action_play_store");
        assertEquals("android.intent.action.VIEW market://details?id=com.example.adgame", nextOutsideIntent());
        // home is the Up item, which leads back to the results screen.
        phone.menu("home");
        assertEquals(ResultsOverviewActivity.class, phone.top().getClass());
    }

    @Test
    public void aboutShowsVersionLicencesAndTheAgreementReadOnly() {
        // The licence flag is not set, yet About still opens when started directly.
        phone.open("AboutActivity");
        assertShows("Version 1.0");

        phone.click("Third-party licences");
        assertShows("EventBus  #license_title");
        // The third-party licence list has four entries.
        assertEquals(4, ((ListActivity) phone.top()).getListAdapter().getCount());
        phone.pressBack();
        phone.click("Licence agreement");

        // When reached from About, the agreement is shown with its checkbox disabled.
        assertShows("Licence agreement 1. What this app does", "[ ] I accept the licence agreement (disabled)");
    }

    @Test
    public void settingsShowTheGeneralCategory() {
        phone.open("SettingsActivity");

        assertEquals(SettingsActivity.class, phone.top().getClass());
        assertShows("row 0: General  #title");
        // On the class's 400dp-wide configuration the settings have no headers, unlike the
        // extra-large case below.
        assertFalse(((SettingsActivity) phone.top()).hasHeaders());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void settingsShowHeadersOnExtraLargeScreens() {
        phone.open("SettingsActivity");

        assertShows("row 0: General  #title");
        assertTrue(((SettingsActivity) phone.top()).hasHeaders());
    }

    @Test
    public void packageChangesLeadToANewAnalysisAndAReloadedList() throws Exception {
        launchAccepted(true);

        // Installing while the app runs leads to a new analysis, and the new app's single ad class
        // raises the ad app count from three to four.
        phone.install(Apks.build(folder.getRoot(), "com.example.newapp", "New App", permissions("INTERNET"),
                new String[0], DexFiles.dex("Lcom/vungle/Ad;")), 0);
        assertShows("5 apps analysed  #tv_amount", "4  #cv_ad_apps");

        phone.click("Apps");
        // Removing an app while the Apps tab is shown reloads the list without it, and New App
        // sorts last by label.
        phone.remove("com.example.adgame");
        assertEquals(Arrays.asList("Banner Cam", "Calm Notes", "Dex-less", "New App"), appRows());
    }

    @Test
    public void promotionIsOverSoNothingShowsButTheFlagIsUsedUp() throws Exception {
        launchAccepted(false);

        // The flag defaults to true and is found false after launch, so launch uses it up even
        // though no notification is posted and the banner stays hidden.
        assertFalse(prefs.getBoolean("WHATSBOX_Marketing_NOTIFICATION_ALLOWED", true));
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(View.GONE, phone.top().findViewById(R.id.whatsbox_banner).getVisibility());
    }

    @Test
    public void upGoesToTheParentScreen() throws Exception {
        launchAccepted(false);
        // Up from the agreement and from the licence list both return to About.
        phone.menu("action_about");
        phone.click("Licence agreement");
        phone.menu("home");
        assertEquals(AboutActivity.class, phone.top().getClass());
        phone.click("Third-party licences");
        phone.menu("home");
        assertEquals(AboutActivity.class, phone.top().getClass());
        phone.pressBack();

        // The settings screen's parent is the results screen.
        phone.open("SettingsActivity");
        phone.menu("home");

        assertEquals(ResultsOverviewActivity.class, phone.top().getClass());
        phone.pressBack();
        // Back from the results screen leaves no activity on top.
        assertNull(phone.top());
    }

    /**
     * Set equality ignores order, so these compare directly with the report sets.
     */
    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
