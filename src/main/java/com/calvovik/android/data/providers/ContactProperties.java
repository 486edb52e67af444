/*
 * Reads and writes per-person property rows (type and value pairs) in the contact provider's
 * properties table. addPropertiesToPerson queries a person's active rows and adds each one to the
 * DTO. dtoToContentValues turns each of a person's properties into one row, with a normalized
 * san_value produced by sanitizeValue. getBroadcastIntentFilterWithContact builds a filter for
 * requestservice broadcasts that name the properties_with_contact URI.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.PropertyDTO;
import com.calvovik.dto.client.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactProperties implements BaseColumns {
    private static final String TAG = "ContactProperties";

    public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/properties");

    public static final Uri CONTENT_URI_PSEUDO_NAME_WITH_CONTACT = Uri.parse(
            "content://com.calvovik.android.contactprovider/properties_with_contact");

    /**
     * Returns without querying when the person is null or has no id.
     */
    public static void addPropertiesToPerson(PersonDTO person, Context context) {
        if (person == null || StringUtil.isNullOrEmpty(person.getId())) {
            return;
        }

        Cursor propsCursor = null;
        try {
            // The person id is bound as a selection argument, and only rows whose inactive flag is
            // 0 are read.
            propsCursor = context.getContentResolver().query(
                    CONTENT_URI,
                    new String[]{"type", "value"},
                    "riq_personid = ? AND INACTIVE == 0",
                    new String[]{person.getId()},
                    null);

            // An empty result leaves the person's properties unchanged.
            if (propsCursor.moveToFirst()) {
                int typeIndex = propsCursor.getColumnIndex("type");
                int valueIndex = propsCursor.getColumnIndex("value");

                do {
                    String type = propsCursor.getString(typeIndex);
                    String value = propsCursor.getString(valueIndex);

                    person.addProperty(type, value);
                } while (propsCursor.moveToNext());
            }
        } finally {
            if (propsCursor != null) {
                propsCursor.close();
            }
        }
    }

    /**
     * Appends rows to the given list and returns that same list, so rows for several people can
     * collect in one batch; when null is passed, a new list is created.
     */
    public static List<ContentValues> dtoToContentValues(PersonDTO person,
                                                         List<ContentValues> previousListToPopulate) {
        List<ContentValues> result = previousListToPopulate;

        if (result == null) {
            result = new ArrayList<ContentValues>();
        }

        for (PropertyDTO prop : person.getProperties()) {
            ContentValues cv = new ContentValues();
            cv.put("riq_personid", person.getId());

            // A liid property that has liurl metadata is stored as a liurl row holding the URL in
            // place of the id.
            if ("liid".equals(prop.getKey())
                    && !TextUtils.isEmpty(prop.getMetaData("liurl"))) {
                cv.put("type", "liurl");
                cv.put("value", prop.getMetaData("liurl"));
                cv.put("inactive", prop.isInactive());
            } else {
                cv.put("type", prop.getKey());
                cv.put("value", prop.getValue());
                cv.put("inactive", prop.isInactive());
            }

            // The stype metadata entry is copied to source_type only when it is non-empty.
            Map<String, String> metaData = prop.getMetadata();

            if (metaData != null) {
                final String sourceType = metaData.get("stype");

                if (!TextUtils.isEmpty(sourceType)) {
                    cv.put("source_type", sourceType);
                }
            }

            // san_value is always computed from the property's own key and value, so for a liid
            // rewritten to liurl it holds the trimmed id, not the URL.
            String sanitizedVal = sanitizeValue(prop.getKey(), prop.getValue());

            cv.put("san_value", sanitizedVal);

            result.add(cv);
        }

        return result;
    }

    public static String sanitizeValue(String propertyKey, final String value) {
        if ((propertyKey == null) || (value == null)) {
            return null;
        }

        String sanitizedValue = value;
        switch (propertyKey) {
            case "liid":
                sanitizedValue = value.trim();
                break;

            case "phone":
                sanitizedValue = PhoneNumberUtils.stripSeparators(value);
                break;

            case "email":
                // Locale.US keeps lower-casing independent of the device locale, which for example
                // would change 'I' differently in Turkish.
                sanitizedValue = value.toLowerCase(Locale.US).trim();
                break;
        }
        return sanitizedValue;
    }

    /**
     * use as part of IntentFilter when registering a BroadcastReceiver to get notified
     * when records in {@link ContactProperties#CONTENT_URI_PSEUDO_NAME_WITH_CONTACT} are updated.  The IntentFilter
     * helps ensure that Broadcasts are sent only if they're intended for you
     *
     * @return an IntentFilter that does a matchData on Intents targeted for {@link ContactProperties#CONTENT_URI_PSEUDO_NAME_WITH_CONTACT}
     */
    public static IntentFilter getBroadcastIntentFilterWithContact() {
        // A matching Intent needs the requestservice action, the same scheme, host and exact
        // literal path, and the MIME type added below.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvovik.android.requestservice");
        filter.addDataScheme(CONTENT_URI_PSEUDO_NAME_WITH_CONTACT.getScheme());
        // A null port lets the authority match on any port.
        filter.addDataAuthority(
                CONTENT_URI_PSEUDO_NAME_WITH_CONTACT.getHost(), null);
        filter.addDataPath(
                CONTENT_URI_PSEUDO_NAME_WITH_CONTACT.getPath(),
                PatternMatcher.PATTERN_LITERAL);

        // The exception is checked; when it occurs it is logged and the filter is returned without
        // a data type.
        try {
            filter.addDataType("vnd.android.cursor.dir/vnd.calvovik.ContactProperties");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Error preparing Intent filter", e);
        }

        return filter;
    }
}
