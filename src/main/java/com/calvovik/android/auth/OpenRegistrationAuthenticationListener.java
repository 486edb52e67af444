/*
 * Receives the outcome of an open-registration authentication: an error with its details, a
 * success with the credential, or a request for environment settings.
 */
package com.calvovik.android.auth;

import com.calvovik.dto.client.UserCredentialDTO;

public interface OpenRegistrationAuthenticationListener {
    void onAuthenticationError(String accountType, String username, boolean showSettings,
                               String statusCode, String title, int errorCode);
    void onAuthenticationSuccess(String username, String duplicateOf, UserCredentialDTO userCredential);
    void onSalesforceEnvironmentSettings();
}
