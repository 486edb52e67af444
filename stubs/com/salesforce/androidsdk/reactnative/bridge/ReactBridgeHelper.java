/*
 * Stand-in for ReactBridgeHelper of the Salesforce Mobile SDK's React Native library (not served
 * on any registry the project may use): conversions between React Native bridge values and Java or
 * JSON values, only those the app calls. Maps it builds are JavaOnlyMap/JavaOnlyArray, which need
 * no native code.
 */
package com.salesforce.androidsdk.reactnative.bridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReactBridgeHelper {

    /** Answers JavaScript with the object as a map. */
    public static void invokeSuccess(Callback callback, JSONObject result) {
        callback.invoke(toMap(result));
    }

    /** The JSON object text as a map; null for text that is not a JSON object. */
    public static WritableMap convertJsonStringToMap(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static String getString(ReadableMap map, String key) {
        return getString(map, key, null);
    }

    /** The string under key, or defaultValue when the map has no such key or it is null. */
    public static String getString(ReadableMap map, String key, String defaultValue) {
        return map != null && map.hasKey(key) && !map.isNull(key) ? map.getString(key) : defaultValue;
    }

    public static List<String> toJavaStringList(ReadableArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.isNull(i) ? null : array.getString(i));
        }
        return list;
    }

    public static Map<String, String> toJavaStringStringMap(ReadableMap map) {
        Map<String, String> result = new HashMap<>();
        for (ReadableMapKeySetIterator keys = map.keySetIterator(); keys.hasNextKey(); ) {
            String key = keys.nextKey();
            result.put(key, getString(map, key));
        }
        return result;
    }

    private static JavaOnlyMap toMap(JSONObject object) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == null || value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static JavaOnlyArray toArray(JSONArray array) {
        JavaOnlyArray list = new JavaOnlyArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                list.pushMap(toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                list.pushArray(toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                list.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                list.pushDouble(((Number) value).doubleValue());
            } else if (value == null || value == JSONObject.NULL) {
                list.pushNull();
            } else {
                list.pushString(value.toString());
            }
        }
        return list;
    }
}
