/*
 * Base for SQLite helpers that build their schema from Table objects. When the database is first
 * created, onCreate asks the subclass for its tables. Each table is then turned into a CREATE
 * TABLE IF NOT EXISTS statement from its column map and run.
 */
package welletro.simplesln.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DatabaseHelperBase extends SQLiteOpenHelper {

    protected Context context;

    public DatabaseHelperBase(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }

    /**
     * Called once, from onCreate. A null or empty list creates no tables.
     */
    protected abstract List<Table> getTables();


    private void createTables(SQLiteDatabase db) {
        List<Table> tables = getTables();
        if (tables != null && tables.size() > 0) {
            for (Table table : tables) {
                String sqlCreateTab = buildCreateTableSql(table.getTableName(), table.getColumns());
                db.execSQL(sqlCreateTab);
            }
        }
    }


    private String buildCreateTableSql(String tableName,
                                       Hashtable<String, String> columns) {
        String primaryKeys = "";
        String str = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
        // The column order in the SQL follows Hashtable iteration and not the order of the
        // addColumn calls.
        for (Iterator<Map.Entry<String, String>> iter = columns
                .entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            String columnName = entry.getKey();
            String columnValue = entry.getValue();

            // if is primary key
            if (columnName.equals(Table.primaryKeyClause)) {
                primaryKeys = columnValue;
            } else {
                str += " " + columnName + " " + columnValue;
                // Adds a comma between columns. After the last column it appends the collected
                // primary-key list, if any, and the closing parenthesis. Example: "CREATE TABLE IF
                // NOT EXISTS search_table ( _id integer primary key, search_key text,
                // search_content_id integer )", with columns in hash order.
                str += iter.hasNext() ? "," : ((!primaryKeys.isEmpty() ? (", primary key (" + primaryKeys + ")") : "") + " )");
            }
        }

        return str;
    }

}
