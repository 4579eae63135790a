/*
 * Gives the tests a simulated device. It fills Robolectric's package manager with launchable apps
 * and settings pages and serves contacts from a static list through a registered content provider.
 * It creates LauncherService and registers its binder for later binds. setUp must run first in
 * each test, since it resets the contacts and the provider. Afterwards, idle and idleFor drive the
 * main looper, and shownViews reads which launcher views the window manager holds.
 */
package welletro.simplesln;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import welletro.simplesln.com.welletro.BaseLauncherView;
import welletro.simplesln.com.welletro.LauncherService;
import welletro.simplesln.prefs.AppPreferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do in Android's place: installs apps, Settings pages and contacts, starts the
 * service as the system does, and runs the main looper.
 */
public class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs before each test: searches run at once instead of on AsyncTask's pool (their results
     * still wait for idle()), and the contacts provider starts empty.
     */
    public static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // contacts is static and would otherwise carry rows from the previous test.
        contacts.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Touches the launcher's handle, as a finger at the screen edge does. */
    public static void touchHandle() {
        // Sends a single ACTION_DOWN at point (1, 1) with down and event time 0, then idles so the
        // overlay swap it sets off can run.
        shownView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    public static void installApp(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        // Each app gets a launcher activity named package plus ".Main", so queries for launchable
        // apps find it.
        addActivity(packageName + ".Main", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
    }

    /** An activity of an installed package that handles the filter. */
    public static void addActivity(String className, IntentFilter filter, String category) throws Exception {
        // The package is the class name up to its last dot: com.android.settings.Display gives
        // com.android.settings. A name without a dot makes substring fail.
        String packageName = className.substring(0, className.lastIndexOf('.'));
        ComponentName component = new ComponentName(packageName, className);
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        // The category is added to the caller's own filter object.
        filter.addCategory(category);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Rows of the contacts provider: each contact has one raw contact, whose id is its own plus 100. */
    public static final List<Object[]> contacts = new ArrayList<>();

    public static void addContact(long contactId, String name) {
        // addContact(7, "Mo Smith") stores {107, "Mo Smith"}.
        contacts.add(new Object[]{contactId + 100, name});
    }

    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the caller's projection, so each added row must have as many
            // values as the projection names.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : contacts) {
                // The phone URI lists every row as stored. Any other URI is read as a lookup of
                // one raw contact by its last path segment and is answered with the contact id: a
                // URI ending in 107 yields {7}, and one matching nothing yields an empty cursor.
                if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                    cursor.addRow(row);
                } else if (uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
                    cursor.addRow(new Object[]{(Long) row[0] - 100});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The write and type operations do nothing; only query returns data.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Creates the service as Android does on startService, and hands its binder to later
     * bindService calls.
     */
    public static LauncherService startService() {
        Intent intent = new Intent(app(), LauncherService.class);
        // create() runs onCreate, so the handle is already in the window manager when this
        // returns.
        LauncherService service = Robolectric.buildService(LauncherService.class, intent).create().get();
        // Without this registration, bindService from the settings screen would have no binder to
        // hand over.
        shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Waits for the running index load, which ends by setting the indexing state. */
    public static void waitIndexed() throws InterruptedException {
        // Polls every 20 ms up to 200 times, about four seconds, then fails rather than hang.
        for (int i = 0; i < 200 && !AppPreferences.getInstance().isIndexingDone(); i++) {
            Thread.sleep(20);
        }
        if (!AppPreferences.getInstance().isIndexingDone()) {
            throw new AssertionError("indexing did not end");
        }
    }

    public static void reindex(LauncherService service) throws InterruptedException {
        // Clearing the flag first keeps waitIndexed from returning on the previous load's result.
        AppPreferences.getInstance().setIndexingState(false);
        service.refreshSearchResults();
        waitIndexed();
        // idle delivers the results that the load posted to the main looper.
        idle();
    }

    /** The launcher's views that the window manager shows now. */
    public static List<View> shownViews() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Windows of any other kind are left out.
            if (view instanceof BaseLauncherView) {
                views.add(view);
            }
        }
        return views;
    }

    public static View shownView() {
        List<View> views = shownViews();
        // Fails with the list when zero or several launcher views are attached, since every swap
        // should leave exactly one.
        if (views.size() != 1) {
            throw new AssertionError("shown: " + views);
        }
        return views.get(0);
    }
}
