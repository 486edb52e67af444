/*
 * Gives access to the lists table of the content provider. It builds list URIs, queues refreshes
 * of all lists or of one list through RequestService, and provides a broadcast filter for notices
 * about the lists URI. loadAllMapped reads stored lists back into DTOs keyed by id.
 * dtoToContentValues flattens a DTO, including its saved view names, into a row for writing.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.sync.RequestService;
import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.SavedViewDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityLists implements BaseColumns {
  public static final Uri CONTENT_URI =
    Uri.parse("content://com.calvovik.android.contactprovider/lists");

  /**
   * Produces CONTENT_URI/riq_id/<id>, with the id passed through NetworkUtil.encodeUri before it
   * is appended as a path segment.
   */
  private static Uri singleListUri(String riqid) {
    return Uri.withAppendedPath(CONTENT_URI, "riq_id" + "/" +
      NetworkUtil.encodeUri(riqid));
  }

  public static void refreshAllListData(Context context) {
    Intent requestData = new Intent(context, RequestService.class)
      .putExtra("content", 83)
      .putExtra("content_uri", CONTENT_URI);
    RequestService.enqueueWork(context, requestData);
  }

  public static void refreshSingleListData(Context context, String riqListId) {
    Intent requestData = new Intent(context, RequestService.class)
      .putExtra("content", 21)
      .putExtra("content_uri", singleListUri(riqListId));
    RequestService.enqueueWork(context, requestData);
  }

  /**
   * A broadcast matches only if it has the requestservice action, the content scheme and
   * authority, exactly the /lists path, and this directory MIME type. If the type cannot be added,
   * the exception is logged and the filter is returned without a type.
   */
  public static IntentFilter getBroadcastIntentFilter() {
    IntentFilter filter = new IntentFilter("com.calvovik.android.requestservice");
    filter.addDataScheme(CONTENT_URI.getScheme());
    filter.addDataAuthority(CONTENT_URI.getHost(), null);
    filter.addDataPath(CONTENT_URI.getPath(), android.os.PatternMatcher.PATTERN_LITERAL);
    try {
      filter.addDataType("vnd.android.cursor.dir/vnd.calvovik.EntityLists");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      Log.e("EntityLists", "Error preparing Intent filter", e);
    }
    return filter;
  }

  /**
   * Reads only the id, name, last modified time and organization id, not the other columns that
   * dtoToContentValues writes. The result is a HashMap, so callers get no iteration order from it,
   * whatever the query's sort.
   */
  public static Map<String, EntityListDTO> loadAllMapped(Context context) {
    Map<String, EntityListDTO> allEntityListDTOs = new HashMap<String, EntityListDTO>();
    Cursor cursor = null;

    try {
      cursor = context.getContentResolver().query(CONTENT_URI, null, null, null,
        "name" + " ASC");
      if (cursor != null && cursor.moveToFirst()) {
        int riqIdIndex = cursor.getColumnIndex("riq_id");
        int nameIndex = cursor.getColumnIndex("name");
        int lastModifiedIndex = cursor.getColumnIndex("last_modified");
        int orgIdIndex = cursor.getColumnIndex("organization_id");
        do {
          EntityListDTO entityListDTO = new EntityListDTO();
          entityListDTO.setId(cursor.getString(riqIdIndex));
          entityListDTO.setTitle(cursor.getString(nameIndex));
          entityListDTO.setLastModified(cursor.getLong(lastModifiedIndex));
          entityListDTO.setOrganizationId(cursor.getString(orgIdIndex));
          allEntityListDTOs.put(entityListDTO.getId(), entityListDTO);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return allEntityListDTOs;
  }

  /**
   * Null or empty input gives an empty string. Otherwise every name is followed by the separator,
   * so names A and B give A, separator, B, separator, ending with a trailing separator.
   */
  public static String getSavedViewsString( List<SavedViewDTO> savedViews) {
    if (savedViews == null || savedViews.isEmpty()) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    for (SavedViewDTO savedViewDTO : savedViews) {
      // each view name is followed by a separator character
      builder.append(savedViewDTO.getName()).append("\u0018");
    }
    return builder.toString();
  }

  public static ContentValues dtoToContentValues(EntityListDTO entityListDTO) {
    ContentValues listValues = new ContentValues(9);
    listValues.put("riq_id", entityListDTO.getId());
    listValues.put("name", entityListDTO.getTitle());
    listValues.put("last_modified", entityListDTO.getLastModified());
    listValues.put("last_event", entityListDTO.getLastEventDate());
    listValues.put("organization_id", entityListDTO.getOrganizationId());
    // A missing item type is written as an explicit null, so an update through these values also
    // clears any stored type.
    if (entityListDTO.getItemType() != null) {
      listValues.put("item_type", entityListDTO.getItemType().toString());
    }
    else {
      listValues.putNull("item_type");
    }
    listValues.put("item_singular", entityListDTO.getListItemName());
    listValues.put("item_plural", entityListDTO.getListItemsName());

    listValues.put("saved_views", getSavedViewsString(entityListDTO.getSavedViews()));
    return listValues;
  }
}
