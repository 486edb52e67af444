/*
 * Framework (not androidx) AsyncTaskLoader that maps email addresses to image URLs by calling the
 * image URL repository's synchronous lookup on the loader's background thread, reloading on each
 * start.
 */
package com.calvovik.android.data.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.calvovik.android.data.repository.ContactIQImageUrlRepository;

import java.util.List;
import java.util.Map;

public class ContactIQImageLoader extends AsyncTaskLoader<Map<String, String>> {

    private List<String> mEmailList;

    /**
     * Do not use this constructor!
     */
    @Deprecated
    public ContactIQImageLoader(Context context, List<String> emailList) {
        super(context);

        mEmailList = emailList;
    }

    @Override
    public Map<String, String> loadInBackground() {
        // The list is passed through unchanged, and the repository's map becomes the loader
        // result.
        return ContactIQImageUrlRepository.getInstance().loadContactIQImagesByEmailsSynchronous(mEmailList);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();  // Kick off async load
    }

}
