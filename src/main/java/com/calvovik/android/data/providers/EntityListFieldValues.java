/*
 * Maps a list member's field values to list_field_values rows, and builds the URIs and filter used
 * to delete, refresh and observe them. dtoToContentValues turns one member into one row per field.
 * refreshData queues a RequestService job for one list and member, and getBroadcastIntentFilter
 * matches the action com.calvovik.android.requestservice.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.sync.RequestService;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.storage.AssetViewDTO;

import java.util.List;
import java.util.Map;

/**
 * This class defines the constants and helper methods associated with the list member Field Values
 */
public class EntityListFieldValues implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/list_field_values");

    /**
     * Appends the list id and the member id as two path segments, each run through
     * NetworkUtil.encodeUri. For example, ids L1 and M2 give .../list_field_values/L1/M2 when
     * encoding leaves them unchanged.
     */
    public static Uri singleListFieldUri(String listId, String listMemberId) {
        return Uri.withAppendedPath(CONTENT_URI, NetworkUtil.encodeUri(listId) + "/" + NetworkUtil.encodeUri(listMemberId));
    }

    /**
     * Deletes every stored value of one member in one list and returns the row count reported by
     * the resolver.
     */
    public static int deleteByListMemberId ( String listId, String listMemberId, Context context ) {
        return context.getContentResolver().delete( CONTENT_URI, "riqlist_id = ? AND riqmember_id = ?", new String[]{listId, listMemberId} );
    }


    /*
        Sync and Broadcast Infrastructure
     */

    public static void refreshData(Context context, String listId, String listMemberId){
        // Content code 69 and the per-member URI are the only inputs passed to RequestService.
        Intent serviceIntent = new Intent(context, RequestService.class);
        serviceIntent.putExtra("content", 69);
        serviceIntent.putExtra("content_uri", singleListFieldUri(listId, listMemberId));
        RequestService.enqueueWork(context, serviceIntent);
    }

    public static IntentFilter getBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter( "com.calvovik.android.requestservice" );
        return filter;
    }

    /**
     * Builds one row per map entry; a member with no field-value map gives an empty array. For a
     * field that has assets, the value column holds the Gson JSON of the asset list instead of the
     * map's string, or an empty string if serialization throws. Example: entry f1 -> "42" with no
     * assets yields f1, the member's list id, the member's id and the value "42".
     */
    public static ContentValues[] dtoToContentValues(EntityListMemberDTO listMember) {
        Map<String, String> entries = listMember.getFieldValues();
        if ( entries == null ) return new ContentValues[0];
        ContentValues[] cvArray = new ContentValues[entries.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            cvArray[index] = new ContentValues(4);
            cvArray[index].put("riqlistfield_id", entry.getKey());
            cvArray[index].put("riqlist_id", listMember.getEntityListId());
            cvArray[index].put("riqmember_id", listMember.getId());
            List<AssetViewDTO> assetViews = listMember.getAssetsForField ( entry.getKey() );
            if ( assetViews == null || assetViews.isEmpty() ) {
                cvArray[index].put( "value", entry.getValue() );
            } else {
                String valueInString;
                try {
                    valueInString = NetworkUtil.sGson.toJson(assetViews);
                } catch (JsonParseException jpe) {
                    Log.e("EntityListFieldValues", "Error storing assets", jpe);
                    valueInString = "";
                }
                cvArray[index].put( "value", valueInString );
            }
            ++index;
        }
        return cvArray;
    }
}
