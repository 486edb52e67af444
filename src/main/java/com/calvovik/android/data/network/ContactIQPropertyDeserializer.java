/*
 * Gson deserializer that reads one ContactIQ property object field by field into a
 * ContactIQPropertyDTO. The name is read first because it decides how the value is read: a list of
 * social profile DTOs for the exact, case-sensitive name "social", and a string for any other
 * name. The string helper turns an absent field or JSON null into null.
 */
package com.calvovik.android.data.network;

import com.calvovik.dto.client.ContactIQPropertyDTO;
import com.calvovik.dto.client.ContactIQSocialPropertyDTO;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A ContactIQ property's value is a string, except for "social", whose value is the list of
 * social profiles.
 */
class ContactIQPropertyDeserializer implements JsonDeserializer<ContactIQPropertyDTO> {
    /**
     * Captures the generic list type through an anonymous TypeToken subclass, because
     * List<ContactIQSocialPropertyDTO>.class cannot be written and Gson needs the element type.
     */
    private static final Type SOCIAL_LIST = new TypeToken<List<ContactIQSocialPropertyDTO>>() {}.getType();

    @Override
    public ContactIQPropertyDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Anything but a JSON object, JSON null included, yields null.
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        ContactIQPropertyDTO property = new ContactIQPropertyDTO();
        property.setName(string(object.get("name")));
        property.setDisplayValue(string(object.get("displayValue")));
        JsonElement primary = object.get("primary");
        // An absent or null primary flag counts as false.
        property.setPrimary(primary != null && !primary.isJsonNull() && primary.getAsBoolean());
        JsonElement value = object.get("value");
        if (value != null && !value.isJsonNull()) {
            if ("social".equals(property.getName())) {
                property.setValue(context.<List<ContactIQSocialPropertyDTO>>deserialize(value, SOCIAL_LIST));
            } else {
                property.setValue(string(value));
            }
        }
        return property;
    }

    private static String string(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Primitives keep their text, so 42 becomes "42" and true becomes "true"; objects and
        // arrays become their JSON text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
