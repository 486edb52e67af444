/*
 * Wraps a folder's uri so that equality and hashing use the whole uri, making it usable as a map
 * key.
 */
package com.android.mail.utils;

import android.net.Uri;

/** The uri of a folder, compared by its full uri. */
public class FolderUri {
    public static final FolderUri EMPTY = new FolderUri(Uri.EMPTY);

    public final Uri fullUri;

    public FolderUri(Uri uri) {
        // A null uri is stored as Uri.EMPTY, so equals, hashCode and toString never meet a null.
        fullUri = uri == null ? Uri.EMPTY : uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderUri && fullUri.equals(((FolderUri) o).fullUri);
    }

    @Override
    public int hashCode() {
        return fullUri.hashCode();
    }

    @Override
    public String toString() {
        return fullUri.toString();
    }
}
