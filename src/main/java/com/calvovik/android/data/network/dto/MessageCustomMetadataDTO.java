/*
 * Holds optional per-message extras, an event request and a reminder. It moves them as JSON
 * through NetworkUtil.sGson, or between components as a Parcelable. A JsonParseException in
 * newInstance or toJson is logged, and the method then returns an empty object or "{}" instead of
 * throwing.
 */
package com.calvovik.android.data.network.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.calvovik.android.data.network.NetworkUtil;

public class MessageCustomMetadataDTO implements Parcelable {

    public EventRequestDTO eventRequest;
    public RemindMe remindMe;

    public MessageCustomMetadataDTO() {
    }

    public static MessageCustomMetadataDTO newInstance(String customMetadataJson) {
        // Null or empty input skips parsing. Both that case and a parse failure give a new
        // instance whose two fields are null. On failure the whole JSON text is written to the
        // log.
        if (!TextUtils.isEmpty(customMetadataJson)) {
            try {
                return NetworkUtil.sGson.fromJson(customMetadataJson, MessageCustomMetadataDTO.class);
            } catch (JsonParseException e) {
                Log.e("MsgCustomMetadataDTO", "Failed to convert Json string to MessageCustomMetadataDTO: '" + customMetadataJson + "'", e);
            }
        }
        return new MessageCustomMetadataDTO();
    }

    public String toJson() {
        String result = "{}";
        try {
            // If serialization throws JsonParseException, the preset "{}" is returned, so callers
            // get an empty JSON object rather than an exception.
            result = NetworkUtil.sGson.toJson(MessageCustomMetadataDTO.this);
        } catch (JsonParseException e) {
            Log.e("MsgCustomMetadataDTO", "Failed to convert MessageCustomMetadataDTO to Json", e);
        }
        return result;
    }

    // ---------------------------------------------------- Parcelable API Start ------------------------------------------------------------------------ //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each nested object's class name and accepts null, so either
        // field may be unset. The constructor below must read the two values in this same order.
        dest.writeParcelable(eventRequest, 0);
        dest.writeParcelable(remindMe, 0);
    }

    public static final Parcelable.Creator<MessageCustomMetadataDTO> CREATOR = new
            Parcelable.Creator<MessageCustomMetadataDTO>() {
        public MessageCustomMetadataDTO createFromParcel(Parcel in) {
            return new MessageCustomMetadataDTO(in);
        }

        public MessageCustomMetadataDTO[] newArray(int size) {
            return new MessageCustomMetadataDTO[size];
        }
    };

    protected MessageCustomMetadataDTO(Parcel in) {
        // Each read uses the nested class's own class loader so that the stored class name can be
        // resolved.
        this.eventRequest = in.readParcelable(EventRequestDTO.class.getClassLoader());
        this.remindMe = in.readParcelable(RemindMe.class.getClassLoader());
    }
    // ---------------------------------------------------- Parcelable API End ------------------------------------------------------------------------ //

}
