/*
 * Defines the history table, one row per used item, where content_id points at a contents row and
 * content_timestamp holds the last use in epoch milliseconds.
 */
package welletro.simplesln.model;

public class HistoryTable extends Table {

    public HistoryTable() {
        super("content_history_table");
    }

    @Override
    protected void defineColumns() {
        addColumn(idColumn, ColumnType.LONG, true);
        addColumn("content_id", ColumnType.LONG);
        addColumn("content_timestamp", ColumnType.LONG);
    }
}
