/*
 * Base SQLiteOpenHelper that builds its schema from the Table list a subclass returns from
 * getTables. onCreate creates every table. onUpgrade does nothing here, so a subclass calls
 * createTables itself when the version rises.
 */
package com.drarilia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TableOpenHelper extends SQLiteOpenHelper
{
    protected Context context;

    public TableOpenHelper(Context context, String dbName, int version)
    {
        super(context, dbName, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // override to do something
    }

    /**
     * Builds and runs one CREATE TABLE IF NOT EXISTS statement per table from its column map. For
     * history_table, in map order, this gives "CREATE TABLE IF NOT EXISTS history_table ( _id
     * integer, history_site text primary key )". An empty list runs nothing.
     */
    protected final void createTables(SQLiteDatabase db)
    {
        List<Table> tables = getTables();
        if (tables.size() > 0)
        {
            for (Table table : tables)
            {
                String tableName = table.tableName;
                Hashtable<String, String> columns = table.columns;

                String command = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
                String primary = "";
                for (Iterator<Map.Entry<String, String>> it = columns.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry<String, String> pair = it.next();
                    String key = pair.getKey();
                    String value = pair.getValue();

                    // Only a column named "primary key" takes this branch. addPrimaryKeyColumn
                    // puts the key in the type text instead, so for the shown tables primary stays
                    // empty and no table-level key clause is added.
                    if (key.equals(Table.PRIMARY_KEY))
                    {
                        // primary key
                        primary = value;
                    } else
                    {
                        // normal key
                        command = command + " " + key + " " + value;
                        // The closing parenthesis is appended only while handling the last map
                        // entry.
                        if (it.hasNext())
                        {
                            command = command + ",";
                        } else
                        {
                            if (!primary.isEmpty())
                            {
                                command = command + ", primary key (" + primary + ")";
                            }
                            command += " )";
                        }
                    }
                }
                db.execSQL(command);
            }
        }
    }

    protected abstract List<Table> getTables();
}
