/*
 * Serializes each element through the context using its runtime class instead of the declared
 * element type. Null elements become JSON null.
 */
package com.calvovik.android.data.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Writes every element of a collection as its own class, so that a list declared with a base
 * DTO type still sends each subclass's fields.
 */
class CollectionSerializer implements JsonSerializer<Collection<?>> {

    @Override
    public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        for (Object element : src) {
            // Null is handled first because getClass needs an instance. Example: a list declared
            // with a base type and holding a subclass object writes that subclass's own fields
            // too.
            array.add(element == null ? JsonNull.INSTANCE : context.serialize(element, element.getClass()));
        }
        return array;
    }
}
