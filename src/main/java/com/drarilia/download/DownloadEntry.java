/*
 * A download as stored in contents_table and passed between components in a Parcel: a DownloadInfo
 * plus the fileUrl that DownloadDatabase uses to find its row.
 */
package com.drarilia.download;

import android.os.Parcel;
import android.os.Parcelable;

public final class DownloadEntry extends DownloadInfo implements Parcelable
{
    public String fileUrl;

    public DownloadEntry(String[] urls, String dir, String fileUrl) {
        super(urls, dir);
        this.fileUrl = fileUrl;
    }

    /**
     * Used by readDownloads before the columns are filled in: no URLs and an empty directory.
     */
    public DownloadEntry() {
        super(new String[0], "");
    }

    protected DownloadEntry(Parcel in) {
        super(in);
        fileUrl = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the exact order DownloadInfo(Parcel) reads them, then fileUrl, which
     * DownloadEntry(Parcel) reads last; changing either order breaks unparcelling. name, type,
     * cancelled and parts are not written, so they come back as null, TYPE_AUTO_NAME, false and an
     * empty list.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeLong(id);
        parcel.writeString(title);
        parcel.writeInt(progress);
        parcel.writeInt(totalSize);
        parcel.writeInt(downloadedSize);
        parcel.writeDouble(speed);
        parcel.writeString(directory);
        parcel.writeInt(state);
        parcel.writeString(error);
        parcel.writeInt(quality);
        parcel.writeInt(urls.length);
        for (String u : urls)
        {
            parcel.writeString(u);
        }
        parcel.writeString(fileUrl);
    }

    public static final Parcelable.Creator<DownloadEntry> CREATOR = new Parcelable.Creator<DownloadEntry>() {
        @Override
        public DownloadEntry createFromParcel(Parcel in) {
            return new DownloadEntry(in);
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
