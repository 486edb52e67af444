/*
 * Loads the OAuth2 authorization URL in the background by calling
 * OAuth2AuthenticationListener.fetchOAuth2AuthenticationUrl with the values fixed at construction.
 * It delivers the listener's Resource, or null when no listener was given. onStartLoading always
 * forces a load, so each start calls the listener again.
 */
package com.calvovik.android.auth;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;

public class OAuth2AuthenticationUrlLoader extends AsyncTaskLoader<Resource<String>> {

    private final String mAuthenticationType;
    private final String mDataSourceUri;
    private final String mDataSourceId;
    private final String mEnvironment;
    private final String mRedirectUri;
    private final OAuth2AuthenticationListener mOAuth2AuthenticationListener;

    /**
     * The constructor takes dataSourceId before dataSourceUri, the reverse of the listener
     * method's order, and forwards both in the listener's order.
     */
    OAuth2AuthenticationUrlLoader(Context context, String authenticationType, String dataSourceId,
                                  String dataSourceUri, String environment, String redirectUri,
                                  OAuth2AuthenticationListener oAuth2AuthenticationListener) {
        super(context);

        mAuthenticationType = authenticationType;
        mDataSourceId = dataSourceId;
        mDataSourceUri = dataSourceUri;
        mEnvironment = environment;
        mRedirectUri = redirectUri;
        mOAuth2AuthenticationListener = oAuth2AuthenticationListener;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Resource<String> loadInBackground() {
        // Runs on the loader's background thread, so the listener's fetch is called off the main
        // thread.
        if (mOAuth2AuthenticationListener != null) {
            return mOAuth2AuthenticationListener.fetchOAuth2AuthenticationUrl(mAuthenticationType, mDataSourceUri, mDataSourceId, mEnvironment, mRedirectUri);
        }
        return null;
    }
}
