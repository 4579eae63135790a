/*
 * Defines the search-key table, where each row links one key string to one contents row through
 * search_content_id.
 */
package welletro.simplesln.model;

public class SearchTable extends Table {

    public SearchTable() {
        super("search_table");
    }

    @Override
    protected void defineColumns() {
        addColumn(idColumn, ColumnType.LONG, true);
        addColumn("search_key", ColumnType.STRING);
        addColumn("search_content_id", ColumnType.LONG);
    }
}
