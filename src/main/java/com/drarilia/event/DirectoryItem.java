/*
 * Holds a folder's path and name and can travel through a Parcel. writeToParcel writes path and
 * then name. CREATOR rebuilds an item through the private Parcel constructor, which reads them
 * back in that order.
 */
package com.drarilia.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder the chooser lists: its absolute path and the name shown for it.
 */
public final class DirectoryItem implements Parcelable {
    public String path;
    public String name;

    public DirectoryItem() {
    }

    private DirectoryItem(Parcel in) {
        path = in.readString();
        // Must read in the order writeToParcel writes; swapping the two reads would exchange path
        // and name.
        name = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
        parcel.writeString(name);
    }

    public static final Parcelable.Creator<DirectoryItem> CREATOR = new Parcelable.Creator<DirectoryItem>() {
        @Override
        public DirectoryItem createFromParcel(Parcel in) {
            return new DirectoryItem(in);
        }

        @Override
        public DirectoryItem[] newArray(int size) {
            return new DirectoryItem[size];
        }
    };
}
