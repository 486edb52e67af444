package com.android.mail.providers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** An unmodifiable list of folders (a conversation's folders). */
public class FolderList implements Parcelable {
    public final List<Folder> folders;

    private FolderList(Collection<Folder> in) {
        folders = in == null ? Collections.<Folder>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(in));
    }

    public static FolderList copyOf(Collection<Folder> in) {
        return new FolderList(in);
    }

    public static FolderList copyOf(ArrayList<Folder> in) {
        return new FolderList(in);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderList && folders.equals(((FolderList) o).folders);
    }

    @Override
    public int hashCode() {
        return folders.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(folders);
    }

    public static final Creator<FolderList> CREATOR = new Creator<FolderList>() {
        @Override
        public FolderList createFromParcel(Parcel in) {
            return new FolderList(in.createTypedArrayList(Folder.CREATOR));
        }

        @Override
        public FolderList[] newArray(int size) {
            return new FolderList[size];
        }
    };
}
