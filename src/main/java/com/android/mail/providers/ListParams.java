package com.android.mail.providers;

import org.json.JSONException;
import org.json.JSONObject;

/** How many rows a list query wants and whether it may go to the network for more. */
public class ListParams {
    public static final int NO_LIMIT = -1;

    public final int mLimit;
    public final boolean mUseNetwork;

    public ListParams(int limit, boolean useNetwork) {
        mLimit = limit;
        mUseNetwork = useNetwork;
    }

    /** The params as the listParams query parameter of a list uri carries them. */
    public String serialize() {
        try {
            JSONObject o = new JSONObject();
            o.put("limit", mLimit);
            o.put("use-network", mUseNetwork);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The params of a serialize() string, or null for null or a malformed string. */
    public static ListParams newinstance(String serialized) {
        if (serialized == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(serialized);
            return new ListParams(o.getInt("limit"), o.getBoolean("use-network"));
        } catch (JSONException e) {
            return null;
        }
    }
}
