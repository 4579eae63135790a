/*
 * Base schema description for one SQLite table: a name plus a map from column name to SQL type
 * text. Each subclass fills the map in defineColumns, which this constructor calls.
 * DatabaseHelperBase reads the name and map to build the CREATE TABLE statement.
 */
package welletro.simplesln.model;

import java.util.Hashtable;

public abstract class Table {
    /**
     * Maps a column name to its type text, for example "_id" to "integer primary key".
     */
    private Hashtable<String, String> columns;
    private String tableName;

    public static String idColumn = "_id";
    /**
     * Used both as the suffix for primary-key columns and as the special column name that
     * DatabaseHelperBase treats as a table-level key list.
     */
    public static String primaryKeyClause = "primary key";
    public static String integerType = "integer";
    public static String textType = "text";

    public Table(String tableName) {
        this.tableName = tableName;
        columns = new Hashtable<String, String>();
        // defineColumns runs before any subclass constructor body, so whatever it reads must
        // already be set, like the static names the shown tables use.
        defineColumns();
    }

    protected abstract void defineColumns();

    protected void addColumn(String columnName, ColumnType columnType) {
        columns.put(columnName, columnType.toString());
    }

    protected void addColumn(String columnName, ColumnType columnType, boolean isPrimaryKey) {
        if (isPrimaryKey) {
            // Marks the key inline. For example, LONG on _id gives "integer primary key".
            columns.put(columnName, columnType.toString() + " " + primaryKeyClause);
        } else {
            addColumn(columnName, columnType);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Hashtable<String, String> getColumns() {
        return columns;
    }

    protected enum ColumnType {
        /**
         * INT and LONG both map to SQLite integer, and the name of each constant is never written
         * to SQL, only its type text.
         */
        INT("integer"), LONG("integer"), DOUBLE("real"), STRING("text"), CUSTOM("blob");

        private final String sqlType;

        ColumnType(String type) {
            this.sqlType = type;
        }

        @Override
        public String toString() {
            return this.sqlType;
        }

    }
}
