/*
 * Converts data between React Native bridge types and plain Java collections or org.json objects,
 * in both directions, and loads JSON arrays from app assets. Conversions recurse: toMap and toList
 * descend through toObject's cases, readableMapToJson and convertArrayToJson call each other, and
 * jsonToWritableMap and jsonArrayToWritableArray call each other. readableMapToWritableMap chains
 * two of them, going ReadableMap to JSONObject to WritableMap. Several methods return null for
 * empty input instead of an empty container, so callers must handle null for both missing and
 * empty data. All members are static and hold no state.
 */
package com.salesforce.chatter.reactnative;

import android.content.res.AssetManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxReactNativeDataHelper {
    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private InboxReactNativeDataHelper() {}

    /**
     * Builds a HashMap by walking the key iterator and handing each value to toObject, so nested
     * maps and arrays become nested Maps and Lists.
     */
    public static Map<String, Object> toMap(ReadableMap readableMap) {
        if (readableMap == null) return null;
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        // An empty map yields null rather than an empty HashMap, so an empty nested map also shows
        // up as a null value in its parent.
        if (!iterator.hasNextKey()) return null;
        Map<String, Object> map = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            map.put(key, toObject(readableMap, key));
        }
        return map;
    }

    /**
     * Reads one key according to its bridge type and returns the matching Java object; any type
     * outside the listed cases throws IllegalArgumentException naming the key.
     */
    public static Object toObject(ReadableMap readableMap, String key) {
        if (readableMap == null) return null;
        Object value;
        ReadableType type = readableMap.getType(key);
        switch (type) {
            case Null:
                value = null;
                break;
            case Boolean:
                value = readableMap.getBoolean(key);
                break;
            case Number:
                // The bridge only holds doubles, so a whole number that survives an int round trip
                // is returned as Integer: 3.0 gives Integer 3, 3.5 stays Double 3.5, and 1e10
                // narrows to 2147483647, which differs, so it stays Double.
                double num = readableMap.getDouble(key);
                int inum = (int) num;
                // The (Object) cast stops the conditional from applying numeric promotion, which
                // would turn inum back into a double and lose the Integer result.
                value = (num == inum) ? (Object) inum : num;
                break;
            case String:
                value = readableMap.getString(key);
                break;
            case Map:
                value = toMap(readableMap.getMap(key));
                break;
            case Array:
                value = toList(readableMap.getArray(key));
                break;
            default:
                throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
        }
        return value;
    }

    /**
     * Uses the same type rules as toObject, including the Integer narrowing; unlike toMap, an
     * empty array gives an empty list, and null elements stay as null entries so indexes line up.
     */
    public static List<Object> toList(ReadableArray readableArray) {
        if (readableArray == null) return null;
        List<Object> array = new ArrayList<>(readableArray.size());
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    array.add(null);
                    break;
                case Boolean:
                    array.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    double num = readableArray.getDouble(i);
                    int inum = (int) num;
                    if (num == inum) {
                        array.add(inum);
                    } else {
                        array.add(num);
                    }
                    break;
                case String:
                    array.add(readableArray.getString(i));
                    break;
                case Map:
                    array.add(toMap(readableArray.getMap(i)));
                    break;
                case Array:
                    array.add(toList(readableArray.getArray(i)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with index: " + i + ".");
            }
        }
        return array;
    }

    /**
     * A null map gives null while an empty map gives an empty JSONObject, and every number is
     * written as a double, so 3 comes out as 3.0.
     */
    public static JSONObject readableMapToJson(ReadableMap readableMap) {
        JSONObject obj = new JSONObject();
        if (readableMap == null) return null;
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        if (!iterator.hasNextKey()) return obj;
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            // A JSONException affects only the current key: it is caught and the loop continues,
            // leaving that key out of the result.
            try {
                switch (type) {
                    case Null:
                        obj.put(key, null);
                        break;
                    case Boolean:
                        obj.put(key, readableMap.getBoolean(key));
                        break;
                    // Numbers are read as doubles, as array elements are.
                    case Number:
                        obj.put(key, readableMap.getDouble(key));
                        break;
                    case String:
                        obj.put(key, readableMap.getString(key));
                        break;
                    case Map:
                        obj.put(key, readableMapToJson(readableMap.getMap(key)));
                        break;
                    case Array:
                        obj.put(key, convertArrayToJson(readableMap.getArray(key)));
                        break;
                }
            } catch (JSONException ex) {
            }
        }
        return obj;
    }

    /**
     * There is no Null case, so null elements are not copied and the result can be shorter than
     * the input: [1, null, 2] becomes [1.0, 2.0]. A JSONException from a nested element
     * propagates, making readableMapToJson drop the whole key.
     */
    private static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(readableMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Returns null for both a null object and an object with no keys. Long values are stored as
     * doubles. Types not listed, such as JSONObject.NULL, are skipped.
     */
    public static WritableMap jsonToWritableMap(JSONObject jsonObject) {
        WritableMap map = new WritableNativeMap();
        if (jsonObject == null) return null;
        // Values are dispatched by runtime class; org.json holds whole numbers that fit an int as
        // Integer, larger ones as Long and fractions as Double, which is why all three are
        // handled.
        Iterator<String> iterator = jsonObject.keys();
        if (!iterator.hasNext()) return null;
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The catch is per key, so one entry that fails does not stop the rest.
            try {
                Object value = jsonObject.get(key);
                if (value == null) {
                    map.putNull(key);
                } else if (value instanceof Boolean) {
                    map.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    map.putDouble(key, ((Long) value).doubleValue());
                } else if (value instanceof Double) {
                    map.putDouble(key, (Double) value);
                } else if (value instanceof String) {
                    map.putString(key, (String) value);
                } else if (value instanceof JSONObject) {
                    // A nested JSONObject with no keys converts to null, and that null is what
                    // putMap receives.
                    map.putMap(key, jsonToWritableMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    map.putArray(key, jsonArrayToWritableArray((JSONArray) value));
                }
            } catch (JSONException ex) {
            }
        }
        return map;
    }

    /**
     * The array counterpart of jsonToWritableMap, pushing elements in index order; a null or empty
     * array returns null, so an empty nested array reaches its parent as null.
     */
    public static WritableArray jsonArrayToWritableArray(JSONArray jsonArray) {
        WritableArray writableArray = new WritableNativeArray();
        if (jsonArray == null) return null;
        if (jsonArray.length() <= 0) return null;
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                Object value = jsonArray.get(i);
                if (value == null) {
                    writableArray.pushNull();
                } else if (value instanceof Boolean) {
                    writableArray.pushBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    writableArray.pushInt((Integer) value);
                } else if (value instanceof Long) {
                    // A Long is pushed as a double: 5000000000 does not fit an int, so it becomes
                    // 5.0E9.
                    writableArray.pushDouble(((Long) value).doubleValue());
                } else if (value instanceof Double) {
                    writableArray.pushDouble((Double) value);
                } else if (value instanceof String) {
                    writableArray.pushString((String) value);
                } else if (value instanceof JSONObject) {
                    writableArray.pushMap(jsonToWritableMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    writableArray.pushArray(jsonArrayToWritableArray((JSONArray) value));
                }
            } catch (JSONException ex) {
                // no-op
            }
        }
        return writableArray;
    }

    /**
     * Goes through JSON, so empty maps come back as null. Null
     * keys are lost as well.
     */
    public static WritableMap readableMapToWritableMap(ReadableMap readableMap) {
        if (readableMap == null) return null;
        // Numbers leave readableMapToJson as doubles and reach jsonToWritableMap as Double, so
        // whole numbers come back as doubles, not ints.
        JSONObject jsonObject = readableMapToJson(readableMap);
        WritableMap writableMap = jsonToWritableMap(jsonObject);
        return writableMap;
    }

    private static JSONObject loadJSONFromAsset(ReactApplicationContext context, String filename) throws IOException, JSONException {
        AssetManager manager = context.getApplicationContext().getAssets();
        InputStream is = manager.open(filename);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json;
        json = new String(buffer, "UTF-8");
        JSONObject jsonObject = new JSONObject(json);
        return jsonObject;
    }

    /**
     * Reads the asset into a buffer sized by available(), decodes it as UTF-8 and parses it as a
     * JSON array; IOException and JSONException go to the caller.
     */
    private static JSONArray loadJSONArrayFromAsset(ReactApplicationContext context, String filename) throws IOException, JSONException {
        AssetManager manager = context.getApplicationContext().getAssets();
        InputStream is = manager.open(filename);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json;
        json = new String(buffer, "UTF-8");
        JSONArray jsonArray = new JSONArray(json);
        return jsonArray;
    }

    /**
     * An asset holding an empty array yields null here, not an empty WritableArray.
     */
    public static WritableArray getSampleData(ReactApplicationContext context, String filename) throws IOException, JSONException {
        JSONArray jsonArray = loadJSONArrayFromAsset(context, filename);
        return jsonArrayToWritableArray(jsonArray);
    }
}
