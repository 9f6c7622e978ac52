/*
 * Binds each row of a download cursor to a list row that shows the file name, a progress bar, the
 * size, the speed, and either status info or an error text, plus an icon chosen by the row's
 * state. The adapter starts with no cursor, so rows only appear once a cursor is supplied later,
 * for example through changeCursor. newView only inflates the row layout; bindView fills it on
 * every bind and sets each visibility both ways, so a reused view does not keep another row's
 * layout. A separate set of selected list positions supports toggling, reading and clearing a
 * multi-selection, independent of the cursor.
 */
package com.drarilia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarilia.db.ContentsTable;
import com.drarilia.dda.R;

public final class DownloadCursorAdapter extends CursorAdapter {

    /**
     * Icons indexed by the download state.
     */
    private int[] iconResIds = new int[]{
            R.mipmap.ic_pause,
            R.mipmap.ic_play,
            R.mipmap.ic_success,
            R.mipmap.ic_queue};
    /**
     * Keys are list positions, not row ids, and callers reading it get this same shared instance.
     */
    public SparseBooleanArray checkedStates = new SparseBooleanArray();

    public DownloadCursorAdapter(Context context) {
        // Passes a null cursor with autoRequery enabled; the cursor is expected to be set
        // afterwards.
        super(context, null, true);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.custom_download_list, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {

        view.findViewById(R.id.open_file);

        ImageView pauseResume = (ImageView) view.findViewById(R.id.pause_resume);

        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        TextView size = (TextView) view.findViewById(R.id.file_size);
        TextView speed = (TextView) view.findViewById(R.id.speed);

        TextView errorTV = (TextView) view.findViewById(R.id.error_tv);

        LinearLayout infoLL = (LinearLayout) view.findViewById(R.id.info_ll);

        cursor.getInt(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
        String filename = cursor.getString(cursor.getColumnIndex("title"));
        int progressValue = cursor.getInt(cursor.getColumnIndex("progress"));
        int downloadedSize = cursor.getInt(cursor.getColumnIndex("downloaded_size"));
        int totalSize = cursor.getInt(cursor.getColumnIndex("total_size"));
        double speedValue = cursor.getDouble(cursor.getColumnIndex("speed"));
        int stateValue = cursor.getInt(cursor.getColumnIndex("state"));
        cursor.getString(cursor.getColumnIndex("file_url"));
        String error = cursor.getString(cursor.getColumnIndex("error"));

        final int state = cursor.getInt(cursor.getColumnIndex("state"));

        pauseResume.setImageResource(iconResIds[stateValue]);

        fileName.setText(filename);

        if (progressValue >= 0)
            progressBar.setProgress(progressValue);
        // A zero or negative total makes the bar indeterminate; a negative progress skips
        // setProgress, so a reused view keeps the previous row's value.
        progressBar.setIndeterminate(totalSize <= 0);

        if (!TextUtils.isEmpty(error)) {
            infoLL.setVisibility(View.GONE);
            errorTV.setVisibility(View.VISIBLE);
            errorTV.setText(error);
        } else {
            infoLL.setVisibility(View.VISIBLE);
            errorTV.setVisibility(View.GONE);
        }

        // Example: 524288 downloaded of 2097152 shows "512.00 KB / 2.00 MB"; when the total is
        // unknown or progress is 100, only the downloaded figure is shown.
        if (totalSize <= 0 || progressValue == 100) {
            size.setText(formatSize(downloadedSize));
        } else {
            size.setText(formatSize(downloadedSize) + " / " + formatSize(totalSize));
        }

        // A speed below 8 is scaled by 1024/8 and shown as KBps, so 4 gives "512.00 KBps";
        // otherwise, when downloadedSize is at least 8, the speed is divided by 8 and shown as
        // MBps, so 16 gives "2.00 MBps"; any remaining case shows "undetermined".
        if (speedValue < 8) {
            double bandwidth = speedValue * 1024 / 8;

            speed.setText(String.format("%.2f", bandwidth) + " KBps");
        } else if (downloadedSize >= 8) {
            speed.setText(String.format("%.2f", speedValue / 8) + " MBps");
        } else {
            speed.setText("undetermined");
        }

        // States 2 and 3 hide both bar and speed. State 1 hides speed, and shows the bar only when
        // total and progress are known. Other states show both.
        switch (state) {
            case 2:
            case 3:
                progressBar.setVisibility(View.GONE);
                speed.setVisibility(View.GONE);
                break;
            case 1:

                progressBar.setVisibility(totalSize <= 0 || progressValue <= 0 ? View.GONE : View.VISIBLE);
                speed.setVisibility(View.GONE);
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);
                speed.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A set position is deleted rather than stored as false, so the array holds only true entries
     * and its size equals the number of selected rows.
     */
    public final void toggleSelection(int position) {
        if (checkedStates.get(position)) {
            checkedStates.delete(position);
        } else {
            checkedStates.put(position, true);
        }
    }

    public final SparseBooleanArray getSelectedIds() {
        return checkedStates;
    }

    public final void removeSelection() {
        checkedStates.clear();
    }

    /**
     * Uses 1024-based units: only values above 1048576 switch to MB, so exactly 1048576 gives
     * "1024.00 KB" and 1572864 gives "1.50 MB"; zero and negatives fall to KB, and String.format
     * uses the default locale for the decimal separator.
     */
    private static String formatSize(int filesize) {
        if (filesize > 1024 * 1024) {
            double sizeBig = filesize / (1024.0 * 1024.0);
            return String.format("%.2f", sizeBig) + " MB";
        } else {
            double sizeSmall = filesize / 1024.0;
            return String.format("%.2f", sizeSmall) + " KB";
        }
    }
}
