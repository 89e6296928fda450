/*
 * Runs the app under Robolectric as a phone driven by text. main passes a folder to the Session
 * test through a system property; Session installs every APK in it, launches the app and then
 * hands each stdin line to command, printing screen() after it. Every action and every install
 * ends in settle. settle drains what the app asked of Android (up requests stored in ups, started
 * activities, started services, finished activities) and idles the main looper until six rounds
 * pass with no change. The activity stack and its parallel stopped list are the state shared by
 * away, resumeTop, startActivities and closeFinished, while screen() and the input commands read
 * the top activity or the showing dialog.
 */
package de.ixlelia.privacyinspector;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import de.ixlelia.appguard.app.pro.widget.RiskScoreView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * The app's Android host for the command line (and for the tests): Robolectric plays the phone.
 * It installs the APK files of a folder as the phone's apps, opens the launcher activity and then
 * does what Android does for the app: runs the services it starts, opens the activities it starts,
 * delivers package broadcasts and lets background work finish. It prints each screen and reads the
 * user's actions from stdin, one a line (see README.md).
 */
public class Start {

    /**
     * Robolectric's preinstrumented jars are switched off unless the caller already set the
     * property. The folder argument defaults to the working directory and reaches Session only
     * through the start.dir property, because JUnit constructs the test class itself.
     */
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        System.setProperty("start.dir", args.length > 0 ? args[0] : ".");
        // Each failure is printed with its stack trace, and the process exits with 1, so a shell
        // can tell a failed start from a normal quit.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("the start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs as one JUnit test so that RobolectricTestRunner sets up the simulated Android
     * environment. NATIVE graphics mode makes drawing produce real pixels for shot, and the
     * qualifiers fix a 400 by 1000 dp screen for layout.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h1000dp")
    public static class Session {
        @Test
        public void run() throws Exception {
            Start phone = new Start();
            // listFiles gives null when the folder is missing or unreadable; then nothing is
            // installed and launch still runs.
            File[] apks = new File(System.getProperty("start.dir")).listFiles((d, n) -> n.endsWith(".apk"));
            if (apks != null) {
                for (File apk : apks) {
                    // install throws IllegalArgumentException for a file that does not parse as a
                    // package; it is reported and skipped so the remaining files still install.
                    try {
                        phone.install(apk, 0);
                    } catch (RuntimeException e) {
                        System.out.println("skipped " + apk.getName() + ": " + e.getMessage());
                    }
                }
            }
            phone.launch();
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Input ends at end of stream or at a line that reads quit after trimming. Blank lines
            // are skipped without printing the screen again.
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + line.trim());
                // A failing command prints its exception and the loop goes on, so the screen is
                // printed after every non-empty line either way.
                try {
                    phone.command(line.trim());
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                System.out.print(phone.screen());
            }
        }
    }

    /** Android's part of up navigation, which Robolectric leaves out: NavUtils asks for it here. */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        /**
         * Stores the up intent for settle's navigateUp instead of acting on it. Because ups is
         * keyed by activity, a second request from the same activity before settle replaces the
         * first.
         */
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            ups.put(realActivity, upIntent);
            return true;
        }
    }

    /**
     * Static so the shadow can reach it. navigateUp walks it in insertion order and then clears
     * it.
     */
    private static final Map<Activity, Intent> ups = new LinkedHashMap<>();

    /** Platform permissions, parsed once from the android-all jar. */
    private static PackageInfo framework;
    /**
     * Static like framework, so the manifest is parsed once per JVM and later instances reuse the
     * same group objects.
     */
    private static final List<PermissionGroupInfo> groups = new ArrayList<>();

    public final Application app = RuntimeEnvironment.getApplication();
    public final PackageManager pm = app.getPackageManager();
    /** The activity stack, top last; with each, whether it is stopped. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Boolean> stopped = new ArrayList<>();
    /** Intents that the app sent to other apps, not yet printed. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * A clock for install times. Each install takes the next millisecond after the start time, so
     * lastUpdateTime strictly increases even when several installs fall within one real
     * millisecond.
     */
    private long clock = System.currentTimeMillis();

    /** The app's AsyncTasks that have not yet handed their result to the main thread. */
    private final AtomicInteger tasks = new AtomicInteger();

    /**
     * Puts the platform permissions into this instance's package manager, then routes the app's
     * AsyncTasks through a counting executor that settle reads.
     */
    public Start() throws Exception {
        loadPlatformPermissions();
        // runs them as AsyncTask.execute does, one after another, and counts them
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up before the task is queued, so settle sees it as busy even if the
            // serial executor has not started it yet. The finally block lowers it even when the
            // task throws.
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    private void loadPlatformPermissions() throws Exception {
        Resources system = Resources.getSystem();
        // Only the first instance parses anything; later ones reuse framework and groups but still
        // add them to their own package manager below.
        if (framework == null) {
            // The resource URL of Activity's class file has the form
            // jar:file:PATH!/android/app/Activity.class, and getPath drops the jar: part. The text
            // between file: and ! is the jar's path, URL-decoded so escaped characters such as
            // spaces come back.
            String url = Activity.class.getClassLoader().getResource("android/app/Activity.class").getPath();
            String jar = Uri.decode(url.substring("file:".length(), url.indexOf('!')));
            framework = pm.getPackageArchiveInfo(jar, PackageManager.GET_PERMISSIONS);
            // PackageInfo carries no permission groups, so they are read from the framework's
            // compiled manifest. Each permission-group tag becomes a PermissionGroupInfo with its
            // name and its label and description resource ids, which are 0 when an attribute is
            // absent.
            XmlResourceParser parser = system.getAssets().openXmlResourceParser("AndroidManifest.xml");
            String ns = "http://schemas.android.com/apk/res/android";
            for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && parser.getName().equals("permission-group")) {
                    PermissionGroupInfo group = new PermissionGroupInfo();
                    group.packageName = "android";
                    group.name = parser.getAttributeValue(ns, "name");
                    group.labelRes = parser.getAttributeResourceValue(ns, "label", 0);
                    group.descriptionRes = parser.getAttributeResourceValue(ns, "description", 0);
                    groups.add(group);
                }
            }
        }
        // Labels and descriptions are resolved against the system resources into the nonLocalized
        // fields, which loadLabel and loadDescription return before they try any package
        // resources.
        for (PermissionInfo permission : framework.permissions) {
            permission.nonLocalizedLabel = text(system, permission.labelRes);
            permission.nonLocalizedDescription = text(system, permission.descriptionRes);
            shadowOf(pm).addPermissionInfo(permission);
        }
        for (PermissionGroupInfo group : groups) {
            group.nonLocalizedLabel = text(system, group.labelRes);
            group.nonLocalizedDescription = text(system, group.descriptionRes);
            shadowOf(pm).addPermissionGroupInfo(group);
        }
    }

    /**
     * Id 0 marks an absent attribute and gives null instead of a lookup, which would throw
     * Resources.NotFoundException.
     */
    private static CharSequence text(Resources resources, int id) {
        return id == 0 ? null : resources.getText(id);
    }

    /** Installs an APK file as an app with the given extra ApplicationInfo flags. */
    public PackageInfo install(File apk, int flags) {
        // The archive is parsed with its permissions and activities. A null result means the file
        // is not a readable package and becomes an IllegalArgumentException.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
        if (info == null) {
            throw new IllegalArgumentException("not an APK file: " + apk);
        }
        // Points both source directories at the archive, so code that reads the app's APK path
        // finds the real file.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.flags |= flags;
        // The earlier install is read before installPackage overwrites it. It decides both the
        // kept firstInstallTime and the broadcasts. Example: with clock starting at T, a first
        // install gets both times T+1, and reinstalling gets lastUpdateTime T+2 while keeping
        // firstInstallTime T+1.
        PackageInfo old = installed(info.packageName);
        info.lastUpdateTime = ++clock;
        info.firstInstallTime = old != null ? old.firstInstallTime : info.lastUpdateTime;
        // The current screen is stopped before the package changes and resumed afterwards, as when
        // the user leaves to install. The app's onStop runs before the broadcasts, and onRestart,
        // onStart and onResume run after them.
        away();
        shadowOf(pm).installPackage(info);
        // A reinstall sends removed, added and replaced, in that order, all with EXTRA_REPLACING
        // true. A new install sends only added, with it false.
        if (old != null) {
            broadcast(Intent.ACTION_PACKAGE_REMOVED, info.packageName, true);
            broadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName, true);
            broadcast(Intent.ACTION_PACKAGE_REPLACED, info.packageName, true);
        } else {
            broadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName, false);
        }
        resumeTop();
        // settle runs whatever the receivers started and lets the resumed screen lay out before
        // the info is returned.
        settle();
        return info;
    }

    /**
     * Throws for an unknown package before anything is stopped. Otherwise it follows install's
     * order: away, change, a single removed broadcast with EXTRA_REPLACING false, resume, then
     * settle.
     */
    public void remove(String packageName) {
        if (installed(packageName) == null) {
            throw new IllegalArgumentException("not installed: " + packageName);
        }
        away();
        shadowOf(pm).removePackage(packageName);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, packageName, false);
        resumeTop();
        settle();
    }

    /**
     * Asks the package manager with no flags and maps NameNotFoundException to null, which install
     * and remove read as not installed.
     */
    private PackageInfo installed(String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Delivers a package broadcast to the app's receivers that its manifest declares for it. */
    private void broadcast(String action, String packageName, boolean replacing) {
        // The data is a package: URI with the package name as its scheme-specific part, so
        // manifest filters on the package scheme match it.
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        // Each matching receiver class is loaded by name and built with its no-argument
        // constructor, a fresh instance per delivery. onReceive is then called directly on this
        // thread with the application as context. Reflective failures are rethrown unchecked.
        for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user leaves the app (to install or remove an app) ... */
    private void away() {
        // Only the top activity is paused and stopped, and only once: its stopped flag makes a
        // second call a no-op until resumeTop clears it.
        if (!stack.isEmpty() && !stopped.get(stack.size() - 1)) {
            stack.get(stack.size() - 1).pause().stop();
            stopped.set(stack.size() - 1, true);
        }
    }

    /** ... and comes back to it. */
    private void resumeTop() {
        // Restarts and resumes the top only when away or an earlier start left it stopped; a
        // running top is left as it is.
        if (!stack.isEmpty() && stopped.get(stack.size() - 1)) {
            stack.get(stack.size() - 1).restart().resume();
            stopped.set(stack.size() - 1, false);
        }
    }

    /**
     * The launcher intent for the app's own package goes into Robolectric's start queue and
     * becomes an activity only in settle's startActivities.
     */
    public void launch() {
        app.startActivity(pm.getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    /** Starts an activity of the app by its class name, as `am start` does. */
    public void open(String activity) {
        // A name without a dot is taken as a class in the app's activity subpackage, so Main
        // becomes <package>.activity.Main; a dotted name is used whole.
        String name = activity.contains(".") ? activity : app.getPackageName() + ".activity." + activity;
        Intent intent = new Intent().setComponent(new ComponentName(app, name));
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /**
     * The top is the last controller's activity. It is null when the stack is empty, which command
     * and screen treat as the app being closed.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * ShadowDialog keeps the latest dialog even after it is dismissed, so it counts only while it
     * is showing.
     */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void command(String line) throws Exception {
        // Splits the line at the first whitespace only, so the argument may contain spaces: click
        // Show all gives the argument Show all.
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        // Commands that need a screen fail here when no activity is open. back, open, install and
        // remove still work with the app closed.
        if (top() == null && Arrays.asList("click", "menu", "scroll", "shot").contains(words[0])) {
            throw new IllegalStateException("no screen: the app is closed");
        }
        switch (words[0]) {
            case "click": click(arg); break;
            case "menu": menu(arg); break;
            case "scroll": scroll(arg); break;
            case "back": pressBack(); break;
            case "open": open(arg); break;
            case "install": install(new File(arg), 0); break;
            case "remove": remove(arg); break;
            case "shot": shot(new File(arg)); break;
            default: throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    /**
     * A showing dialog takes the input instead of the activity behind it, so click and scroll
     * search only the dialog's views.
     */
    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Taps the view whose text or id name is the given one, or a page title of a page indicator. */
    public void click(String what) {
        // Searches the shown views depth-first for the first one whose id name or trimmed text
        // equals the argument, or for a page indicator that has that page title.
        View view = find(root(), what);
        if (view == null) {
            throw new IllegalArgumentException("nothing to click named " + what);
        }
        // An indicator draws its titles itself rather than holding them as child views, so it is
        // paged by touches instead of clicked.
        if (view instanceof TitlePageIndicator) {
            tapPage((TitlePageIndicator) view, what);
            return;
        }
        // Climbs from the matched view through its parents. The first view with a click listener,
        // or any CompoundButton, gets performClick, which also toggles a CompoundButton. The first
        // view directly inside an AdapterView becomes an item click instead. If nothing up to the
        // root handles the tap, nothing happens and no error is raised.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners() || v instanceof CompoundButton) {
                // A disabled target raises an error instead of doing nothing, so the script learns
                // that the tap had no effect.
                if (!v.isEnabled()) {
                    throw new IllegalStateException(what + " is disabled: the tap does nothing");
                }
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                // The row counts as disabled when the whole list is disabled or when a ListAdapter
                // reports its position as not enabled.
                if (!list.isEnabled() || list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position)) {
                    throw new IllegalStateException(what + " is disabled: the tap does nothing");
                }
                // Passes the adapter's id for the position, as a real tap hands it to the
                // OnItemClickListener.
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    /** As a finger does: taps the indicator's left or right third, a page at a time, up to the page. */
    private void tapPage(TitlePageIndicator indicator, String title) {
        ViewPager pager = ReflectionHelpers.getField(indicator, "mViewPager");
        // Capped at the page count, so a title that paging never reaches still ends the loop. Each
        // round taps once and settles, so the pager has finished moving before the current page is
        // checked again.
        for (int tries = pager.getAdapter().getCount(); tries > 0 && !title.equals(pageTitle(pager, pager.getCurrentItem())); tries--) {
            int target = pages(pager).indexOf(title);
            // A tap at 1/6 of the width falls in the left third and moves back a page; one at 5/6
            // falls in the right third and moves forward. Example: a width of 600 gives x = 100
            // for a page to the left and 500 for one to the right.
            float x = indicator.getWidth() * (target < pager.getCurrentItem() ? 1 : 5) / 6f;
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A down and an up at the same point, centred vertically, make a tap. Each event
                // is recycled after dispatch, as events from MotionEvent.obtain should be.
                MotionEvent event = MotionEvent.obtain(0, 0, action, x, indicator.getHeight() / 2f, 0);
                indicator.dispatchTouchEvent(event);
                event.recycle();
            }
            settle();
        }
    }

    private static String pageTitle(ViewPager pager, int position) {
        // String.valueOf turns a null title into the text null, so the comparisons never throw.
        return String.valueOf(pager.getAdapter().getPageTitle(position));
    }

    private static List<String> pages(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pageTitle(pager, i));
        }
        return titles;
    }

    private View find(View root, String what) {
        // All three tests are alternatives on the same view; when several views match, the tree
        // order in first decides.
        return first(root, view -> what.equals(idName(view))
                || view instanceof TextView && what.equals(((TextView) view).getText().toString().trim())
                || view instanceof TitlePageIndicator && pages(ReflectionHelpers.getField(view, "mViewPager")).contains(what));
    }

    /** The first shown view, in the tree's order, that matches. */
    private static View first(View view, Predicate<View> match) {
        if (!shown(view)) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Visible, and for a pager's page the current one. */
    private static boolean shown(View view) {
        // Only the view's own visibility is checked; a hidden ancestor has already ended the walk,
        // because first and describe call this at every level.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // ViewPager keeps neighbouring pages attached and visible, so a pager's child counts only
        // when the private position field of its LayoutParams equals the current item. Otherwise
        // find and describe would also see off-screen pages.
        if (view.getParent() instanceof ViewPager) {
            try {
                Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
                position.setAccessible(true);
                return position.getInt(view.getLayoutParams()) == ((ViewPager) view.getParent()).getCurrentItem();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    private static String idName(View view) {
        try {
            // Ids of 0 or below, such as View.NO_ID, have no name. An id with no resource entry
            // throws NotFoundException, which is also turned into null.
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Taps an options-menu item by its id name; "home" is the action bar's up button. */
    public void menu(String id) {
        Activity activity = top();
        // home is sent through onMenuItemSelected with a fake item carrying android.R.id.home, so
        // the activity handles it as the up button. It is refused unless the action bar shows home
        // as up.
        if (id.equals("home")) {
            ActionBar bar = activity.getActionBar();
            if (bar == null || (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
                throw new IllegalStateException("this screen shows no up button");
            }
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        } else {
            // Other names are looked up as id resources of the app's package, giving 0 when there
            // is none. The item must be in the options menu the window has already built, and it
            // must be enabled.
            int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
            MenuItem item = res == 0 || optionsMenu(activity) == null ? null : optionsMenu(activity).findItem(res);
            if (item == null || !item.isEnabled()) {
                throw new IllegalArgumentException("no enabled menu item " + id);
            }
            // Dispatches the item through the window's options panel rather than calling the
            // activity's handler directly.
            activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, res, 0);
        }
        settle();
    }

    private static Menu optionsMenu(Activity activity) {
        // Calls the window's hidden getPanelState with required set to false, so no panel is
        // created just to look. Then it reads the panel's menu field. Null means no options menu
        // has been built.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return panel == null ? null : ReflectionHelpers.getField(panel, "menu");
    }

    /** Moves the list, grid or scroll view on screen by about a screen, as a swipe does. */
    public void scroll(String direction) {
        // Accepts only down and up; sign becomes 1 or -1 and sets both the canScrollVertically
        // check and the distance.
        int sign = direction.equals("down") ? 1 : direction.equals("up") ? -1 : 0;
        if (sign == 0) {
            throw new IllegalArgumentException("scroll down or scroll up");
        }
        // Picks the first shown list, grid or ScrollView that can still move that way, so a view
        // already at its end is passed over for a later one.
        View view = first(root(), v -> (v instanceof AbsListView || v instanceof ScrollView) && v.canScrollVertically(sign));
        if (view == null) {
            throw new IllegalStateException("nothing on screen scrolls " + direction);
        }
        // Moves by 9/10 of the view's height. Example: a 1000 px list moves 1 * 1000 * 9 / 10 =
        // 900 px down, or -900 px up.
        int by = sign * view.getHeight() * 9 / 10;
        // An AbsListView moves through scrollListBy, which lays out and binds the rows that come
        // into view; a ScrollView shifts its content by pixels.
        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(by);
        } else {
            view.scrollBy(0, by);
        }
        settle();
    }

    public void pressBack() {
        // An open dialog is cancelled, which runs its cancel listener, and the back press never
        // reaches the activity.
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.cancel();
        } else if (top() != null) {
            // onBackPressed may leave the activity running, for example when it is overridden; the
            // activity is then finished anyway, so back without a dialog always closes the top
            // screen.
            top().onBackPressed();
            if (!top().isFinishing()) {
                top().finish();
            }
        }
        settle();
    }

    /** Does what Android does until the app waits for the user: the app's work is done and shown. */
    public void settle() {
        // Ends after six rounds in a row with nothing started, finished or navigated and nothing
        // busy; any change resets the count. Each round costs at least 20 ms of real time plus 500
        // ms of the looper's clock.
        for (int quiet = 0; quiet < 6; ) {
            // The non-short-circuit | makes all four steps run every round, even when an earlier
            // one has already changed something.
            boolean changed = navigateUp() | startActivities() | runServices() | closeFinished();
            // background work still running, or a screen whose views changed and are not laid out yet
            boolean busy = tasks.get() > 0 || top() != null && top().getWindow().getDecorView().isLayoutRequested();
            if (changed || busy) {
                quiet = 0;
            } else {
                quiet++;
            }
            // The real sleep gives the serial executor's thread time to run tasks, whose results
            // then reach the main thread when the looper is idled.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Advances the main looper's clock by half a second, running due messages, delayed
            // posts and animation frames in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (top() != null) {
                scrollStep(top().getWindow().getDecorView());
            }
        }
    }

    /** A frame's part that Robolectric does not draw: a view scrolling by itself, such as a pager, moves on. */
    private static void scrollStep(View view) {
        // Visits every view of the tree, parents before children and hidden ones included.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scrollStep(group.getChildAt(i));
            }
        }
    }

    /**
     * As Android does: finishes the activities above the parent, then the parent too, which the up
     * intent starts anew; without the parent in the stack only the activity that went up finishes.
     */
    private boolean navigateUp() {
        // Reports a change whenever any up request was pending.
        boolean changed = !ups.isEmpty();
        for (Map.Entry<Activity, Intent> up : ups.entrySet()) {
            // from is the requesting activity's index, searched from the top of the stack.
            int from = stack.size() - 1;
            while (from >= 0 && stack.get(from).get() != up.getKey()) {
                from--;
            }
            // The parent is the nearest activity below the requester whose component equals the up
            // intent's component. Example: with stack A, B, C and C going up to A, from is 2 and
            // parent 0, so C, B and A finish and A is started again from C. Going up to a D that
            // is not in the stack finishes only C.
            int parent = from - 1;
            while (parent >= 0 && !stack.get(parent).get().getComponentName().equals(up.getValue().getComponent())) {
                parent--;
            }
            for (int i = from; i >= (parent >= 0 ? parent : from); i--) {
                stack.get(i).get().finish();
            }
            if (parent >= 0) {
                // The restart goes through the finishing activity's startActivity, so it lands in
                // the queue that startActivities drains in the same round.
                up.getKey().startActivity(up.getValue());
            }
        }
        ups.clear();
        return changed;
    }

    private boolean startActivities() {
        boolean changed = false;
        Intent intent;
        // Drains every start Robolectric recorded, in order.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            ComponentName component = intent.getComponent();
            // An implicit intent is kept only when it resolves to an activity of the app's own
            // package. An unresolved intent, or one resolved to or naming another package, goes to
            // outside for screen to print and starts nothing.
            if (component == null) {
                ResolveInfo info = pm.resolveActivity(intent, 0);
                if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                    component = new ComponentName(app, info.activityInfo.name);
                }
            }
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                continue;
            }
            // Stops the current top first, then builds the activity through Robolectric's full
            // setup (create, start, postCreate, resume, visible) and pushes it with stopped set to
            // false.
            away();
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, intent).setup());
                stopped.add(false);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return changed;
    }

    private boolean runServices() {
        boolean changed = false;
        Intent intent;
        // Every started service is run as an IntentService on this thread: it is created, given
        // its one intent through handleIntent, and destroyed at once, so its work is done before
        // the round ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            try {
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return changed;
    }

    private boolean closeFinished() {
        boolean changed = false;
        // Walks from the top down so that removing index i leaves the lower indices valid.
        // stopped.remove with an int removes by index and returns the removed flag, so an activity
        // that was still running is paused and stopped before destroy.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                changed = true;
                ActivityController<? extends Activity> controller = stack.remove(i);
                if (!stopped.remove(i)) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
        }
        // Resumes the new top once, after all removals; it was left stopped when the removed
        // activity covered it.
        if (changed) {
            resumeTop();
        }
        return changed;
    }

    /** What the screen shows, as text. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        // Intents sent to other apps are printed once and then cleared.
        for (Intent intent : outside) {
            out.append("intent to another app: ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
        }
        outside.clear();
        Activity activity = top();
        if (activity == null) {
            return out.append("(no screen: the app is closed)\n").toString();
        }
        // The heading names the activity's class and title. An action bar in tab mode adds a line
        // such as tabs: [One*] [Two], with the selected tab starred.
        out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
        ActionBar bar = activity.getActionBar();
        if (bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            out.append("tabs:");
            for (int i = 0; i < bar.getTabCount(); i++) {
                out.append(" [").append(bar.getTabAt(i).getText()).append(bar.getSelectedTab() == bar.getTabAt(i) ? "*]" : "]");
            }
            out.append('\n');
        }
        // Only the content view is described, so the action bar appears only through its tabs and
        // the menu line.
        describe(activity.findViewById(android.R.id.content), out, "  ");
        Menu menu = optionsMenu(activity);
        // Lists only items the window has already built, each as id (title), or as id (title,
        // disabled) for a disabled item, with sub-menus in braces.
        if (menu != null && menu.size() > 0) {
            out.append("menu:");
            describe(menu, out);
            out.append('\n');
        }
        // A showing dialog is described after the activity's views, which stay listed above it.
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        return out.toString();
    }

    private void describe(Menu menu, StringBuilder out) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append(' ').append(idName(item.getItemId())).append(" (").append(item.getTitle())
                    .append(item.isEnabled() ? ")" : ", disabled)");
            if (item.hasSubMenu()) {
                out.append(" {");
                describe(item.getSubMenu(), out);
                out.append(" }");
            }
        }
    }

    private String idName(int id) {
        // android.R.id.home prints as home, matching the menu command. Other positive ids print
        // their resource entry name, and 0 or below prints a dash.
        return id == android.R.id.home ? "home" : id > 0 ? app.getResources().getResourceEntryName(id) : "-";
    }

    private void describe(View view, StringBuilder out, String indent) {
        // Views that are not shown, and off-screen pager pages, are left out together with their
        // children.
        if (!shown(view)) {
            return;
        }
        // A view that shows something itself gives one line and its children are not visited. An
        // AdapterView prints only its attached rows, each flattened into one line joined by " | "
        // and numbered by adapter position.
        String line = leaf(view);
        if (line != null) {
            out.append(indent).append(line).append('\n');
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getChildAt(i), row, "");
                out.append(indent).append("row ").append(list.getFirstVisiblePosition() + i).append(": ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            // Example: first visible position 10 with 5 attached rows prints rows 10 to 14, and an
            // adapter of 40 items adds 40 - 10 - 5 = 25 more rows below.
            int below = list.getCount() - list.getFirstVisiblePosition() - list.getChildCount();
            if (below > 0) {
                out.append(indent).append("(").append(below).append(" more rows below)\n");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    /** A line for a view that shows something itself, else null. */
    private String leaf(View view) {
        // The id suffix and the disabled flag go on every kind of line; selected shows only on
        // views that have a click listener.
        String id = idName(view) == null ? "" : "  #" + idName(view);
        String state = (view.isEnabled() ? "" : " (disabled)") + (view.isSelected() && view.hasOnClickListeners() ? " (selected)" : "");
        // CompoundButton extends TextView, so it has to be tested first to get its checkbox mark.
        if (view instanceof CompoundButton) {
            return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText() + state + id;
        } else if (view instanceof TextView) {
            // Runs of whitespace, line breaks included, collapse to single spaces; an empty
            // TextView prints nothing.
            String text = ((TextView) view).getText().toString().replaceAll("\\s+", " ").trim();
            return text.isEmpty() ? null : text + state + id;
        } else if (view instanceof TitlePageIndicator) {
            // Prints all page titles, with the current one starred.
            ViewPager pager = ReflectionHelpers.getField(view, "mViewPager");
            StringBuilder line = new StringBuilder("pages:");
            for (String title : pages(pager)) {
                line.append(" [").append(title).append(title.equals(pageTitle(pager, pager.getCurrentItem())) ? "*]" : "]");
            }
            return line + id;
        } else if (view instanceof RiskScoreView) {
            // Prints at most one decimal: 7.26 prints as 7.3 and 3.0 as 3.
            return "risk score " + new DecimalFormat("#.#").format(((RiskScoreView) view).getRiskScore()) + id;
        } else if (view instanceof WebView) {
            // Uses the HTML last passed to loadData, as the shadow records it. The head element is
            // dropped, tags become spaces and whitespace collapses.
            String html = shadowOf((WebView) view).getLastLoadData().data;
            return html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim() + id;
        }
        return null;
    }

    /** The screen as a picture, with an open dialog on top. */
    public void shot(File png) throws Exception {
        // The bitmap takes the decor view's laid-out size. command has already refused shot when
        // no activity is open.
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the first draw ends a pager's scroll to its current page
        decor.draw(canvas);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // With a dialog open, the activity is dimmed with half-transparent black and the
            // dialog's window is drawn centred on it. Example: a 400 by 1000 px screen and a 300
            // by 200 dialog translate by 50 and 400.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the encoder ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
