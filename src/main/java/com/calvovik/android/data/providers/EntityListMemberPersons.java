/*
 * Stores which people belong to each list member, as rows in the list_member_entities table of the
 * content provider. Rows come from an EntityListMemberDTO, one per person id. They are removed
 * either for one list member id or for every list member that a query on the list_members table
 * matches. refreshData only queues a background request with RequestService.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calvovik.android.data.sync.RequestService;
import com.calvovik.dto.client.EntityListMemberDTO;

import java.util.ArrayList;
import java.util.List;

public class EntityListMemberPersons implements BaseColumns {
  public static final Uri CONTENT_URI =
    Uri.parse("content://com.calvovik.android.contactprovider/list_member_entities");

  public static void refreshData(Context context, String personId, String ignoredEmailAddress) {
    // The path holds the person id and then the email argument, so ids p1 and x give a URI ending
    // in /list_member_entities/p1/x.
    Uri singleEmailUri = Uri.parse(CONTENT_URI + "/" + personId + "/" + ignoredEmailAddress);

    Intent requestData = new Intent(context.getApplicationContext(), RequestService.class)
      .putExtra("content", 5)
      .putExtra("content_uri", singleEmailUri);
    RequestService.enqueueWork(context, requestData);
  }

  /**
   * Returns the number of rows the provider reports as deleted for that list member id.
   */
  public static int deleteByListMemberId(String riqListMemberId, Context context) {
    return context.getContentResolver().delete(
      CONTENT_URI, "riqlistmember_id" + " = ?",
      new String[] {riqListMemberId});
  }

  /**
   * Delete the list member persons of the list members which match the given selection.
   */
  public static void deleteByEntityLists(String sqlQuery, String[] queryArgs, Context context) {
    Cursor cursor =
    context.getContentResolver().query(EntityListMembers.CONTENT_URI, null, sqlQuery, queryArgs, null);
    if (cursor != null)  {
      if (cursor.moveToFirst())  {
        // Each pass of this loop builds and runs one delete batch, and the row the cursor is on
        // when the pass starts is always the batch's first id.
        while (!cursor.isAfterLast()){
          List<String> listMemberIds = new ArrayList<String>();
          StringBuilder inBuilder = new StringBuilder(" IN ( ?");

          int idIndex = cursor.getColumnIndex("riq_id");
          listMemberIds.add(cursor.getString(idIndex));

          // Delete in batches of at most 100 ids per IN query
          while (cursor.moveToNext() && listMemberIds.size() < 100) {
            listMemberIds.add(cursor.getString(idIndex));
            inBuilder.append(", ?");
          }

          inBuilder.append(")");
          if (!listMemberIds.isEmpty()) {
            context.getContentResolver().delete(
              CONTENT_URI,
              "riqlistmember_id" + inBuilder.toString(),
              listMemberIds.toArray(new String[listMemberIds.size()]));
          }
        }
      }
      cursor.close();
    }
  }

  public static int insertElmPersonsData(EntityListMemberDTO dto, Context context) {
    List<ContentValues> values = dtoToContentValues(dto);
    // With no person ids, nothing is sent to the provider and 0 is returned; otherwise the result
    // is the count from bulkInsert.
    if (values.size() > 0) {
      return context.getContentResolver()
        .bulkInsert(CONTENT_URI, values.toArray(new ContentValues[values.size()]));
    }
    else {
      return 0;
    }
  }

  /**
   * Builds one row per person id, each pairing the DTO's list member id with that person, so id m1
   * with persons [p1, p2] gives the rows (m1, p1) and (m1, p2).
   */
  public static List<ContentValues> dtoToContentValues(EntityListMemberDTO dto) {
    List<ContentValues> values = new ArrayList<ContentValues>();
    for (String personId : dto.getPersonIds()) {
      ContentValues elmPersonValues = new ContentValues(2);
      elmPersonValues.put("riqlistmember_id", dto.getId());
      elmPersonValues.put("riqperson_id", personId);
      values.add(elmPersonValues);
    }
    return values;
  }
}
