package com.android.email.service;

/**
 * Legacy email authenticator service; all behaviour comes from AuthenticatorService.
 */
public class LegacyEmailAuthenticatorService extends AuthenticatorService {
}
