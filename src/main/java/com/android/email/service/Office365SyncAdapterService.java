/*
 * Office 365 sync adapter service reusing PopImapSyncAdapterService with no overrides.
 */
package com.android.email.service;

public class Office365SyncAdapterService extends PopImapSyncAdapterService {
}
