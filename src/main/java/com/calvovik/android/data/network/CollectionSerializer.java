package com.calvovik.android.data.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Writes collections as JSON arrays but leaves empty ones out of request bodies, so that an
 * empty list never overwrites the server's value.
 */
class CollectionSerializer implements JsonSerializer<Collection<?>> {

    @Override
    public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null || src.isEmpty()) {
            return null;
        }
        Type elementType = typeOfSrc instanceof ParameterizedType
                ? ((ParameterizedType) typeOfSrc).getActualTypeArguments()[0] : null;
        JsonArray array = new JsonArray();
        for (Object element : src) {
            array.add(element == null || !(elementType instanceof Class)
                    ? context.serialize(element) : context.serialize(element, elementType));
        }
        return array;
    }
}
