/*
 * Declares contents_table, which holds one row per download with the columns that DownloadDatabase
 * writes for each entry.
 */
package com.drarilia.db;

public final class ContentsTable extends Table
{
    ContentsTable()
    {
        super("contents_table");
    }

    @Override
    protected final void defineColumns()
    {
        // A LONG primary key becomes "integer primary key", so SQLite assigns the id that insert
        // returns.
        addPrimaryKeyColumn(Table.ID_COLUMN, ColumnType.LONG);
        addColumn("title", ColumnType.STRING);
        addColumn("progress", ColumnType.INT);
        addColumn("total_size", ColumnType.INT);
        addColumn("downloaded_size", ColumnType.INT);
        addColumn("speed", ColumnType.DOUBLE);
        addColumn("file_url", ColumnType.STRING);
        addColumn("destination_directory", ColumnType.STRING);
        addColumn("state", ColumnType.INT);
        addColumn("error", ColumnType.STRING);
        addColumn("quality", ColumnType.INT);
    }

}
