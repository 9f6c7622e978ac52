/*
 * Stores downloads as rows of contents_table and reads site history from history_table in a SQLite
 * database. saveDownload writes a DownloadEntry, finds or creates its row, fills in its id and, on
 * success, posts a DownloadsChangedEvent on the default EventBus. The find methods run a query,
 * turn the rows into entries through readDownloads and return the first one or null.
 * toContentValues and readDownloads map between entry fields and columns in the two directions.
 */
package com.drarilia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarilia.download.DownloadEntry;
import com.drarilia.event.DownloadsChangedEvent;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDatabase extends TableOpenHelper
{
    /**
     * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade with the old number.
     */
    public static String DB_NAME = "t9_short_db";
    private static int DB_VERSION = 2;

    public DownloadDatabase(Context context)
    {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        super.onUpgrade(db, oldVersion, newVersion);

        // perform database upgrades here
        if (oldVersion < 2)
        {
            // CREATE TABLE IF NOT EXISTS adds only the tables that are missing and leaves existing
            // tables and their rows untouched.
            createTables(db);
        }
    }

    @Override
    protected final List<Table> getTables()
    {
        // createTables creates the tables in the order of this list.
        List<Table> tables = new ArrayList<>();
        tables.add(new ContentsTable());
        tables.add(new HistoryTable());
        return tables;
    }

    /**
     * An entry with a non-negative id updates the row with that id. An entry without an id adopts
     * the id of a row with the same file_url, without writing its fields there. Only when no such
     * row exists is a new row inserted. If insert fails it returns -1, the id stays negative and
     * the method returns false.
     */
    public final boolean saveDownload(DownloadEntry download)
    {
        if (download.id >= 0)
        {
            getWritableDatabase().update("contents_table", toContentValues(download), Table.ID_COLUMN + "=" + download.id, null);
        } else
        {
            download.id = findIdByUrl(download.fileUrl);
            if (download.id == -1)
            {
                // download not found, insert new
                download.id = getWritableDatabase().insert("contents_table", null, toContentValues(download));
            }
        }

        // Success depends only on the id, not on how many rows update changed. The event is posted
        // only when something subscribes to DownloadsChangedEvent.
        if (download.id >= 0)
        {
            // notify status change
            org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
            if (bus.hasSubscriberForEvent(DownloadsChangedEvent.class))
            {
                bus.post(new DownloadsChangedEvent());
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the row of this download.
     */
    public final void deleteDownload(DownloadEntry download)
    {
        // Matches by id alone, so an unsaved entry with id -1 matches no generated row.
        getWritableDatabase().delete("contents_table", Table.ID_COLUMN + "=?", new String[] { String.valueOf(download.id) });
    }

    /**
     * Sets the title of the row with this id.
     */
    public final void updateDownloadName(long id, String title)
    {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        getWritableDatabase().update("contents_table", cv, Table.ID_COLUMN + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Returns every history_site that contains filter, using LIKE '%filter%'. In SQLite, LIKE
     * ignores ASCII case, and % or _ inside filter act as wildcards. Errors are printed, and the
     * rows read up to that point are returned.
     */
    public final List<String> searchHistory(String filter)
    {
        List<String> history = new ArrayList<String>();

        String sql = "select history_site from history_table where history_site like ?";

        try {


            // The filter is bound as an argument, so quotes inside it need no escaping.
            Cursor c = getReadableDatabase().rawQuery(sql, new String[] { "%" + filter + "%" });
            if (c != null && c.moveToFirst()) {
                do {
                    history.add(c.getString(c.getColumnIndex("history_site")));
                    String h = history.get(history.size() - 1);
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return history;
    }

    public final DownloadEntry findDownloadById(long id)
    {
        List<DownloadEntry> downloads = new ArrayList<DownloadEntry>();

        // The numeric id is joined straight into the SQL text; the DESC order matters only if
        // several rows match.
        String downloadsQuery = "select * from " + "contents_table" + " where " + Table.ID_COLUMN + "=" + id + " ORDER BY " + Table.ID_COLUMN + " DESC";
        Cursor c = getReadableDatabase().rawQuery(downloadsQuery, null);
        DownloadEntry download = null;

        if (c != null)
        {
            try
            {
                // The finally block closes the cursor even if reading a column throws.
                downloads = readDownloads(c);

                if (downloads.size() > 0)
                {
                    download = downloads.get(0);
                }
            } finally
            {
                c.close();
            }
        }
        return download;
    }

    /**
     * When several rows share the URL, returns the one with the highest id; returns null when none
     * match.
     */
    public final DownloadEntry findDownloadByUrl(String fileUrl)
    {

        List<DownloadEntry> downloads = new ArrayList<DownloadEntry>();

        String downloadsQuery = "select * from " + "contents_table" + " where file_url=? ORDER BY " + Table.ID_COLUMN + " DESC";
        Cursor c = getReadableDatabase().rawQuery(downloadsQuery, new String[] { String.valueOf(fileUrl) });
        DownloadEntry download = null;

        if (c != null)
        {
            try
            {
                downloads = readDownloads(c);

                if (downloads.size() > 0)
                {
                    download = downloads.get(0);
                }
            } finally
            {
                c.close();
            }
        }
        return download;
    }

    /**
     * Maps each row to a new DownloadEntry. Columns are looked up by name, so the column order of
     * select * does not matter. error is not read back and keeps the constructor's empty string,
     * and urls stays empty.
     */
    private static List<DownloadEntry> readDownloads(Cursor cursor)
    {
        List<DownloadEntry> downloads = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                DownloadEntry en = new DownloadEntry();
                en.id = cursor.getLong(cursor.getColumnIndex(Table.ID_COLUMN));
                en.title = cursor.getString(cursor.getColumnIndex("title"));

                en.progress = cursor.getInt(cursor.getColumnIndex("progress"));
                en.totalSize = cursor.getInt(cursor.getColumnIndex("total_size"));
                en.downloadedSize = cursor.getInt(cursor.getColumnIndex("downloaded_size"));
                en.speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                en.fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
                en.state = cursor.getInt(cursor.getColumnIndex("state"));
                en.directory = cursor.getString(cursor.getColumnIndex("destination_directory"));

                en.quality = cursor.getInt(cursor.getColumnIndex("quality"));

                downloads.add(en);
            } while (cursor.moveToNext());
        }
        return downloads;
    }

    /**
     * Returns the _id of a row with this file_url, or -1 when there is none. With several matches,
     * the first row SQLite returns wins. A null URL is sent as the text "null".
     */
    private long findIdByUrl(String fileUrl)
    {
        long id = -1;
        String query = "select _id from contents_table where file_url=?";
        Cursor c = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(fileUrl) });
        if (c != null && c.moveToFirst())
        {
            try
            {
                id = c.getLong(c.getColumnIndex(Table.ID_COLUMN));
            } finally
            {
                c.close();
            }
        } else if (c != null)
        {
            c.close();
        }
        return id;
    }

    /**
     * Leaves out _id, so insert lets SQLite assign it and update never changes it.
     */
    private static ContentValues toContentValues(DownloadEntry download)
    {
        ContentValues cv = new ContentValues();
        cv.put("title", download.title);
        cv.put("progress", download.progress);
        cv.put("total_size", download.totalSize);
        cv.put("downloaded_size", download.downloadedSize);
        cv.put("speed", download.speed);
        cv.put("file_url", download.fileUrl);
        cv.put("destination_directory", download.directory);
        cv.put("state", download.state);
        cv.put("error", download.error);
        cv.put("quality", download.quality);
        return cv;
    }
}
