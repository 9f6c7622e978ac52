/*
 * Binds a list of DownloadStatus objects to RecyclerView rows, keeping the very list passed in, so
 * add and remove change the caller's list as well. onBindViewHolder sums each item's chunk
 * progress into a downloaded total and derives a whole percentage from it. It then uses the status
 * code to choose the description text, colors, progress bar mode and icon; for a running download
 * it also estimates speed and remaining time from the speed samples. Taps and long presses on a
 * row go to the listeners registered through the two setter methods, along with the row's adapter
 * position.
 */
package com.drarilia.dda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * Names longer than this are cut to 40 characters plus an ellipsis.
     */
    private static final int MAX_TEXTVIEW_LENGHT = 40;
    private List<DownloadStatus> pList;
    private Context c;
    private boolean enabled;
    /**
     * Count of chunks summed for every row. It must not exceed the chunk array length of any
     * listed item, or the sum in onBindViewHolder throws.
     */
    private int DOWNLOAD_PARTS;

    public ListAdapter(List<DownloadStatus> files, Context ctx, boolean e, int parts){
        pList = files;
        enabled = e;
        c = ctx;
        DOWNLOAD_PARTS = parts;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView mImageview;
        public TextView tName, tDesc;
        public ProgressBar mProgress;
        public CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageview = (ImageView) itemView.findViewById(R.id.imageView);
            tName = (TextView) itemView.findViewById(R.id.tName);
            mProgress = (ProgressBar) itemView.findViewById(R.id.mProgress);
            tDesc = (TextView) itemView.findViewById(R.id.tDescription);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            // Listeners are attached once per holder and read the current position at click time,
            // so recycled rows report the right item.
            itemView.setOnClickListener(this); // bind the listener
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1), which is passed on
                // unchecked.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClick(v, getAdapterPosition());

            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false gives the row the parent's layout params and
        // leaves attaching it to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listelement, parent, false);
        ListAdapter.ViewHolder vh = new ListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //Set the file name
        int pos = position;
        DownloadStatus currentFile = pList.get(pos);
        String dName = Utils.improveTitleString(currentFile.getFileName());

        // For example, a 55-character name shows as its first 40 characters plus "...", 43
        // characters in all.
        if (dName.length() > MAX_TEXTVIEW_LENGHT) holder.tName.setText(dName.substring(0, MAX_TEXTVIEW_LENGHT) + "...");
        else holder.tName.setText(dName);


        //Write status and sizes to the description TextView and get percentage
        long totalDownloaded = 0;
        //Sum all the chunks to get the downloaded amount
        for (int i = 0; i < DOWNLOAD_PARTS; i++){
            // For chunks holding 300 and 200 bytes, the total is 500.
            totalDownloaded += currentFile.getChunkStatus()[i];
        }
        // Integer percentage, e.g. 250 of 1000 bytes gives 25; 0 while the size is unknown.
        int dwnProgress = currentFile.getTotalSize() > 0 ? (int) (totalDownloaded * 100 / currentFile.getTotalSize()) : 0;
        String shatus;
        long currentSpeed = 0;
        // Holders are reused, so the indeterminate flag and bar color are reset on every bind.
        // Without this, a row that was joining would keep spinning after being recycled. The
        // accent color remains for states that set no color of their own.
        holder.mProgress.setIndeterminate(false);
        holder.mProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(c,R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        switch (currentFile.getStatus()){
            case 4: //Completed
            {
                shatus = c.getString(R.string.status_completed);
                String completedTime = Utils.convertDate(currentFile.getCompletedTime(), "yyyy/MM/dd HH:mm");
                holder.tDesc.setText("100%, "+ Utils.byteSizeToDimensionedString(currentFile.getTotalSize(),c) + ", ~" + completedTime);
                holder.tDesc.setTextColor(Color.rgb(0, 180, 0));
                holder.mProgress.setProgress(100);
                holder.mProgress.getProgressDrawable().setColorFilter(Color.rgb(0,180,0), PorterDuff.Mode.SRC_IN);
                holder.mImageview.setImageResource(R.drawable.ic_check_circle_24dp);
                break;
            }

            case 3: //Error
                if (currentFile.getErrorCode() != -1) shatus = Utils.errCodeToString(currentFile.getErrorCode(), c);
                else shatus = c.getString(R.string.status_error);
                holder.tDesc.setText(shatus + ", " + Utils.byteSizeToDimensionedString(totalDownloaded,c) + "/" + Utils.byteSizeToDimensionedString(currentFile.getTotalSize(),c));
                holder.tDesc.setTextColor(Color.RED);
                holder.mProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(c,R.color.donotrate_color), PorterDuff.Mode.SRC_IN);
                // The bar is filled completely and tinted, whatever the progress was.
                holder.mProgress.setProgress(100);
                holder.mImageview.setImageResource(R.drawable.ic_error_24dp);
                break;

            case 2: //Joining
                shatus = c.getString(R.string.status_joining);
                holder.tDesc.setText(dwnProgress + "%, " + shatus + ", " + Utils.byteSizeToDimensionedString(totalDownloaded,c) + "/" + Utils.byteSizeToDimensionedString(currentFile.getTotalSize(),c));
                holder.tDesc.setTextColor(Color.MAGENTA);
                holder.mProgress.getProgressDrawable().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
                // The bar animates instead of showing a percentage while parts are joined.
                holder.mProgress.setIndeterminate(true);
                holder.mImageview.setImageResource(R.drawable.ic_check_24dp);
                break;

            case 1: //Paused
                shatus = c.getString(R.string.status_paused);
                holder.tDesc.setText(dwnProgress + "%, "+ shatus +", "+ Utils.byteSizeToDimensionedString(totalDownloaded,c) + "/" + Utils.byteSizeToDimensionedString(currentFile.getTotalSize(),c));
                holder.tDesc.setTextColor(ContextCompat.getColor(c, R.color.dark_yellow));
                holder.mProgress.setProgress(dwnProgress);
                holder.mProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(c, R.color.dark_yellow), PorterDuff.Mode.SRC_IN);
                holder.mImageview.setImageResource(R.drawable.ic_pause_24dp);
                break;

            case 0: //Downloading
                shatus = c.getString(R.string.status_downloading);
                // Each sample is turned into bytes per second as bytes*1000/(ms+1), where the +1
                // avoids a zero divisor for a 0 ms sample: 50000 bytes over 499 ms gives 100000
                // B/s. A sample still at its initial -1 time makes the divisor 0; the
                // ArithmeticException is caught, so that chunk adds nothing.
                if(currentFile.getSpeeds() != null){
                    //summing the speeds of all the chunks to get a total speed
                    if (currentFile.supporstRange()){
                        for (int j=0; j<currentFile.getDOWNLOAD_PARTS();j++){
                            try {
                                currentSpeed += ((currentFile.getSpeeds()[j].getSpeed() * 1000) / (currentFile.getSpeeds()[j].getTime() + 1));
                            } catch (ArithmeticException ar){
                                ar.printStackTrace();
                            }

                        }
                    }else {
                        try {
                            currentSpeed = (currentFile.getSpeeds()[0].getSpeed() * 1000) / (currentFile.getSpeeds()[0].getTime() + 1);
                        } catch (ArithmeticException ar){
                            ar.printStackTrace();
                        }

                    }
                }
                long remainingTime = -1;
                if (currentSpeed >0){
                    // Remaining seconds are the bytes left divided by bytes per second: 1000000
                    // bytes left at 100000 B/s gives 10. With no measured speed, -1 is passed on.
                    remainingTime = (currentFile.getTotalSize()-totalDownloaded)/currentSpeed;
                }
                String remainingString = Utils.secondToTime(remainingTime, c);
                // An empty or single-space duration is shown as 1s.
                if (remainingString.equals("") || remainingString.equals(" ")){
                    remainingString = "1s";
                }

                holder.tDesc.setText(dwnProgress + "%, "+ shatus +", "+ Utils.byteSizeToDimensionedString(totalDownloaded,c) + "/" + Utils.byteSizeToDimensionedString(currentFile.getTotalSize(),c) + ", ~" + remainingString);
                holder.tDesc.setTextColor(Color.BLUE);
                holder.mProgress.setProgress(dwnProgress);
                holder.mImageview.setImageResource(R.drawable.ic_file_download_24dp);
                break;

            // Processing shows no sizes, only the label and an animated bar.
            case -1: //Processing, default status
                holder.tDesc.setText(c.getString(R.string.status_processing) + "...");
                holder.tDesc.setTextColor(Color.BLUE);
                holder.mProgress.setIndeterminate(true);
                holder.mImageview.setImageResource(R.drawable.ic_autorenew_24dp);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return pList.size();
    }

    /**
     * Inserts at the given index, which must be between 0 and the list size, and tells
     * RecyclerView so that only that row animates in. The same list is returned.
     */
    public List<DownloadStatus> add(DownloadStatus p, int position) {
        pList.add(position, p);
        notifyItemInserted(position);
        return pList;
    }

    /**
     * Removes by index and notifies RecyclerView; the same list is returned.
     */
    public List<DownloadStatus> remove(int p) {
        pList.remove(p);
        notifyItemRemoved(p);
        return pList;
    }

    public List<DownloadStatus> getList() {return pList;}

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
    /**
     * Null until set; taps are then ignored.
     */
    OnItemClickListener mItemClickListener;

    public interface OnLongClickListener {
        void onItemLongClick(View view, int position);
    }
    public void SetOnLongItemClickListener(final OnLongClickListener mItemClickListener) {
        this.mItemLongClickListener = mItemClickListener;
    }
    /**
     * Null until set; long presses are still consumed but go nowhere.
     */
    OnLongClickListener mItemLongClickListener;
}
