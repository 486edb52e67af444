/*
 * Holds two provider URIs: the bare authority root and the encryption_check path under it.
 */
package com.calvovik.android.data.providers;

import android.net.Uri;

public class RIQContentConstants {

  public static final Uri AUTHORITY_CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/");

  public static final Uri DATABASE_ENCRYPTION_CHECK_URI =  Uri.parse("content://com.calvovik.android.contactprovider/encryption_check");
}
