// Stand-in for AOSP frameworks/ex photoviewer (com.android.ex.photo.Intents), served by no
// registry. With no photo viewer activity of its own, the intent views the first photo with
// whatever app shows images (ACTION_VIEW, image/*).
package com.android.ex.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.ex.photo.provider.PhotoContract;

import java.util.ArrayList;

public class Intents {
    public static PhotoViewIntentBuilder newPhotoViewActivityIntentBuilder(Context context) {
        // The context is not used here, while the library's builder uses it to aim the intent at
        // its own photo view activity.
        return new PhotoViewIntentBuilder();
    }

    public static class PhotoViewIntentBuilder {
        private ArrayList<PhotoContract.Photo> mPhotos = new ArrayList<>();
        private float mMaxInitialScale = 1f;

        public PhotoViewIntentBuilder setPhotosList(ArrayList<PhotoContract.Photo> photos) {
            mPhotos = photos == null ? new ArrayList<PhotoContract.Photo>() : photos;
            return this;
        }

        public PhotoViewIntentBuilder setMaxInitialScale(float scale) {
            mMaxInitialScale = scale;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (!mPhotos.isEmpty()) {
                PhotoContract.Photo photo = mPhotos.get(0);
                intent.setDataAndType(Uri.parse(photo.contentUri != null ? photo.contentUri : photo.uri), "image/*");
            }
            intent.putExtra("max_scale", mMaxInitialScale);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        }
    }
}
