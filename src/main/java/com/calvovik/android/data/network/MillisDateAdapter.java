/*
 * Gson adapter for Date in both directions. A Date is written as its epoch milliseconds and read
 * back from a JSON number, so 1000 becomes one second after the epoch.
 */
package com.calvovik.android.data.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The backend sends and takes dates as milliseconds since the epoch.
 */
class MillisDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsLong fails with a runtime exception for non-numeric text, arrays or objects. Any
        // such failure is rethrown as JsonParseException carrying the offending JSON text.
        try {
            return new Date(json.getAsLong());
        } catch (RuntimeException e) {
            throw new JsonParseException("Not a time in milliseconds: " + json, e);
        }
    }
}
