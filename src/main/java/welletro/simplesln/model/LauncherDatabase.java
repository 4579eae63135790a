/*
 * Stores the launcher's saved items, their search keys and their usage history in one SQLite
 * database. insertContent adds a contents row and returns its id. addSearchKey links keys to that
 * id, and searchItems returns the contents rows linked to an exact key. touchHistory records when
 * an item was used, and getHistory lists used items newest first. All readers turn rows into
 * ContentItems through readItems, and deleteItem removes an item's rows from all three tables.
 */
package welletro.simplesln.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LauncherDatabase extends DatabaseHelperBase {

    private static String dbName = "t9_short_db";
    /**
     * With an empty onUpgrade in the base class, a version bump leaves existing tables unchanged.
     */
    private static int dbVersion = 1;

    private PackageManager packageManager;

    public LauncherDatabase(Context context) {
        super(context, dbName, dbVersion);
        packageManager = context.getPackageManager();
    }

    @Override
    protected List<Table> getTables() {
        // DatabaseHelperBase.onCreate creates these three tables in this order.
        List<Table> tables = new ArrayList<Table>();
        tables.add(new ContentsTable());
        tables.add(new SearchTable());
        tables.add(new HistoryTable());
        return tables;
    }

    // Updates the item's history timestamp, or adds a history row if there is none yet.
    public void touchHistory(ContentItem content) {
        // content.id must be the item's contents-table id, which is the same key getHistory joins
        // on.
        String query = "select " + HistoryTable.idColumn + " from content_history_table where content_id=" + content.id;
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);

        if (cursor != null) {
            // An existing entry gets a new timestamp on every row with this content_id. Otherwise
            // one new row is inserted, so repeated use keeps a single row per item.
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                long currentTimestamp = System.currentTimeMillis();
                values.put("content_timestamp", currentTimestamp);
                this.getWritableDatabase().update("content_history_table", values, "content_id=" + content.id, null);
                Log.e("updated", " Timestamp " + currentTimestamp);
            } else {
                ContentValues values = new ContentValues();
                values.put("content_id", content.id);
                values.put("content_timestamp", System.currentTimeMillis());
                this.getWritableDatabase().insert("content_history_table", null, values);
            }
            cursor.close();
        }
    }

    public List<ContentItem> getHistory() throws PackageManager.NameNotFoundException {
        List<ContentItem> histories = new ArrayList<ContentItem>();
        // Only items with a history row are returned. The latest content_timestamp comes first,
        // and each item appears once per history row it has.
        String query = "select " + ContentsTable.tableName + ".* from " + ContentsTable.tableName + "  join  content_history_table on "
                + ContentsTable.tableName + "." + ContentsTable.idColumn + "=content_history_table.content_id order by content_timestamp desc";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        if (cursor != null) {
            histories = readItems(cursor);
            cursor.close();
        }
        return histories;
    }

    /**
     * Each call inserts a new row even when the same key and item are already linked, so keys are
     * not deduplicated here.
     */
    public void addSearchKey(String key, ContentItem item) {
        ContentValues values = new ContentValues();
        values.put("search_key", key);
        values.put("search_content_id", item.id);
        this.getWritableDatabase().insert("search_table", null, values);
    }

    public List<ContentItem> searchItems(String key) throws PackageManager.NameNotFoundException {
        List<ContentItem> items = new ArrayList<ContentItem>();
        // An empty or null key returns an empty list without querying.
        if (!TextUtils.isEmpty(key)) {
            String query = "select * from " + ContentsTable.tableName + " where " + ContentsTable.idColumn + " in" +
                    " (select search_content_id from search_table where search_key = ?) order by " + ContentsTable.typeColumn + " , " + ContentsTable.nameColumn;
            Cursor cursor = this.getWritableDatabase().rawQuery(query, new String[]{key});
            if (cursor != null) {
                items = readItems(cursor);
                cursor.close();
            }
        }
        return items;
    }


    /**
     * The returned value is the new row's _id from SQLiteDatabase.insert, or -1 on failure. It is
     * not written back to item.id, so callers must store it themselves.
     */
    public long insertContent(ContentItem item) {
        ContentValues values = new ContentValues();
        values.put(ContentsTable.typeColumn, item.type);
        if (item.app != null) {
            values.put(ContentsTable.pkgNameColumn, item.app.packageName);
            // A settings shortcut stores its action here. readItems restores it through
            // setSettingsAction, which also rebuilds the display name.
            values.put(ContentsTable.actionMenuColumn, item.app.getSettingsAction());
            values.put(ContentsTable.nameColumn, item.app.label);
        } else if (item.contact != null) {
            values.put(ContentsTable.nameColumn, item.contact.name);
            values.put(ContentsTable.contactIdColumn, item.contact.id);
        }
        return this.getWritableDatabase().insert(ContentsTable.tableName, null, values);
    }


    private List<ContentItem> readItems(Cursor cursor) {
        List<ContentItem> items = new ArrayList<ContentItem>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentItem item = new ContentItem();
                item.id = cursor.getLong(cursor.getColumnIndex(ContentsTable.idColumn));
                item.type = cursor.getInt(cursor.getColumnIndex(ContentsTable.typeColumn));
                if (item.type == ContentItem.ITEM_APP_TYPE) {
                    try {
                        // App rows ignore the stored name and take a fresh label from the
                        // PackageManager. If the package is gone, the exception is caught and the
                        // item is still added with app left null.
                        item.app = new AppInfo(context, packageManager.getApplicationInfo(cursor.getString(cursor.getColumnIndex(ContentsTable.pkgNameColumn)), 0));
                        item.app.setSettingsAction(cursor.getString(cursor.getColumnIndex(ContentsTable.actionMenuColumn)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.type == ContentItem.ITEM_CONTACT_TYPE) {
                    // Contact rows rebuild their info entirely from the stored columns.
                    item.contact = new ContactInfo();
                    item.contact.id = cursor.getLong(cursor.getColumnIndex(ContentsTable.contactIdColumn));
                    item.contact.name = cursor.getString(cursor.getColumnIndex(ContentsTable.nameColumn));
                }
                items.add(item);
            } while (cursor.moveToNext());
        }
        return items;
    }

    public List<ContentItem> getAllItems() {
        List<ContentItem> items = new ArrayList<ContentItem>();
        // Rows come back in whatever order SQLite returns, with no sort applied.
        Cursor cursor = this.getReadableDatabase().rawQuery("select * from " + ContentsTable.tableName, null);
        if (cursor != null) {
            items = readItems(cursor);
            cursor.close();
        }
        return items;
    }

    public void deleteItem(ContentItem item) {
        // Removing the contents row first and then its search and history rows leaves no key or
        // history entry pointing at the deleted id.
        String deleteContentQuery = "delete from " + ContentsTable.tableName + " where " + ContentsTable.idColumn + "=" + item.id;
        this.getWritableDatabase().execSQL(deleteContentQuery);
        String deleteSearchQuery = "delete from search_table where search_content_id=" + item.id;
        this.getWritableDatabase().execSQL(deleteSearchQuery);
        String deleteHistoryQuery = "delete from content_history_table where content_id=" + item.id;
        this.getWritableDatabase().execSQL(deleteHistoryQuery);
    }
}
