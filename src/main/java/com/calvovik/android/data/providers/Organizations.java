/*
 * Turns rows of the organizations table into OrganizationDTOs, each with a nested
 * UserOrganizationSettingsDTO holding the two sharing flags. It also picks the organization with
 * the most users, either from a list in memory or by querying the provider sorted by user count.
 * loadOne reads whichever row the cursor is on, while loadAll walks every row from the first.
 * refreshData queues a reload through RequestService.
 */
package com.calvovik.android.data.providers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calvovik.android.data.sync.RequestService;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.dto.client.UserOrganizationSettingsDTO;

import java.util.ArrayList;
import java.util.List;

public class Organizations implements BaseColumns {
  public static final Uri CONTENT_URI =
    Uri.parse("content://com.calvovik.android.contactprovider/organizations");

  /**
   * Reads only the current row, so the caller must already have moved the cursor onto a row.
   * Unlike loadAll, it reads the row-locking, admin and sharing columns without first checking
   * that they exist.
   */
  public static OrganizationDTO loadOne(Cursor cursor) {
    int riqIdIndex = cursor.getColumnIndex("riq_id");
    int nameIndex = cursor.getColumnIndex("name");
    int addressBookIdIndex = cursor.getColumnIndex("address_book_id");
    int userCountIndex = cursor.getColumnIndex("user_count");
    int activeUserCountIndex = cursor.getColumnIndex("active_user_count");

    int shareContactsEnabledIndex = cursor.getColumnIndex("is_share_contacts_enabled");
    int shareEventActivityEnabledIndex = cursor.getColumnIndex("is_share_activity_enabled");

    int listRowLockingIndex = cursor.getColumnIndex("list_row_locking");
    int isAdminIndex = cursor.getColumnIndex("is_admin");

    OrganizationDTO organizationDTO = new OrganizationDTO();
    organizationDTO.setId(cursor.getString(riqIdIndex));
    organizationDTO.setName(cursor.getString(nameIndex));
    organizationDTO.setAddressBookId(cursor.getString(addressBookIdIndex));
    organizationDTO.setUserCount(cursor.getInt(userCountIndex));
    organizationDTO.setActiveUserCount(cursor.getInt(activeUserCountIndex));
    // Integer flags are read as booleans, where any non-zero value means true.
    organizationDTO.setAdminControlsRowLocking(cursor.getInt(listRowLockingIndex) != 0);
    organizationDTO.setAdmin(cursor.getInt(isAdminIndex) != 0);


    UserOrganizationSettingsDTO userOrgSettings = new UserOrganizationSettingsDTO();
    userOrgSettings.setShareContactsEnabled(cursor.getInt(shareContactsEnabledIndex) != 0);
    userOrgSettings.setShareEventActivityEnabled(cursor.getInt(shareEventActivityEnabledIndex) != 0);

    organizationDTO.setUserOrganizationSettings(userOrgSettings);

    return organizationDTO;
  }

  /**
   * A null or empty cursor gives an empty list. The cursor is not closed here, so closing it is
   * left to the caller.
   */
  public static List<OrganizationDTO> loadAll(Cursor cursor) {
    List<OrganizationDTO> allOrgs = new ArrayList<OrganizationDTO>();

    if (cursor != null && cursor.moveToFirst()) {
      int riqIdIndex = cursor.getColumnIndex("riq_id");
      int nameIndex = cursor.getColumnIndex("name");
      int addressBookIdIndex = cursor.getColumnIndex("address_book_id");
      int userCountIndex = cursor.getColumnIndex("user_count");
      int activeUserCountIndex = cursor.getColumnIndex("active_user_count");

      int shareContactsEnabledIndex = cursor.getColumnIndex("is_share_contacts_enabled");
      int shareEventActivityEnabledIndex = cursor.getColumnIndex("is_share_activity_enabled");

      int listRowLockingIndex = cursor.getColumnIndex("list_row_locking");
      int isAdminIndex = cursor.getColumnIndex("is_admin");

      do {
        OrganizationDTO organizationDTO = new OrganizationDTO();
        organizationDTO.setId(cursor.getString(riqIdIndex));
        organizationDTO.setName(cursor.getString(nameIndex));
        organizationDTO.setAddressBookId(cursor.getString(addressBookIdIndex));
        organizationDTO.setUserCount(cursor.getInt(userCountIndex));
        organizationDTO.setActiveUserCount(cursor.getInt(activeUserCountIndex));
        // getColumnIndex returns -1 for a column not in the cursor, so each of these four flags is
        // set only when its column is present and is otherwise left unset.
        if (listRowLockingIndex >= 0) {
          organizationDTO.setAdminControlsRowLocking(cursor.getInt(listRowLockingIndex) != 0);
        }
        if (isAdminIndex >= 0) {
          organizationDTO.setAdmin(cursor.getInt(isAdminIndex) != 0);
        }

        UserOrganizationSettingsDTO userOrgSettings = new UserOrganizationSettingsDTO();
        if (shareContactsEnabledIndex >= 0) {
          userOrgSettings.setShareContactsEnabled(cursor.getInt(shareContactsEnabledIndex) != 0);
        }
        if (shareEventActivityEnabledIndex >= 0) {
          userOrgSettings.setShareEventActivityEnabled(cursor.getInt(shareEventActivityEnabledIndex) != 0);
        }

        organizationDTO.setUserOrganizationSettings(userOrgSettings);

        allOrgs.add(organizationDTO);
      } while (cursor.moveToNext());
    }
    return allOrgs;
  }

  /**
   * Keeps the first organization whose count is strictly above every earlier one, so ties go to
   * the earlier entry; counts [3, 5, 5] pick the second. A null list, an empty list, or a list
   * where no count exceeds 0 gives null.
   */
  public static OrganizationDTO findOrganizationWithMostUserCount(List<OrganizationDTO> orgDTOs) {
    OrganizationDTO biggestOrg = null;

    if (orgDTOs == null) {
      return biggestOrg;
    }

    int biggestUserCount = 0;
    for (OrganizationDTO orgDTO : orgDTOs) {
      if (biggestUserCount < orgDTO.getUserCount()) {
        biggestUserCount = orgDTO.getUserCount();
        biggestOrg = orgDTO;
      }
    }

    return biggestOrg;
  }

  public static OrganizationDTO findOrganizationWithMostUserCount(Context context) {
    // query organizations ordered by user count and load the first one
    Cursor orgCursor = context.getContentResolver().query(
      CONTENT_URI, null, null, null, "user_count" + " DESC");
    // Null is returned when the query yields no cursor or no rows. The cursor is closed here once
    // loadOne has read the top row.
    OrganizationDTO biggestOrg = null;
    if (orgCursor != null) {
      if (orgCursor.moveToFirst()) {
        biggestOrg = Organizations.loadOne(orgCursor);
      }
      orgCursor.close();
    }
    return biggestOrg;
  }

  public static void refreshData(Context context) {
    // The intent is built with the application context, while enqueueWork receives the context
    // that was passed in.
    Intent requestData = new Intent(context.getApplicationContext(), RequestService.class)
      .putExtra("content", 12)
      .putExtra("content_uri", CONTENT_URI);
    RequestService.enqueueWork(context, requestData);
  }

}
