package com.android.email.service;

/**
 * Legacy IMAP sync adapter service; all behaviour comes from PopImapSyncAdapterService.
 */
public class LegacyImapSyncAdapterService extends PopImapSyncAdapterService {
}
