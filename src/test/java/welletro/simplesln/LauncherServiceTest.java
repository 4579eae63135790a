/*
 * Drives the real service through Device. Each test starts from three installed apps, a display
 * settings page and two contacts, with the contact index switched on. It starts the service and
 * waits for the index, then acts as a user would by touching the handle and tapping keypad
 * buttons. Assertions read back the window manager's views, the overlay's title and grid, started
 * intents and the database the service wrote.
 */
package welletro.simplesln;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import welletro.simplesln.com.welletro.AppSearchView;
import welletro.simplesln.com.welletro.HomeLauncherView;
import welletro.simplesln.com.welletro.LauncherService;
import welletro.simplesln.com.welletro2.R;
import welletro.simplesln.model.ContentItem;
import welletro.simplesln.model.LauncherDatabase;
import welletro.simplesln.prefs.AppPreferences;
import welletro.simplesln.prefs.T9Matcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service and its overlay as the app joins them: the handle, the keypad search, opening a
 * result, history, pause and the settings shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherServiceTest {

    private LauncherService service;
    /**
     * Holds the overlay from the last open(); press and title keep reading it even after it leaves
     * the screen.
     */
    private View search;
    private LauncherDatabase database;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Device.installApp("com.example.mail", "My Mail");
        Device.installApp("com.example.maps", "Maps");
        Device.installApp("com.android.settings", "Settings");
        Device.addActivity("com.android.settings.Display", new IntentFilter(Settings.ACTION_DISPLAY_SETTINGS), Intent.CATEGORY_DEFAULT);
        Device.addContact(7, "Mo Smith");
        Device.addContact(8, "Ed's Bar");
        // With contact_switch on, the index takes in contacts as well.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("contact_switch", true).commit();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service removes its views and closes the service's own database.
            service.onDestroy();
        }
        if (database != null) {
            database.close();
        }
    }

    /** The app's database, as the service stored it. */
    private LauncherDatabase database() {
        if (database == null) {
            // Opened lazily on the app context, so it reads the same store the service wrote.
            database = new LauncherDatabase(Device.app());
        }
        return database;
    }

    private void start() throws InterruptedException {
        service = Device.startService();
        Device.waitIndexed();
        Device.idle();
    }

    /** Touches the handle and returns the search overlay it opens. */
    private View open() {
        Device.touchHandle();
        search = Device.shownView();
        return search;
    }

    private void press(int... keys) {
        for (int key : keys) {
            // Clicks keypad buttons by id one after another and idles once at the end, so the
            // searches they set off post their results together.
            search.findViewById(key).performClick();
        }
        Device.idle();
    }

    private String title() {
        return ((TextView) search.findViewById(R.id.title)).getText().toString();
    }

    private List<String> results() {
        GridView grid = search.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter, so names come out in adapter order.
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.app_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    private void openResult(String name) {
        GridView grid = search.findViewById(R.id.grid_view);
        int position = results().indexOf(name);
        // Clicks the first row with that exact name, passing its position as both position and id.
        grid.performItemClick(null, position, position);
        Device.idle();
    }

    private List<String> names(List<ContentItem> items) {
        List<String> names = new ArrayList<>();
        for (ContentItem item : items) {
            // Contact items are named by the contact, all others by the app label.
            names.add(item.contact != null ? item.contact.name : item.app.label);
        }
        return names;
    }

    @Test
    public void handleSitsAtTheChosenEdgeAndTouchOpensSearch() throws Exception {
        // Position "2" is expected to place the handle at the right edge, centred vertically.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("launcher_position", "2").commit();
        start();
        View handle = Device.shownView();
        assertTrue(handle instanceof HomeLauncherView);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, ((WindowManager.LayoutParams) handle.getLayoutParams()).gravity);
        assertTrue(open() instanceof AppSearchView);
    }

    @Test
    public void indexStoresLaunchableAppsSettingsPagesAndContacts() throws Exception {
        start();
        List<String> stored = names(database().getAllItems());
        // T9 Launcher is listed though setUp never installs it, so the app's own launchable
        // package is indexed too.
        for (String name : new String[]{"My Mail", "Maps", "Settings", "T9 Launcher", "Mo Smith", "Ed's Bar"}) {
            assertTrue(name + " in " + stored, stored.contains(name));
        }
        // 3477 spells Disp on the keypad (D3 I4 S7 P7), so it finds the page added for
        // ACTION_DISPLAY_SETTINGS under its display name.
        assertEquals("Display Settings", database().searchItems("3477").get(0).app.getDisplayName());
        // Contacts keep their aggregate id, not the raw one.
        assertEquals(7, database().searchItems("66").get(0).contact.id);
        assertTrue(AppPreferences.getInstance().isIndexingDone());
    }

    @Test
    public void keysCoverEveryPrefixOfEveryWordAndHashForOtherCharacters() throws Exception {
        start();
        // On the keypad M is 6, y is 9, a is 2, i is 4 and l is 5. So 6 and 69 are prefixes of My,
        // and 62 through 6245 are prefixes of Mail.
        for (String key : new String[]{"6", "69", "62", "624", "6245"}) {
            assertTrue(key, names(database().searchItems(key)).contains("My Mail"));
        }
        // 696 is a prefix of no single word, so a match never runs across a word boundary.
        assertEquals(new ArrayList<String>(), names(database().searchItems("696")));
        // The apostrophe in Ed's maps to #, and 227 spells Bar.
        assertEquals(List.of("Ed's Bar"), names(database().searchItems("#")));
        assertEquals(List.of("Ed's Bar"), names(database().searchItems("227")));
    }

    @Test
    public void itemsGoneFromTheDeviceAreDeleted() throws Exception {
        start();
        shadowOf(Device.app().getPackageManager()).deletePackage("com.example.maps");
        // Index 1 is Ed's Bar, the second contact added in setUp.
        Device.contacts.remove(1);
        // reindex clears the indexing flag, so the wait covers this run and not the first one.
        Device.reindex(service);
        List<String> stored = names(database().getAllItems());
        assertTrue(stored.contains("My Mail") && stored.contains("Mo Smith"));
        assertTrue(!stored.contains("Maps") && !stored.contains("Ed's Bar"));
    }

    @Test
    public void keypadSearchListsAppsThenContactsWithTheMatchHighlighted() throws Exception {
        start();
        open();
        press(R.id.six);
        assertEquals("6", title());
        // Apps are listed before contacts, and all three names have a word starting with 6.
        assertEquals(List.of("Maps", "My Mail", "Mo Smith"), results());
        GridView grid = search.findViewById(R.id.grid_view);
        // Row 1 is My Mail. The highlight runs from 0 to 1, end exclusive, covering only the M
        // that the single key matched.
        Spanned name = (Spanned) ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.app_name)).getText();
        ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, name.getSpanStart(span));
        assertEquals(1, name.getSpanEnd(span));
        ImageView photo = grid.getAdapter().getView(2, null, grid).findViewById(R.id.app_icon);
        // Until a photo arrives, a contact shows the default profile picture.
        assertEquals(R.mipmap.ic_profile_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // A contact's row reused for an app keeps the app's icon when the photo arrives. Picasso
        // keeps one instance for the process, and the one that an earlier test made loads no more.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is served at contact 7's photo URI, so the load has bytes to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(Device.app().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://com.android.contacts/contacts/7/photo"), () -> new ByteArrayInputStream(png.toByteArray()));
        // photo is a contact row built once. row is a second contact row that is then handed back
        // to getView for app row 0, so one view is reused from contact to app while its photo load
        // is still running.
        photo = grid.getAdapter().getView(2, null, grid).findViewById(R.id.app_icon);
        View row = grid.getAdapter().getView(2, null, grid);
        ImageView icon = grid.getAdapter().getView(0, row, grid).findViewById(R.id.app_icon);
        // The icon set at reuse is the drawable that the late photo must not replace.
        Drawable appIcon = icon.getDrawable();
        // The photo loads on Picasso's threads and reaches the row after a batching delay.
        for (int i = 0; i < 10; i++) {
            // The real sleeps give Picasso's threads time, and idleFor moves the main looper clock
            // past the batching delay.
            Thread.sleep(50);
            Device.idleFor(1);
        }
        assertSame(appIcon, icon.getDrawable());
        assertNotEquals(R.mipmap.ic_profile_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyQueryShowsRecentlyUsedItemsNewestFirst() throws Exception {
        start();
        open();
        press(R.id.six);
        openResult("Maps");
        // Moving the clock a second between uses gives the two history entries distinct times, so
        // newest first is a real order.
        Device.idleFor(1);
        open();
        press(R.id.six);
        openResult("Mo Smith");
        // Opening with no keys pressed shows history instead of search results.
        open();
        assertEquals(List.of("Mo Smith", "Maps"), results());
        Device.idleFor(1);
        // Opening Maps again moves it ahead of Mo Smith.
        openResult("Maps");
        open();
        assertEquals(List.of("Maps", "Mo Smith"), results());
    }

    @Test
    public void highlightCoversTheMatchedRunInAnyWord() {
        // Positions are the first and last index of the match, both inclusive. 277 matches App at
        // indices 3 to 5, 69 matches My at 0 to 1, and no match gives -1, -1.
        assertArrayEquals(new int[]{3, 5}, T9Matcher.matchPositions("277", "My App"));
        assertArrayEquals(new int[]{0, 1}, T9Matcher.matchPositions("69", "My App"));
        assertArrayEquals(new int[]{-1, -1}, T9Matcher.matchPositions("696", "My App"));
    }

    @Test
    public void deleteKeyRemovesTheLastKeyAndLongPressClears() throws Exception {
        start();
        open();
        // 696 matches nothing; dropping the last key leaves 69, which matches only My Mail.
        press(R.id.six, R.id.nine, R.id.six);
        press(R.id.back);
        assertEquals("69", title());
        assertEquals(List.of("My Mail"), results());
        // A long press clears the whole query, and keys typed afterwards start a new one.
        search.findViewById(R.id.back).performLongClick();
        Device.idle();
        assertEquals("", title());
        press(R.id.two);
        assertEquals("2", title());
    }

    @Test
    public void openingAResultStartsItRecordsItAndReturnsToTheHandle() throws Exception {
        start();
        open();
        // 62 matches both Maps and My Mail, and Maps is picked by name.
        press(R.id.six, R.id.two);
        openResult("Maps");
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("com.example.maps.Main", started.getComponent().getClassName());
        // Exactly one activity starts per opened result.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(Device.shownView() instanceof HomeLauncherView);
        // title still reads the detached overlay, showing that the query was cleared on leaving.
        assertEquals("", title());
        assertEquals(List.of("Maps"), names(database().getHistory()));
        // An app uninstalled since the search opens nothing.
        open();
        press(R.id.six, R.id.two);
        // The package is deleted after the search, so Maps is still listed while its app is gone.
        shadowOf(Device.app().getPackageManager()).deletePackage("com.example.maps");
        openResult("Maps");
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(Device.shownView() instanceof HomeLauncherView);
    }

    @Test
    public void settingsEntriesAndContactsOpenTheirOwnPages() throws Exception {
        start();
        open();
        // 34 matches Display Settings; below, 66 matches Mo.
        press(R.id.three, R.id.four);
        openResult("Display Settings");
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());
        open();
        press(R.id.six, R.id.six);
        openResult("Mo Smith");
        Intent contact = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // The view intent carries the contact id 7, not the raw id 107.
        assertEquals(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("7").build(), contact.getData());
    }

    @Test
    public void backButtonAndBackKeyClearTheQueryAndReturnToTheHandle() throws Exception {
        start();
        open();
        press(R.id.six);
        // The on-screen back button and the hardware back key are checked the same way.
        search.findViewById(R.id.back_button).performClick();
        Device.idle();
        assertTrue(Device.shownView() instanceof HomeLauncherView);
        assertEquals("", title());
        open();
        press(R.id.six);
        // Only the key-up half of the back key is sent.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Device.idle();
        assertTrue(Device.shownView() instanceof HomeLauncherView);
        assertEquals("", title());
    }

    @Test
    public void pauseHidesTheLauncherForThirtySeconds() throws Exception {
        start();
        open();
        search.findViewById(R.id.pause).performClick();
        assertEquals("Launcher has been paused for 30 seconds", ShadowToast.getTextOfLatestToast());
        // After a second the overlay is gone with nothing in its place; thirty more seconds bring
        // the handle back.
        Device.idleFor(1);
        assertTrue(Device.shownViews().isEmpty());
        Device.idleFor(30);
        assertTrue(Device.shownView() instanceof HomeLauncherView);
    }

    @Test
    public void settingsButtonBringsTheSettingsScreenForward() throws Exception {
        start();
        open();
        search.findViewById(R.id.settings).performClick();
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("welletro.simplesln.com.welletro.SettingsActivity", started.getComponent().getClassName());
        // REORDER_TO_FRONT brings a running settings activity forward instead of starting another.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(Device.shownView() instanceof HomeLauncherView);
    }

    @Test
    public void adBannerShowsUnpaidAndOpeningItReturnsToTheHandle() throws Exception {
        start();
        open();
        View ad = search.findViewById(R.id.adView);
        // With nothing purchased, the banner is visible.
        assertEquals(View.VISIBLE, ad.getVisibility());
        search.findViewById(R.id.back_button).performClick();
        // The banner is paused with the overlay: its clicks report nothing.
        press(R.id.six);
        ad.performClick();
        // The click on the paused banner changed nothing: the query stays 6 and the overlay was
        // not swapped.
        assertEquals("6", title());
        open();
        // On the open overlay, a banner click returns to the handle and clears the query.
        ad.performClick();
        Device.idle();
        assertTrue(Device.shownView() instanceof HomeLauncherView);
        assertEquals("", title());
        // Destroying the service empties the banner. service is nulled so that tearDown does not
        // destroy it twice.
        service.onDestroy();
        service = null;
        assertEquals(0, ((android.view.ViewGroup) ad).getChildCount());
    }
}
