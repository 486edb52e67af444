/*
 * Reads and writes the status options of one list field in the list_status_options table.
 * fetchForList turns the rows for a list and field pair into DTOs keyed by option id.
 * dtoToContentValues builds the row for one DTO, taking the list and field ids from the caller.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.calvovik.dto.client.StatusOptionDTO;

import java.util.HashMap;
import java.util.Map;

public class EntityListStatusOptions implements BaseColumns {
  public static final Uri CONTENT_URI =
    Uri.parse("content://com.calvovik.android.contactprovider/list_status_options");

  public static Map<String, StatusOptionDTO> fetchForList(
    String riqListId, String riqListFieldId, Context context) {
    Map<String, StatusOptionDTO> statusOptions = new HashMap<String, StatusOptionDTO>();

    // If either id is null or empty, an empty map is returned and no query runs.
    if (TextUtils.isEmpty(riqListId) || TextUtils.isEmpty(riqListFieldId)) {
      return statusOptions;
    }

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
        CONTENT_URI, null,
        "riqlist_id" + " = ? AND " +
        "riqlistfield_id" + " = ?",
        new String[]{riqListId, riqListFieldId}, null);

      if (cursor != null && cursor.moveToFirst()) {
        int riqIdIndex = cursor.getColumnIndex("riq_id");
        int nameIndex = cursor.getColumnIndex("name");
        int ordinalIndex = cursor.getColumnIndex("ordinal");
        int playModeIndex = cursor.getColumnIndex("play_mode");
        int pipelineIndex = cursor.getColumnIndex("pipeline");
        do {
          StatusOptionDTO statusOptionDTO = new StatusOptionDTO();
          statusOptionDTO.setId(cursor.getString(riqIdIndex));
          statusOptionDTO.setName(cursor.getString(nameIndex));
          statusOptionDTO.setOrdinal(cursor.getInt(ordinalIndex));
          statusOptionDTO.setPlayMode(cursor.getString(playModeIndex));
          // pipeline is stored as an integer, and any non-zero value reads as true.
          statusOptionDTO.setPipeline(cursor.getInt(pipelineIndex) != 0);

          // Rows that share an id collapse into one entry, and the last row read wins.
          statusOptions.put(statusOptionDTO.getId(), statusOptionDTO);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return statusOptions;
  }

  public static ContentValues dtoToContentValues(
    StatusOptionDTO dto, String riqListFieldId, String riqListId) {
    // The seven columns take the two ids from the arguments rather than from the DTO, and the
    // boolean pipeline flag is written as a Boolean value.
    ContentValues values = new ContentValues(7);
    values.put("riq_id", dto.getId());
    values.put("riqlistfield_id", riqListFieldId);
    values.put("riqlist_id", riqListId);
    values.put("name", dto.getName());
    values.put("ordinal", dto.getOrdinal());
    values.put("play_mode", dto.getPlayMode());
    values.put("pipeline", dto.isPipeline());
    return values;
  }
}
