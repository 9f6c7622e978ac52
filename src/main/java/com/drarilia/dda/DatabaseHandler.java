/*
 * Stores one row per download in the DOWNLOADS table of an SQLite database and turns rows back
 * into DownloadStatus objects. Every lookup, update and delete matches rows on the URL column
 * rather than the ID. addDownloadFile creates the row, and updateDownloadFile,
 * updateDownloadStatus and setDwnCompletedtime later change its columns. getDownloadsAll and
 * getSingleDownload read it back by column position, so both reads depend on the column order in
 * onCreate.
 */
package com.drarilia.dda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper{

    private static final String DB_NAME = "DWN_DATA";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file to decide
     * whether onUpgrade runs.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_DOWNLOADS = "DOWNLOADS";
    private static final String DWN_URL = "URL";
    private static final String DWN_FILENAME = "FILENAME";
    private static final String DWN_STATUS = "STATUS";
    private static final String DWN_PATH = "PATH";
    private static final String DWN_SIZE = "SIZE";
    private static final String DWN_PARTS = "PARTS";
    /**
     * Holds 1 when the server supports ranged requests; the reads treat only 1 as true.
     */
    private static final String DWN_HASRANGE = "RANGE";
    private static final String DWN_ADDEDTIME = "ADDTIME";
    private static final String DWN_COMPLETEDTIME = "COMPLTIME";
    private static final String DWN_MD5 = "MD5";
    private static final String DWN_SHA1 = "SHA1";
    private static final String DWN_SHA256 = "SHA256";
    private static final String DWN_ERRINFO = "ERRINFO";

    private Context ctx;

    public DatabaseHandler(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column positions are ID 0, URL 1, FILENAME 2, STATUS 3, PATH 4, SIZE 5, PARTS 6, RANGE
        // 7, ADDTIME 8, COMPLTIME 9, then the three hashes, with ERRINFO at 13. ID INTEGER PRIMARY
        // KEY aliases the rowid and is filled in when omitted. SQLite does not enforce the VARCHAR
        // lengths, and both BIGINT and BIG INT get integer affinity because the names contain INT.
        String makeDatabase = "CREATE TABLE " + TABLE_DOWNLOADS +" ( ID INTEGER PRIMARY KEY, "
                + DWN_URL + " VARCHAR(80) NOT NULL, "
                + DWN_FILENAME + " VARCHAR(50) NOT NULL, "
                + DWN_STATUS + " INTEGER NOT NULL, "
                + DWN_PATH + " VARCHAR(50) NOT NULL, "
                + DWN_SIZE + " BIGINT NOT NULL, "
                + DWN_PARTS + " INTEGER NOT NULL, "
                + DWN_HASRANGE + " INTEGER NOT NULL, "
                + DWN_ADDEDTIME + " BIG INT NOT NULL, "
                + DWN_COMPLETEDTIME + " BIG INT, "
                + DWN_MD5 + " VARCHAR(100), "
                + DWN_SHA1 + " VARCHAR(100), "
                + DWN_SHA256 + " VARCHAR(100), "
                + DWN_ERRINFO + " INTEGER DEFAULT 0" +");";
        // Runs only when the database file is first created.
        db.execSQL(makeDatabase);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new row without checking for an existing one, so adding the same URL twice leaves
     * two rows, and later updates and deletes match both. ERRINFO starts at its default 0 and the
     * hash columns stay null. insert reports a failure, such as a null value for a NOT NULL
     * column, by returning -1, and that result is ignored here.
     */
    public void addDownloadFile(String URL, String filename, int status, String path, long dim, int DOWNLOAD_PARTS, boolean hasRange, long added, long completed){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues ctv = new ContentValues();
        ctv.put(DWN_URL, URL);
        ctv.put(DWN_FILENAME, filename);
        ctv.put(DWN_STATUS, status);
        ctv.put(DWN_PATH, path);
        ctv.put(DWN_SIZE, dim);
        ctv.put(DWN_PARTS, DOWNLOAD_PARTS);
        ctv.put(DWN_HASRANGE, hasRange);
        ctv.put(DWN_ADDEDTIME, added);
        ctv.put(DWN_COMPLETEDTIME,completed);
        db.insert(TABLE_DOWNLOADS, null, ctv);
        db.close();
    }

    /*
    Select all the data and return it.
    Status: 0->Downloading 1->Paused 2->Joining 3->Error 4->Completed
    Returns: list of all stored downloads, or null if there are none.
     */
    public List<DownloadStatus> getDownloadsAll(){
        // Stays null, not an empty list, when the table has no rows.
        List<DownloadStatus> lDownloads = null;
        SQLiteDatabase db = getReadableDatabase();
        //Getting cursor with all the stored downloads.
        Cursor crs = db.rawQuery("SELECT DISTINCT *  FROM " + TABLE_DOWNLOADS, null);
        if (crs != null) {
            if (crs.getCount() > 0 ){
                crs.moveToFirst();
                lDownloads = new ArrayList<>();

                for (int count = 0; count < crs.getCount();count++){
                    DownloadStatus dwn;
                    boolean supportRanges;

                    if(crs.getInt(7) == 1){
                        supportRanges = true;
                    }else supportRanges = false;
                    // Rebuilt from columns 1, 2, 3, 6, 7 and 8. Chunk progress is not stored, so
                    // the new object's chunk arrays start at zero and false. ERRINFO is not read,
                    // so its error code stays -1.
                    dwn = new DownloadStatus(crs.getString(1),crs.getString(2), crs.getInt(3), crs.getInt(6), supportRanges, crs.getLong(8));
                    dwn.setDownloadLocation(crs.getString(4));
                    dwn.setTotalSize(crs.getLong(5));
                    dwn.setCompletedTime(crs.getLong(9));
                    Log.d("deCicci", "Got from DB: " + dwn.getURL());
                    lDownloads.add(dwn);
                    crs.moveToNext();
                }
                crs.close();
            } else {
                crs.close();
            }
        } else{
            crs.close();
        }
        return lDownloads;
    }
    /*
    Select a single download from the database.
    Requires: URL
    Returns: a single DownloadStatus object, or null if not found.
     */
    public DownloadStatus getSingleDownload(String URL){
        DownloadStatus dwn = null;
        SQLiteDatabase db = getReadableDatabase();
        //Getting cursor with all the data related to that download.
        Cursor crs = db.rawQuery("SELECT DISTINCT *  FROM " + TABLE_DOWNLOADS + " WHERE URL=?", new String[]{String.valueOf(URL)});
        if( crs != null){
            // If several rows share the URL, only the first one returned is used.
            if(crs.getCount() > 0 ){
                crs.moveToFirst();
                boolean supportRanges;

                if(crs.getInt(7) == 1){
                    supportRanges = true;
                } else supportRanges = false;
                dwn = new DownloadStatus(crs.getString(1),crs.getString(2), crs.getInt(3), crs.getInt(6), supportRanges, crs.getLong(8));
                dwn.setDownloadLocation(crs.getString(4));
                dwn.setTotalSize(crs.getLong(5));
                dwn.setCompletedTime(crs.getLong(9));
                crs.close();
            } else {
                crs.close();
            }
        } else{
            crs.close();
        }

        return dwn;
    }

    /**
     * Deletes every row with this URL.
     */
    public void removeDownload(String URL){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DOWNLOADS, DWN_URL+"=?", new String[]{String.valueOf(URL)});
    }

    /*
    Update data for file in db
    Requires:
    URL, full download object
    Returns: void.
     */
    public void updateDownloadFile(String URL, DownloadStatus dwn){
        // Only the mutable columns are written; URL, FILENAME and ADDTIME keep their stored
        // values. Rows are matched on the URL argument, not on dwn.getURL().
        SQLiteDatabase db = getWritableDatabase();
        ContentValues ctv = new ContentValues();
        ctv.put(DWN_STATUS, dwn.getStatus());
        ctv.put(DWN_PATH, dwn.getDownloadLocation());
        ctv.put(DWN_SIZE, dwn.getTotalSize());
        ctv.put(DWN_PARTS, dwn.getDOWNLOAD_PARTS());
        ctv.put(DWN_ERRINFO, dwn.getErrorCode());
        if (dwn.supporstRange()){
            ctv.put(DWN_HASRANGE, 1);
        } else ctv.put(DWN_HASRANGE, 0);
        ctv.put(DWN_COMPLETEDTIME, dwn.getCompletedTime());
        db.update(TABLE_DOWNLOADS, ctv, DWN_URL+"=?", new String[]{String.valueOf(URL)});
        db.close();
    }

    /**
     * Changes only STATUS, using the codes listed above getDownloadsAll.
     */
    public void updateDownloadStatus(String URL, int status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put(DWN_STATUS, status);
        db.update(TABLE_DOWNLOADS, data, DWN_URL+"=?", new String[]{String.valueOf(URL)});
    }

    public void setDwnCompletedtime(String URL, long time){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put(DWN_COMPLETEDTIME, time);
        db.update(TABLE_DOWNLOADS, data, DWN_URL+"=?", new String[]{String.valueOf(URL)});
    }

}
