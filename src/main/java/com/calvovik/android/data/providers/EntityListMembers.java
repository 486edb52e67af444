/*
 * Holds the content URI of the list_members table, which EntityListMemberPersons queries before
 * its batch deletes.
 */
package com.calvovik.android.data.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class EntityListMembers implements BaseColumns{
  public static final Uri CONTENT_URI =
    Uri.parse("content://com.calvovik.android.contactprovider/list_members");
}
