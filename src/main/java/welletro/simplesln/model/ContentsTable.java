/*
 * Defines the table of saved items: one row per app, settings shortcut or contact. The name column
 * holds either the app label or the contact name.
 */
package welletro.simplesln.model;

public class ContentsTable extends Table {

    /**
     * Both LauncherDatabase queries and this schema read these static names, so renaming one
     * changes both.
     */
    public static String tableName = "contents_table";
    public static String nameColumn = "content_name";
    public static String contactIdColumn = "content_id";
    public static String pkgNameColumn = "content_pkg_name";
    public static String actionMenuColumn = "content_action_menu";
    public static String typeColumn = "content_type";

    public ContentsTable() {
        super(tableName);
    }

    @Override
    protected void defineColumns() {
        // Other tables refer to this _id: the search table's search_content_id and the history
        // table's content_id.
        addColumn(idColumn, ColumnType.INT, true);
        addColumn(nameColumn, ColumnType.STRING);
        addColumn(typeColumn, ColumnType.INT);
        addColumn(contactIdColumn, ColumnType.LONG);
        addColumn(pkgNameColumn, ColumnType.STRING);
        addColumn(actionMenuColumn, ColumnType.STRING);
    }
}
