/*
 * Reads and writes user picker entries in the user_picker_views table, each a profile with a name,
 * email and image URL tied to a list. Three lookups query by list id, by one profile id, or by a
 * set of profile ids, each sorting rows by name and mapping them to UserPickerViewDTOs. The set
 * lookup returns its results keyed by profile id. dtoToContentValues builds the row for one entry
 * under a given list.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.calvovik.dto.client.UserPickerViewDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPickerViews implements BaseColumns {
  public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/user_picker_views");

  /**
   * The field id only gates the call: if either id is empty, an empty list is returned without a
   * query, but rows are selected by list id alone.
   */
  public static List<UserPickerViewDTO> fetchForList(String listId, String riqListFieldId, Context context) {
    List<UserPickerViewDTO> userPickerViews = new ArrayList<UserPickerViewDTO>();

    if (TextUtils.isEmpty(listId) || TextUtils.isEmpty(riqListFieldId)) {
      return userPickerViews;
    }

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
        CONTENT_URI, null,
        "riqlist_id" + "= ?",
        new String[]{listId}, "name" + " ASC");

      if (cursor != null && cursor.moveToFirst()) {
        int riqProfileIdIndex = cursor.getColumnIndex("riqprofile_id");
        int riqNameIndex = cursor.getColumnIndex("name");
        int riqEmailIndex = cursor.getColumnIndex("email");
        int riqImgUrlIndex = cursor.getColumnIndex("img_url");
        do {
          UserPickerViewDTO dto = new UserPickerViewDTO();
          dto.setProfileId(cursor.getString(riqProfileIdIndex));
          dto.setName(cursor.getString(riqNameIndex));
          dto.setEmail(cursor.getString(riqEmailIndex));
          dto.setImgUrl(cursor.getString(riqImgUrlIndex));
          userPickerViews.add(dto);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return userPickerViews;
  }

  public static List<UserPickerViewDTO> fetchForProfileId(String profileId, Context context) {
    List<UserPickerViewDTO> userPickerViews = new ArrayList<UserPickerViewDTO>();

    // A null or empty profile id returns an empty list without querying.
    if (TextUtils.isEmpty(profileId)) {
      return userPickerViews;
    }

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
        CONTENT_URI, null,
        "riqprofile_id" + "= ?",
        new String[]{profileId}, "name" + " ASC");

      // Every row becomes a list element in name order, and duplicates of a profile id are all
      // kept, unlike in fetchForProfileIds.
      if (cursor != null && cursor.moveToFirst()) {
        int riqProfileIdIndex = cursor.getColumnIndex("riqprofile_id");
        int riqNameIndex = cursor.getColumnIndex("name");
        int riqEmailIndex = cursor.getColumnIndex("email");
        int riqImgUrlIndex = cursor.getColumnIndex("img_url");
        do {
          UserPickerViewDTO dto = new UserPickerViewDTO();
          dto.setProfileId(cursor.getString(riqProfileIdIndex));
          dto.setName(cursor.getString(riqNameIndex));
          dto.setEmail(cursor.getString(riqEmailIndex));
          dto.setImgUrl(cursor.getString(riqImgUrlIndex));
          userPickerViews.add(dto);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return userPickerViews;
  }

  /**
   * One placeholder is generated per id, and the ids are bound in the collection's iteration
   * order. A null or empty collection returns an empty map with no query.
   */
  public static Map<String, UserPickerViewDTO> fetchForProfileIds(
    Collection<String> profileIds, Context context) {

    Map<String, UserPickerViewDTO> toReturn = new HashMap<String, UserPickerViewDTO>();

    if (profileIds == null || profileIds.isEmpty()) {
      return toReturn;
    }

    String questionMarks = generateCommaSeparatedString(profileIds);

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
                                                   CONTENT_URI, null,
                                                   "riqprofile_id" + " IN (" + questionMarks + ")",
                                                   profileIds.toArray(new String[profileIds.size()]), "name" + " ASC");

      if (cursor != null && cursor.moveToFirst()) {
        int riqProfileIdIndex = cursor.getColumnIndex("riqprofile_id");
        int riqNameIndex = cursor.getColumnIndex("name");
        int riqEmailIndex = cursor.getColumnIndex("email");
        int riqImgUrlIndex = cursor.getColumnIndex("img_url");
        do {
          UserPickerViewDTO dto = new UserPickerViewDTO();
          dto.setProfileId(cursor.getString(riqProfileIdIndex));
          dto.setName(cursor.getString(riqNameIndex));
          dto.setEmail(cursor.getString(riqEmailIndex));
          dto.setImgUrl(cursor.getString(riqImgUrlIndex));
          // Rows arrive in name order, and a later row with the same profile id replaces the
          // earlier one, so the last one by name wins.
          toReturn.put(dto.getProfileId(), dto);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return toReturn;
  }

  /**
   * Returns one ? per element, joined by commas with no trailing comma, so three values give ?,?,?
   * and an empty collection gives an empty string.
   */
  private static String generateCommaSeparatedString(Collection<?> values) {
    String queryString = "";
    for (int i = 0; i < values.size(); i++) {
      if (i != 0) {
        queryString += ",";
      }

      queryString += "?";
    }

    return queryString;
  }

  /**
   * Of the five columns, the list id comes from the argument and the rest come from the DTO.
   */
  public static ContentValues dtoToContentValues(UserPickerViewDTO dto, String listId) {
    ContentValues values = new ContentValues(5);
    values.put("riqlist_id", listId);
    values.put("riqprofile_id", dto.getProfileId());
    values.put("name", dto.getName());
    values.put("email", dto.getEmail());
    values.put("img_url", dto.getImgUrl());
    return values;
  }
}
