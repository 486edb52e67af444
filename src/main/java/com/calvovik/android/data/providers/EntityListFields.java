/*
 * Maps list field definitions to list_fields rows, and looks up a list's Status and Owner field
 * ids in that table. Choice lists are flattened into one enum_list string by collapseEnumList and
 * split again by expandEnumList, so the two methods must agree on the separator.
 */
package com.calvovik.android.data.providers;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.calvovik.dto.client.FieldDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 1:1 map to the backing database
 * 
 * This class defines the constants and helper methods associated with the list Fields
 */
public class EntityListFields implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse( "content://com.calvovik.android.contactprovider/list_fields" );

    /**
     * Appends each entry followed by "|||", including after the last one; for example, [A, B]
     * gives "A|||B|||", and null or empty gives "". An entry that itself contains "|||" splits
     * into several entries on expansion.
     */
    public static String collapseEnumList ( List<String> enumList ) {
        if ( enumList == null ) return "";
        if ( enumList.isEmpty() ) return "";
        StringBuilder builder = new StringBuilder();
        for ( String field: enumList ) {
            builder.append ( field );
            builder.append ( "|||" );
        }
        return builder.toString();
    }

    public static List<String> expandEnumList ( String enumList ) {
        if ( TextUtils.isEmpty(enumList) ) {
            return new ArrayList<String>();
        }
        // String.split drops trailing empty strings, so "A|||B|||" becomes [A, B], and a trailing
        // empty entry is lost the same way. Arrays.asList returns a fixed-size list, unlike the
        // ArrayList returned for empty input.
        String[] array = enumList.split("\\|\\|\\|");
        return Arrays.asList(array);
    }
    
    /**
     * Returns riq_id from the first list_fields row of this list whose field_type is the Status
     * name. It returns null when nothing matches or when the context or resolver is missing. The
     * cursor is closed in every case.
     */
    @SuppressLint("Range")
    public static String getStatusFieldId ( String listId, Context context ) {
        String statusFieldId = null;
        if ( context == null || context.getContentResolver() == null ) {
            return statusFieldId;
        }

        Cursor cursor = null; 
        try { 
            cursor = context.getContentResolver()
                    .query( CONTENT_URI, 
                            null, 
                            "riqlist_id = ? AND field_type = ?", 
                            new String[] { listId, FieldDTO.FieldType.Status.name() }, 
                            null); 
            if (cursor != null && cursor.moveToFirst()) { 
                statusFieldId = cursor.getString(cursor.getColumnIndex("riq_id")); 
            } 
        } finally { 
            if ( cursor != null ) {
                cursor.close(); 
            }
        } 
        
        return statusFieldId;
    }

    /**
     * Same query as getStatusFieldId but for the Owner type; here the context must be non-null.
     */
    @SuppressLint("Range")
    public static String getOwnerFieldId ( String listId, Context context ) {
        String ownerFieldId = null;

        Cursor cursor = null; 
        try { 
            cursor = context.getContentResolver()
                    .query( CONTENT_URI, 
                            null, 
                            "riqlist_id = ? AND field_type = ?", 
                            new String[] { listId, FieldDTO.FieldType.Owner.name() }, 
                            null);
            if (cursor != null && cursor.moveToFirst()) { 
               ownerFieldId = cursor.getString(cursor.getColumnIndex("riq_id"));
            } 
        } finally { 
            if ( cursor != null ) {
                cursor.close ();
            }
        } 
        return ownerFieldId;
    }

    /**
     * field_type and data_type store enum names, which is what the Status and Owner lookups query
     * for, so getFieldType and getFieldDataType must be non-null. Booleans become 1 or 0 for the
     * INTEGER columns.
     */
    public static ContentValues dtoToContentValues(FieldDTO listField) {
        ContentValues cv = new ContentValues(9);
        cv.put("field_type", listField.getFieldType().name());
        cv.put("name", listField.getName());
        cv.put("riq_id", listField.getId());
        cv.put("riqlist_id", listField.getEntityListId());
        cv.put("enum_list", collapseEnumList(listField.getList()));
        cv.put("format", listField.getFormat());
        cv.put("date_format", listField.getDateFormat());
        cv.put("data_type", listField.getFieldDataType().name());
        cv.put("item_type_id", listField.getItemTypeId());
        cv.put("is_metric_editable", listField.isMetricEditable() ? 1 : 0);
        cv.put("is_currency", listField.isCurrency() ? 1 : 0);
        cv.put("currency_format", listField.getCurrencyFormat());
        return cv;
    }
}
