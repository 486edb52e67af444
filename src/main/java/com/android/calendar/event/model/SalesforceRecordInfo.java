package com.android.calendar.event.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

import org.json.JSONObject;

/**
 * Container for an entity record: Who / What / To.
 */
public class SalesforceRecordInfo implements Parcelable {
    public String mType;
    public String mId;
    public String mName;

    public SalesforceRecordInfo(String type, String id, String name) {
        mType = type;
        mId = id;
        mName = name;
    }

    /**
     * Reads type, id and name in the order writeToParcel writes them.
     */
    protected SalesforceRecordInfo(Parcel in) {
        mType = in.readString();
        mId = in.readString();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mId);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<SalesforceRecordInfo> CREATOR
            = new Parcelable.Creator<SalesforceRecordInfo>() {
        public SalesforceRecordInfo createFromParcel(Parcel in) {
            return new SalesforceRecordInfo(in);
        }

        public SalesforceRecordInfo[] newArray(int size) {
            return new SalesforceRecordInfo[size];
        }
    };

    /**
     * Creates a {@link SalesforceRecordInfo} by parsing a {@link ReadableMap},
     * which is the JS representation of the Java HashMap.
     *
     * @param recordInfo A {@link ReadableMap} equivalent to a HashMap.
     * @return A {@link SalesforceRecordInfo} object representing the provided entity.
     */
    public static SalesforceRecordInfo parseRecordInfoFromReadableMap(ReadableMap recordInfo) {
        if (recordInfo == null) {
            return null;
        }
        // A missing type or name becomes "" rather than null, so only the id can be null.
        final String type = ReactBridgeHelper.getString(recordInfo, "recordType", ""); // type is optional
        String id = ReactBridgeHelper.getString(recordInfo, "recordId");
        String name = ReactBridgeHelper.getString(recordInfo, "recordName", ""); // name is optional

        // Without an id there is no record.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new SalesforceRecordInfo(type, id, name);
    }

    /**
     * A JSON null or missing key counts as absent: the id becomes null, type and name become "". A
     * null recordInfo throws instead of returning null.
     */
    public static SalesforceRecordInfo parseRecordInfoFromJSONObject(JSONObject recordInfo) {
        String id = recordInfo.isNull("recordId") ? null : recordInfo.optString("recordId");
        String type = recordInfo.isNull("recordType") ? "" : recordInfo.optString("recordType");
        String name = recordInfo.isNull("recordName") ? "" : recordInfo.optString("recordName");

        // Without an id there is no record.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new SalesforceRecordInfo(type, id, name);
    }
}
