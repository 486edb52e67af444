package com.android.email.service;

/**
 * Legacy Imap authenticator service; all behaviour comes from AuthenticatorService.
 */
public class LegacyImapAuthenticatorService extends AuthenticatorService {
}
