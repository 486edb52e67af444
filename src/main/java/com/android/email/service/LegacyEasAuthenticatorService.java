package com.android.email.service;

/**
 * Legacy Exchange authenticator service; all behaviour comes from AuthenticatorService.
 */
public class LegacyEasAuthenticatorService extends AuthenticatorService {
}
