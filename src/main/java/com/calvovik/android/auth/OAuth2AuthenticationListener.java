/*
 * Host-side OAuth2 contract: produce the authorization URL for a sign-in, and recognise its
 * callback URL.
 */
package com.calvovik.android.auth;

import com.calvovik.android.data.model.Resource;

public interface OAuth2AuthenticationListener {
    Resource<String> fetchOAuth2AuthenticationUrl(String authenticationType, String dataSourceUri, String dataSourceId, String environment, String callbackHost);
    boolean isValidOAuth2CallbackUri(String authenticationType, String uri);
}
