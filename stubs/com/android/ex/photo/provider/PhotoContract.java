// Stand-in for AOSP frameworks/ex photoviewer (com.android.ex.photo.provider.PhotoContract), served
// by no registry: a photo to show (its display uri and content uri).
package com.android.ex.photo.provider;

public final class PhotoContract {
    private PhotoContract() {
    }

    public static class Photo {
        public String uri;
        public String contentUri;
    }
}
