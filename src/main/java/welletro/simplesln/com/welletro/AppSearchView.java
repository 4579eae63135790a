/*
 * Full-screen overlay that searches apps, settings screens and contacts with a phone-style keypad.
 * On creation and on each refresh, one background thread runs ItemLoader. ItemLoader compares the
 * items stored in the LauncherDatabase with the apps, settings entries and contacts found now,
 * then inserts and keypad-indexes the new ones. Each pad key changes query, and updateQuery starts
 * a SearchTask that fills the grid with database matches, or with history when the query is empty.
 * A click launches the item, records it in history and hands control back to the home handle
 * through the ServiceListener.
 */
package welletro.simplesln.com.welletro;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import welletro.simplesln.adapter.ResultListAdapter;
import welletro.simplesln.callbacks.ServiceListener;
import welletro.simplesln.model.AppInfo;
import welletro.simplesln.model.ContactInfo;
import welletro.simplesln.model.ContentItem;
import welletro.simplesln.model.LauncherDatabase;
import welletro.simplesln.prefs.AppPreferences;
import welletro.simplesln.com.welletro2.R;
import welletro.simplesln.widgets.SearchPad;

public class AppSearchView extends BaseLauncherView implements AdapterView.OnItemClickListener,
        SearchPad.OnPadKeyPressedListener {

    /**
     * Maps each lowercase letter and digit to its phone keypad digit, e.g. 'm' to '6', and '#' to
     * itself. Characters with no entry, such as space, '.' or accented letters, have no key and
     * end a keypad run in indexItem.
     */
    public static HashMap<Character, Character> keypadMap = new HashMap<>();

    static {
        keypadMap.put('1', '1');
        keypadMap.put('0', '0');

        keypadMap.put('a', '2');
        keypadMap.put('b', '2');
        keypadMap.put('c', '2');
        keypadMap.put('2', '2');

        keypadMap.put('d', '3');
        keypadMap.put('e', '3');
        keypadMap.put('f', '3');
        keypadMap.put('3', '3');

        keypadMap.put('g', '4');
        keypadMap.put('h', '4');
        keypadMap.put('i', '4');
        keypadMap.put('4', '4');

        keypadMap.put('j', '5');
        keypadMap.put('k', '5');
        keypadMap.put('l', '5');
        keypadMap.put('5', '5');

        keypadMap.put('m', '6');
        keypadMap.put('n', '6');
        keypadMap.put('o', '6');
        keypadMap.put('6', '6');

        keypadMap.put('p', '7');
        keypadMap.put('q', '7');
        keypadMap.put('r', '7');
        keypadMap.put('s', '7');
        keypadMap.put('7', '7');

        keypadMap.put('t', '8');
        keypadMap.put('u', '8');
        keypadMap.put('v', '8');
        keypadMap.put('8', '8');

        keypadMap.put('w', '9');
        keypadMap.put('x', '9');
        keypadMap.put('y', '9');
        keypadMap.put('z', '9');
        keypadMap.put('9', '9');

        keypadMap.put('#', '#');
    }

    private final SearchPad searchPad;
    private final GridView gridView;
    private final TextView titleView;
    private ResultListAdapter appAdapter;
    /**
     * Text shown in the title and searched for. Pad keys are appended to it, and it is reset to
     * empty whenever the view goes back to the home handle.
     */
    private String query = "";
    private final PackageManager packageManager;
    private final LauncherDatabase itemSource;
    private Handler handler;
    /**
     * executor has a single daemon thread, so item loads run one at a time and never keep the
     * process alive. searchFuture is the latest load, which refresh cancels before it submits a
     * new one.
     */
    private ExecutorService executor;
    private Future<?> searchFuture;
    /**
     * The latest search; updateQuery cancels it before starting the next one.
     */
    private SearchTask searchTask = null;
    /**
     * Settings screens offered as search results. getSettingsSubMenus keeps only the actions that
     * resolve to an activity whose package has a launch intent.
     */
    private static final String[] settingsActions = new String[]{
            Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_ADD_ACCOUNT,
            Settings.ACTION_AIRPLANE_MODE_SETTINGS,
            Settings.ACTION_APN_SETTINGS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_APPLICATION_SETTINGS,
            Settings.ACTION_BATTERY_SAVER_SETTINGS,
            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
            Settings.ACTION_BLUETOOTH_SETTINGS,
            Settings.ACTION_CAST_SETTINGS,
            Settings.ACTION_DATA_ROAMING_SETTINGS,
            Settings.ACTION_DATE_SETTINGS,
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            Settings.ACTION_DISPLAY_SETTINGS,
            Settings.ACTION_INPUT_METHOD_SETTINGS,
            Settings.ACTION_DEVICE_INFO_SETTINGS,
            Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_PRIVACY_SETTINGS
    };
    private AdView adView;
    /**
     * Set once an ad has loaded; together with the purchase flag it decides the ad's visibility in
     * updateAdVisibility.
     */
    private boolean adLoaded;
    private AdRequest adRequest;

    public AppSearchView(final Context context, final ServiceListener listener, LauncherDatabase source) {
        super(context, listener);
        this.itemSource = source;
        LayoutInflater.from(context).inflate(R.layout.fragment_search, this);
        subView = findViewById(R.id.subview);
        // Below Lollipop the window gets no translucent-status flag (see getWindowParams), and the
        // sub view's padding is cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            subView.setPadding(0, 0, 0, 0);
        }
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own launch activity, brought to the front if it is already
                // running, then shrinks the overlay back to the home handle. packageManager is
                // read only at click time, so its assignment later in the constructor is in time.
                Intent intent = packageManager
                        .getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    // We found the activity now start the activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                    if (listener != null) {
                        listener.showHomeLauncher();
                    }
                }
            }
        });
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });
        // Created on the thread running this constructor, so the runnables posted by the pause
        // button run on that thread's looper.
        handler = new Handler();
        gridView = findViewById(R.id.grid_view);
        appAdapter = new ResultListAdapter(context, R.layout.item_app);
        gridView.setAdapter(appAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setEmptyView(findViewById(R.id.empty_view));
        searchPad = findViewById(R.id.search_pad);
        searchPad.setOnPadKeyPressedListener(this);
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the query reruns the search, so the grid holds history the next time
                // the overlay opens.
                query = "";
                updateQuery();
                if (listener != null) {
                    listener.showHomeLauncher();
                }
            }
        });
        findViewById(R.id.pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Hides shortly after switching to the home launcher handle, then shows the
                    // handle again after 30 s. The 30 s callback is posted even without a
                    // listener, but it does nothing then.
                    Toast.makeText(context, "Launcher has been paused for 30 seconds", Toast.LENGTH_SHORT).show();
                    listener.showHomeLauncher();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.dismiss();
                        }
                    }, 500);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.showHomeLauncher();
                        }
                    }
                }, 30000);
            }
        });
        titleView = findViewById(R.id.title);
        packageManager = context.getPackageManager();
        // Must stay after titleView, searchPad, the adapter and packageManager are set.
        // updateQuery writes the title, resets the pad and fills the adapter, and the loader reads
        // the package manager.
        refresh();

        // Any failure while setting up the ad is printed and the view runs without ads. Every
        // later ad call checks adView for null.
        try {
            adView = findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                    updateAdVisibility();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Opening an ad also sends the overlay back to the home handle and clears the
                    // search.
                    if (listener != null) {
                        listener.showHomeLauncher();
                        query = "";
                        updateQuery();
                    }
                }
            });
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First reruns the current search against the data already stored, then cancels any unfinished
     * load and queues a fresh ItemLoader. The loader does not refresh the grid itself; its items
     * show up in the next search.
     */
    public void refresh() {
        updateQuery();
        if (searchFuture != null && !searchFuture.isDone()) {
            searchFuture.cancel(true);
        }
        searchFuture = executor.submit(new ItemLoader());
    }

    private void recordItem(ContentItem item) {
        itemSource.touchHistory(item);
    }

    private class ItemLoader implements Runnable {
        /**
         * True only for a non-empty string made solely of ASCII letters, digits, '.' and spaces.
         * For example, "Maps" passes and "Café" fails; indexItem uses this to decide on the '#'
         * key.
         */
        private boolean isValidQuery(String query) {
            return !TextUtils.isEmpty(query) && query.matches("^[A-Za-z0-9. ]+$");
        }

        /**
         * Wraps each contact in an item typed as a contact; null or empty input gives an empty
         * list.
         */
        private List<ContentItem> buildContactItems(List<ContactInfo> contactInfoList) {
            List<ContentItem> contentItemList = new ArrayList<>();
            if (contactInfoList != null && contactInfoList.size() > 0) {
                for (ContactInfo contact: contactInfoList) {
                    ContentItem item = new ContentItem();
                    item.type = ContentItem.ITEM_CONTACT_TYPE;
                    item.contact = contact;
                    contentItemList.add(item);
                }
            }
            return contentItemList;
        }

        /**
         * Wraps each application in an item holding a new AppInfo; null or empty input gives an
         * empty list.
         */
        private List<ContentItem> buildAppItems(List<ApplicationInfo> applicationInfoList) {
            List<ContentItem> contentItemList = new ArrayList<>();
            if (applicationInfoList != null && applicationInfoList.size() > 0) {
                for (ApplicationInfo applicationInfo: applicationInfoList) {
                    ContentItem item = new ContentItem();
                    item.app = new AppInfo(context, applicationInfo);
                    contentItemList.add(item);
                }
            }
            return contentItemList;
        }

        /**
         * Stores a search key for every prefix of every keypad run in the title. For example, "My
         * App" gives "6", "69", then "2", "27", "277". Items of neither type get no keys. Titles
         * with any character outside letters, digits, '.' and space also get the "#" key.
         */
        private void indexItem(ContentItem item) {
            CharSequence title = null;
            StringBuilder indexKeywordBuilder = new StringBuilder();
            if (item.type == ContentItem.ITEM_APP_TYPE) {
                // An app is titled by its display name when that is non-empty, and otherwise by
                // its label.
                title = TextUtils.isEmpty(item.app.getDisplayName()) ? item.app.label : item.app.getDisplayName();
            } else if (item.type == ContentItem.ITEM_CONTACT_TYPE) {
                title = item.contact.name;
            }

            if (title != null && title.length() > 0) {
                for (int i = 0; i < title.length(); i++) {
                    // Lowercasing first lets uppercase letters index like lowercase ones, so 'M'
                    // and 'm' both give '6'.
                    Character ch = Character.toLowerCase(title.charAt(i));
                    if (keypadMap.containsKey(ch)) {
                        indexKeywordBuilder.append(keypadMap.get(ch));
                        itemSource.addSearchKey(indexKeywordBuilder.toString(), item);
                    } else {
                        if (indexKeywordBuilder.length() > 0) {
                            indexKeywordBuilder.delete(0, indexKeywordBuilder.length());
                        }
                    }
                }
                // '.' ends a run but still passes isValidQuery, so "A.B" gets no '#' key. "Café"
                // does get it, and its 'é' also ends a run.
                if (!isValidQuery(title.toString())) {
                    itemSource.addSearchKey("#", item);
                }
            }

        }

        @Override
        public void run() {
            // Gathers the fresh list: installed apps first, then settings entries, then contacts.
            List<ApplicationInfo> appList = getInstalledAppList();
            List<ContentItem> contentItemList = new ArrayList<>();
            contentItemList.addAll(buildAppItems(appList));
            contentItemList.addAll(getSettingsSubMenus());
            List<ContactInfo> contactInfoList = getContactList();
            contentItemList.addAll(buildContactItems(contactInfoList));
            // Each stored item is matched against the fresh list by type, then by display name,
            // package name or contact id. A match removes the fresh item so it is not inserted
            // again; a stored item with no match is deleted. For example, with stored {A, B} and
            // fresh {A, C}, B is deleted and only C is inserted and indexed.
            List<ContentItem> itemList = itemSource.getAllItems();
            // When nothing is found now, the stored items are left untouched and nothing is
            // deleted.
            if (contentItemList.size() > 0) {
                if (itemList.size() > 0) {
                    for (ContentItem ci: itemList) {
                        boolean isExist = false;
                        for (ContentItem indexCI: contentItemList) {
                            if (indexCI.type == ci.type) {
                                // A stored app with a display name matches on that name; one
                                // without a display name matches on its package name.
                                if (ci.app != null) {
                                    if (ci.app.getDisplayName() != null) {
                                        if (ci.app.getDisplayName().equals(indexCI.app.getDisplayName())) {
                                            isExist = true;
                                            // Breaking right after the remove is required:
                                            // advancing the for-each iterator over contentItemList
                                            // after the list has changed can throw
                                            // ConcurrentModificationException.
                                            contentItemList.remove(indexCI);
                                            break;
                                        }
                                    } else {
                                        if (ci.app.packageName.equals(indexCI.app.packageName)) {
                                            isExist = true;
                                            contentItemList.remove(indexCI);
                                            break;
                                        }
                                    }
                                } else if (ci.contact != null) {
                                    if (ci.contact.id == indexCI.contact.id) {
                                        isExist = true;
                                        contentItemList.remove(indexCI);
                                        break;
                                    }
                                }
                            }
                        }
                        if (!isExist) {
                            itemSource.deleteItem(ci);
                        }
                    }
                }

                // Only items not already stored are inserted and indexed, and the id returned by
                // insertContent is kept on each item.
                if (contentItemList.size() > 0) {
                    for (ContentItem cItem: contentItemList) {
                        cItem.id = itemSource.insertContent(cItem);
                        indexItem(cItem);
                    }
                }
            }
            // Marks indexing as done even when nothing changed or nothing was found.
            AppPreferences.getInstance().setIndexingState(true);
        }
    }

    /**
     * A full-screen TYPE_PHONE window without FLAG_NOT_FOCUSABLE, so it can take focus and the
     * back key reaches dispatchKeyEvent. On Lollipop and later it also draws behind a translucent
     * status bar. This method runs from the base constructor before this class's fields are set,
     * which is why it reads none of them.
     */
    @Override
    public WindowManager.LayoutParams getWindowParams() {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        } else {
            flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }

        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        flags,
                        PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;

        return params;
    }

    /**
     * Each action that resolves to an activity becomes one app-typed item carrying that action, so
     * two actions handled by the same package give two items. A package that cannot be found
     * between resolving and lookup is skipped.
     */
    private List<ContentItem> getSettingsSubMenus() {
        List<ContentItem> appList = new ArrayList<>();
        for (String settingsAction: settingsActions) {
            Intent intent = new Intent(settingsAction);
            ComponentName cn = intent.resolveActivity(packageManager);
            if (cn != null) {
                try {
                    ApplicationInfo app = packageManager.getApplicationInfo(cn.getPackageName(), 0);
                    if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                        ContentItem item = new ContentItem();
                        item.app = new AppInfo(context, app);
                        item.type = ContentItem.ITEM_APP_TYPE;
                        item.app.setSettingsAction(settingsAction);
                        appList.add(item);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return appList;
    }

    /**
     * Keeps only the installed applications that have a launch intent, i.e. ones that can be
     * opened from a launcher.
     */
    private List<ApplicationInfo> getInstalledAppList() {
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        List<ApplicationInfo> appList = new ArrayList<>();
        if (packages != null && packages.size() > 0) {
            for (ApplicationInfo packageInfo : packages) {
                if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    appList.add(packageInfo);
                }
            }
        }
        return appList;
    }

    /**
     * Returns an empty list when contacts are disabled or the query yields no cursor.
     * Phone.CONTENT_URI has one row per phone number, so a contact with two numbers gives two
     * entries. Each row's raw contact id is replaced by its aggregate contact id, which
     * onItemClick needs for the Contacts URI; if that lookup fails, the raw id stays.
     */
    private List<ContactInfo> getContactList() {
        List<ContactInfo> contactInfos = new ArrayList<>();
        Cursor cursor = null;
        if (AppPreferences.getInstance().isContactEnabled()) {
            try {
                String[] projection = new String[] {ContactsContract.Contacts.Data.RAW_CONTACT_ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME};
                String[] selectionArgs = null;
                String sortOrder = Phone.DISPLAY_NAME + " ASC";
                cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                        projection, null, selectionArgs, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        contactInfo.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.Data.RAW_CONTACT_ID));
                        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactInfo.id);
                        try {
                            Cursor rawContactCursor = context.getContentResolver().query(rawContactUri, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                                    null, null, null);
                            if (rawContactCursor != null) {
                                if (rawContactCursor.moveToFirst()) {
                                    contactInfo.id = rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                                }
                                rawContactCursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        contactInfos.add(contactInfo);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactInfos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PendingIntent pIntent;
        Intent intent = null;
        ContentItem item = appAdapter.getItem(position);
        if (item.type == ContentItem.ITEM_APP_TYPE) {
            // An app item with no display name opens through its package's launch intent; one with
            // a display name opens through its stored settings action.
            if (TextUtils.isEmpty(item.app.getDisplayName())) {
                try {
                    ApplicationInfo app = packageManager.getApplicationInfo(item.app.packageName, 0);
                    intent = packageManager
                            .getLaunchIntentForPackage(app.packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                intent = new Intent(item.app.getSettingsAction());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The launch is sent through a PendingIntent; if sending throws, startActivity is
                // tried directly with the same intent.
                pIntent = PendingIntent.getActivity(context, 0, intent, 0);
                try {
                    pIntent.send();
                } catch (Exception e) {
                    e.printStackTrace();
                    context.startActivity(intent);
                }
            }
        } else if (item.type == ContentItem.ITEM_CONTACT_TYPE) {
            ContactInfo info = item.contact;
            intent =
                    new Intent(Intent.ACTION_VIEW);
            // The Contacts URI is built from info.id, which getContactList set to the aggregate
            // contact id whenever that lookup succeeded.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(info.id));
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // Every click is recorded in history, and the view then returns to the home launcher handle
        // with the query cleared.
        recordItem(item);
        if (listener != null) {
            listener.showHomeLauncher();
            query = "";
            updateQuery();
        }
    }

    /**
     * Shows the query and resets the pad's press count when the query is empty. The previous
     * SearchTask is cancelled before a new one starts. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so results for an older query never replace newer ones.
     */
    private void updateQuery() {
        titleView.setText(query);
        if (TextUtils.isEmpty(query)) {
            searchPad.resetPressCount();
        }
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = new SearchTask(query);
        searchTask.execute();
    }

    private class SearchTask extends AsyncTask<Void, Void, List<ContentItem>> {
        /**
         * Copy of the query taken at creation, so later typing does not change what this task
         * searches for or passes to the adapter.
         */
        private final String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPostExecute(List<ContentItem> v) {
            showResults(v);
        }

        @Override
        protected List<ContentItem> doInBackground(Void... voids) {
            return search(voids);
        }

        protected List<ContentItem> search(Void... voids) {
            // Stays null when the database throws NameNotFoundException.
            List<ContentItem> itemList = null;
            // Do not query on empty string; just show the history.
            if (!TextUtils.isEmpty(query)) {
                try {
                    itemList = itemSource.searchItems(query);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    itemList = itemSource.getHistory();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return itemList;
        }

        /**
         * Runs on the UI thread from onPostExecute. It replaces the grid's items and gives the
         * adapter this task's query.
         */
        protected void showResults(List<ContentItem> itemList) {
            super.onPostExecute(itemList);
            appAdapter.clear();
            appAdapter.setSearchQuery(query);
            appAdapter.addAll(itemList);
        }
    }

    @Override
    public void onKeyPressed(String key, int pressCount) {
        // Appends the pad's key string, e.g. "69" plus "2" gives "692", and starts a new search;
        // pressCount is not used here.
        query += key;
        updateQuery();
    }

    @Override
    public void onClear() {
        query = "";
        updateQuery();
    }

    @Override
    public void onDelete(int symbolPressCount) {
        // symbolPressCount is used as the new query length: "6927" with 2 keeps "69". A negative
        // count leaves the query unchanged.
        if (symbolPressCount >= 0) {
            query = query.substring(0, symbolPressCount);
            updateQuery();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only the key-up of Back is consumed here; its key-down and every other key go to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            query = "";
            updateQuery();
            if (listener != null) {
                listener.showHomeLauncher();
            }
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    public void updateAdVisibility() {
        if (adView != null) {
            // Visible only when an ad has loaded and no purchase is recorded; otherwise GONE, so
            // it takes no layout space.
            adView.setVisibility(!AppPreferences.getInstance().isPurchased() && adLoaded ? View.VISIBLE: View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
            // WebView.pauseTimers acts on all WebViews in the process, so a new instance is enough
            // to pause the ad's timers. onResume resumes them the same way.
            WebView webView = new WebView(context);
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
            WebView webView = new WebView(context);
            webView.resumeTimers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a running load finish but accepts no new tasks, so refresh must not be
        // called after onDestroy, because submit would then throw RejectedExecutionException.
        executor.shutdown();
        if (adView != null) {
            adView.destroy();
        }
    }
}
