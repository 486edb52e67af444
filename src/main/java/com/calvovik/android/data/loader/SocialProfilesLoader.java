/*
 * Fetches the social profiles of one person. loadInBackground obtains an auth token and passes it
 * with the person id to NetworkUtil.fetchSocialProfiles, and onStartLoading forces a fresh fetch
 * every time.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.SocialProfileDTO;

import java.util.List;

public class SocialProfilesLoader extends AsyncTaskLoader<List<SocialProfileDTO>> {
    private final String mPersonId;

    public SocialProfilesLoader(final Context context, final String personId) {
        super(context);
        mPersonId = personId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<SocialProfileDTO> loadInBackground() {
        // The token lookup happens here on the worker thread, not in the constructor.
        final String iqAuthToken = NetworkUtil.authTokenRequested();
        List<SocialProfileDTO> profiles =
                NetworkUtil.fetchSocialProfiles(iqAuthToken, mPersonId, getContext());
        return profiles;
    }
}
