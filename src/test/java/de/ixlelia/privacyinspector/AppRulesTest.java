/*
 * Checks the rules the features depend on, one piece at a time: which packages the scanner skips
 * or rescans, how the ad detector matches dex strings and declared activities, the round trip of
 * reports through the preference cache, the parsing of the ad database text, the risk model's tier
 * weighting, the launch screen's progress states, list ordering and row reuse, activity
 * recreation, and two custom views. Fixture APKs come from install, which always labels the app
 * with its package name and declares no permissions. Private methods are reached through
 * reflection.
 */
package de.ixlelia.privacyinspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ixlelia.appguard.app.pro.risk.PermissionRiskModel;
import de.greenrobot.event.EventBus;
import de.ixlelia.appguard.app.pro.widget.RiskScoreView;
import de.ixlelia.privacyinspector.activity.AppDetailsActivity;
import de.ixlelia.privacyinspector.activity.LaunchActivity;
import de.ixlelia.privacyinspector.activity.ResultsOverviewActivity;
import de.ixlelia.privacyinspector.adapter.AppListAdapter;
import de.ixlelia.privacyinspector.adapter.LibraryListAdapter;
import de.ixlelia.privacyinspector.data.AppAnalysisCache;
import de.ixlelia.privacyinspector.data.AppListItem;
import de.ixlelia.privacyinspector.scanner.PackageReport;
import de.ixlelia.privacyinspector.scanner.PackageScanner;
import de.ixlelia.privacyinspector.scanner.ads.AdDatabase;
import de.ixlelia.privacyinspector.scanner.ads.AdDetector;
import de.ixlelia.privacyinspector.widget.CountingView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules that the app's features rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private Start phone;

    @Before
    public void setUp() throws Exception {
        phone = new Start();
    }

    /**
     * Label and package name are the same and no permissions are declared, so only activities, dex
     * and flags differ between fixtures.
     */
    private PackageInfo install(String packageName, String[] activities, byte[] dex, int flags) throws Exception {
        return phone.install(Apks.build(folder.getRoot(), packageName, packageName, new String[0], activities, dex), flags);
    }

    @Test
    public void scannerSkipsIgnoredAndUnchangedPackages() throws Exception {
        // A bare ApplicationInfo is enough for isIgnored: either system flag, the app's own
        // package, or com.google.android.gms makes it ignored.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.user";
        assertFalse(PackageScanner.isIgnored(app, phone.app));
        for (int flag : new int[] {ApplicationInfo.FLAG_SYSTEM, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP}) {
            app.flags = flag;
            assertTrue(PackageScanner.isIgnored(app, phone.app));
        }
        // Flags are cleared so that only the package name decides the next two cases.
        app.flags = 0;
        for (String name : new String[] {phone.app.getPackageName(), "com.google.android.gms"}) {
            app.packageName = name;
            assertTrue(PackageScanner.isIgnored(app, phone.app));
        }

        install("com.example.one", new String[0], DexFiles.dex("Lcom/example/One;"), 0);
        install("com.example.two", new String[0], DexFiles.dex("Lcom/example/Two;"), 0);
        List<Integer> totals = new ArrayList<>();
        // The listener records only the total from each progress call.
        PackageScanner scanner = new PackageScanner((current, total, name, icon) -> totals.add(total), phone.app);
        scanner.scanPackages();
        scanner.scanPackages();
        // Reinstalling the same package with identical contents still makes it count as changed
        // for the next scan.
        install("com.example.two", new String[0], DexFiles.dex("Lcom/example/Two;"), 0);
        scanner.scanPackages();
        // The unchanged second scan reports a total of 0, and the reinstall brings the total back
        // to 1, so the totals go from 2 to 0 to 1.
        assertEquals(Arrays.asList(2, 2, 2, 0, 1, 1), totals);
    }

    @Test
    public void detectorMatchesSubstringsWithCaseAndRegexesWithoutAndSkipsSupportClasses() throws Exception {
        AdDetector detector = new AdDetector(phone.app);

        // Only the uppercase descriptor is detected: the mixed-case one misses a case-sensitive
        // substring, the uppercase one hits a case-insensitive regex, and the one under
        // Landroid/support is skipped although it contains another signature.
        PackageInfo mixed = install("com.example.mixed", new String[0], DexFiles.dex("Lcom/MoPub/Ad;",
                "Lcom/foo/AIRPUSH/Push;", "Landroid/support/Lcom/inmobi/Ad;"), 0);
        assertEquals(new HashSet<>(Arrays.asList("Airpush")), detector.detectAdNetworks(mixed));

        // These bytes start with a dex magic but are not a dex, and detection still succeeds from
        // the declared activity, so an unreadable dex does not stop it.
        PackageInfo broken = install("com.example.broken", new String[] {"com.google.android.gms.ads.AdActivity"},
                "dex\n035\0 but not a dex file at all".getBytes(), 0);
        assertEquals(new HashSet<>(Arrays.asList("Admob")), detector.detectAdNetworks(broken));
    }

    @Test
    public void cacheLoadsWhatItSavedAndDropsAReportWithAMissingField() {
        AppAnalysisCache cache = AppAnalysisCache.create(phone.app);
        PackageReport report = new PackageReport("com.example.saved");
        report.setScore(6.5f);
        report.addAdLibrary("MoPub");
        report.addAdLibrary("Airpush");
        report.addDangerousPermission("android.permission.READ_SMS");
        // Each field is stored under the package name plus a suffix in the appAnalysis
        // preferences, as the removal below shows for other permissions.
        cache.saveApp(report);

        PackageReport loaded = cache.loadApp("com.example.saved");
        assertEquals(6.5f, loaded.score, 0f);
        assertEquals(report.adLibraries, loaded.adLibraries);
        assertEquals(report.dangerousPermissions, loaded.dangerousPermissions);
        // Fields that were never filled come back as empty sets, not as missing ones.
        assertTrue(loaded.normalPermissions.isEmpty() && loaded.otherPermissions.isEmpty());

        // With one field key gone, loadApp returns null rather than a partial report.
        phone.app.getSharedPreferences("appAnalysis", 0).edit().remove("com.example.saved_other_permissions").commit();
        assertNull(cache.loadApp("com.example.saved"));
    }

    @Test
    public void adDatabaseParsesItsLinesAndLabelsPermissions() throws Exception {
        AdDatabase database = AdDatabase.getInstance(phone.app);
        assertEquals("Lcom/mopub/", database.getNetwork("MoPub").signature);
        assertEquals("Use the camera", database.getPermissionLabel(3));

        // parseDatabase is private; parsing into a fresh instance leaves the one returned by
        // getInstance untouched.
        Method parse = AdDatabase.class.getDeclaredMethod("parseDatabase", String.class);
        parse.setAccessible(true);
        database = new AdDatabase(phone.app);
        // Lines read as name#ids#signature: Odd keeps ids 1 and 3 and drops 'x', Short has only
        // two fields and is dropped, and the second Twice replaces the first, its empty id field
        // giving no ids and its signature keeping the '!'.
        parse.invoke(database, "Odd#1,x,3#Lcom/odd/\nShort#5\nTwice#1#Lcom/a/\nTwice##!Lcom/b/");
        assertEquals("[1, 3]", Arrays.toString(database.getNetwork("Odd").permissionIds));
        assertNull(database.getNetwork("Short"));
        assertEquals(0, database.getNetwork("Twice").permissionIds.length);
        assertEquals("!Lcom/b/", database.getNetwork("Twice").signature);
    }

    @Test
    public void riskModelHalvesEachFurtherHitOfATier() throws Exception {
        String names = "android.permission.READ_SMS\nandroid.permission.SEND_SMS\nandroid.permission.READ_CALENDAR\n"
                + "android.permission.GET_ACCOUNTS\nandroid.permission.INTERNET\nandroid.permission.VIBRATE\n";
        // The expected values read as tier weights halved for each further hit: 2 + 1 = 3 for the
        // first pair, 1.5 + 0.75 = 2.25 and 1 + 0.5 = 1.5 for the lower pairs, each scaled by
        // 10/9, while the unknown permission adds nothing.
        PermissionRiskModel model = new PermissionRiskModel(new ByteArrayInputStream("10\n".getBytes()),
                new ByteArrayInputStream(names.getBytes()));

        // A null set scores 0 instead of throwing.
        assertEquals(0.0, model.computeScore(null), 0);
        assertEquals(3.0 / 9 * 10, model.computeScore(set("android.permission.READ_SMS", "android.permission.SEND_SMS",
                "android.permission.UNKNOWN")), 1e-9);
        assertEquals(2.25 / 9 * 10, model.computeScore(set("android.permission.READ_CALENDAR",
                "android.permission.GET_ACCOUNTS")), 1e-9);
        assertEquals(1.5 / 9 * 10, model.computeScore(set("android.permission.INTERNET", "android.permission.VIBRATE")), 1e-9);
    }

    @Test
    public void launchScreenShowsEachProgressState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        prefs.edit().putBoolean("license_agreement_accepted", true).commit();
        // The updated flag is set beforehand, and the final event is expected to clear it.
        AppAnalysisCache.setPackagesUpdated(phone.app, true);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ProgressBar bar = activity.findViewById(R.id.pb_analyse);
        TextView text = activity.findViewById(R.id.tv_analyse);
        AppListItem item = new AppListItem();

        item.current = 4;
        item.total = 10;
        item.label = "Ad Game";
        activity.onEventMainThread(item);
        assertEquals("Analysing app 4/10", text.getText().toString());
        assertEquals("Ad Game", ((TextView) activity.findViewById(R.id.tv_current_app)).getText().toString());
        // The bar runs one ahead of the count: current 4 gives progress 5 out of a maximum of 10.
        assertEquals(5, bar.getProgress());
        assertEquals(10, bar.getMax());

        // When current equals total the last app is done, so the text switches to the finishing
        // message and the bar becomes indeterminate.
        item.current = 10;
        activity.onEventMainThread(item);
        assertEquals(activity.getString(R.string.finish_analysis), text.getText().toString());
        assertTrue(bar.isIndeterminate());

        // A current past the total signals the end: the activity finishes, clears the updated flag
        // and starts the results screen.
        item.current = 11;
        activity.onEventMainThread(item);
        assertTrue(activity.isFinishing());
        assertFalse(AppAnalysisCache.arePackagesUpdated(phone.app));
        assertEquals(ResultsOverviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLeftLaunchScreenNoLongerOpensTheResults() {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("license_agreement_accepted", true).commit();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The activity is destroyed before the final event is posted on the default EventBus, so
        // no results screen may be started.
        launch.pause().stop().destroy();
        AppListItem done = new AppListItem();
        done.current = 1;
        EventBus.getDefault().post(done);

        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void appListOrdersCloseScoresAndRemovedAppsConsistentlyAndReusesTheirRows() throws Exception {
        AppAnalysisCache cache = AppAnalysisCache.create(phone.app);
        // Scores only 0.05 apart check that close floats still sort strictly.
        float[] scores = {7.0f, 7.05f, 7.1f};
        for (int i = 0; i < scores.length; i++) {
            install("com.example.app" + i, new String[0], null, 0);
            PackageReport report = new PackageReport("com.example.app" + i);
            report.setScore(scores[i]);
            cache.saveApp(report);
        }
        List<AppListAdapter> lists = new ArrayList<>();
        // The argument 2 gives the score order and 1 the label order, as the checks below show;
        // the lists are read only after settle.
        AppListAdapter.load(lists::add, phone.app, 2);
        AppListAdapter.load(lists::add, phone.app, 1);
        phone.settle();
        for (int i = 0; i < scores.length; i++) {
            // Highest score first: app2 (7.1), then app1, then app0.
            assertEquals("com.example.app" + (2 - i), ((PackageReport) lists.get(0).getItem(i)).packageName);
        }

        AppListAdapter byName = lists.get(1);
        PackageReport first = (PackageReport) byName.getItem(0);
        PackageReport removed = (PackageReport) byName.getItem(1);
        PackageReport last = (PackageReport) byName.getItem(2);
        // Uninstalling the middle app keeps its report, and the comparator then puts it after both
        // remaining apps whichever argument it is.
        shadowOf(phone.pm).removePackage(removed.packageName);
        assertTrue(byName.compare(first, removed) < 0 && byName.compare(last, removed) < 0 && byName.compare(removed, last) > 0);
        // The removed app's row is a placeholder, and handing it in as convertView for an
        // installed app still gives a full row showing app2's name.
        View placeholder = byName.getView(1, null, null);
        View row = byName.getView(2, placeholder, null);
        assertEquals("com.example.app2", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
    }

    @Test
    public void detailsOfAnAppWithoutAReportOrRecreatedTwiceStillOpen() throws Exception {
        install("com.example.new", new String[0], null, 0);
        Intent intent = new Intent(phone.app, AppDetailsActivity.class).putExtra("packageName", "com.example.new");
        AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        // With no saved report, the library list shows the no-libraries text instead of failing.
        assertEquals(details.getString(R.string.no_libraries), new LibraryListAdapter(details, "com.example.new").getItem(0));

        // With an empty report saved, the activity is recreated twice from saved state, and the
        // package must survive both rounds.
        AppAnalysisCache.create(phone.app).saveApp(new PackageReport("com.example.new"));
        Bundle state = new Bundle();
        Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().saveInstanceState(state);
        Bundle again = new Bundle();
        // Created from the state without being resumed, then saved again, as a second recreation
        // before the screen was ever shown.
        Robolectric.buildActivity(AppDetailsActivity.class, intent).create(state).saveInstanceState(again);
        details = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup(again).get();
        assertEquals("com.example.new", ((TextView) details.findViewById(R.id.app_name)).getText().toString());
    }

    @Test
    public void countingViewGroupsThousandsWithCommas() {
        CountingView view = new CountingView(phone.app);
        view.setValue(1234567, false);
        assertEquals("1,234,567", view.getText().toString());
        view.setValue(-123456, false);
        // A negative value keeps its sign in front of the first group, and values below 1000 get
        // no comma.
        assertEquals("-123,456", view.getText().toString());
        view.setValue(999, false);
        assertEquals("999", view.getText().toString());
        // Turning the commas off affects the values set afterwards.
        view.setThousandsComma(false);
        view.setValue(1234, false);
        assertEquals("1234", view.getText().toString());
    }

    @Test
    public void riskScoreViewClampsTheScoreAndColoursItByThreshold() throws Exception {
        RiskScoreView view = new RiskScoreView(phone.app);
        // Values outside 0 to 10 are clamped to the nearer end.
        view.setRiskScore(12f);
        assertEquals(10f, view.getRiskScore(), 0f);
        view.setRiskScore(-1f);
        assertEquals(0f, view.getRiskScore(), 0f);

        // colorForScore is private; 3.4, 5 and 7 fall in the green, yellow and red bands.
        Method color = RiskScoreView.class.getDeclaredMethod("colorForScore", float.class);
        color.setAccessible(true);
        assertEquals(phone.app.getColor(R.color.green), color.invoke(view, 3.4f));
        assertEquals(phone.app.getColor(R.color.yellow), color.invoke(view, 5f));
        assertEquals(phone.app.getColor(R.color.red), color.invoke(view, 7f));
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
