/*
 * Office 365 authenticator service inheriting AuthenticatorService behaviour with no overrides.
 */
package com.android.email.service;

public class Office365AuthenticatorService extends AuthenticatorService {
}
