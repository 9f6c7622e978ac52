/*
 * Declares history_table, keyed by the text history_site so that each site appears once, with an
 * extra _id integer.
 */
package com.drarilia.db;

public final class HistoryTable extends Table
{
    public HistoryTable()
    {
        super("history_table");
    }

    @Override
    protected final void defineColumns()
    {
        addColumn(Table.ID_COLUMN, ColumnType.LONG);
        addPrimaryKeyColumn("history_site", ColumnType.STRING);
    }
}
