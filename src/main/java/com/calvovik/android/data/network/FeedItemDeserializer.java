/*
 * Gson deserializer for feed items. It reads type and timestamp by hand, then picks the class of
 * the nested object from the type string through objectClass, which knows three type names. The
 * object itself goes through the context, so adapters registered on the same Gson apply to it.
 */
package com.calvovik.android.data.network;

import com.calvovik.dto.client.feed.FeedEmailTrackingDTO;
import com.calvovik.dto.client.feed.FeedItemDTO;
import com.calvovik.dto.client.feed.FeedSuggestedFollowupDTO;
import com.calvovik.dto.client.feed.FeedUserNotificationDTO;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a feed item's object as the DTO its type names. An item of another type keeps no object,
 * which is how FeedResponse drops it.
 */
class FeedItemDeserializer implements JsonDeserializer<FeedItemDTO> {

    @Override
    public FeedItemDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject item = json.getAsJsonObject();
        JsonElement typeElement = item.get("type");
        // A missing or null type gives null, which objectClass also maps to no class.
        String type = typeElement == null || typeElement.isJsonNull() ? null : typeElement.getAsString();
        JsonElement timeElement = item.get("timestamp");
        // A missing or null timestamp becomes 0.
        long timestamp = timeElement == null || timeElement.isJsonNull() ? 0L : timeElement.getAsLong();
        Class<?> objectClass = objectClass(type);
        JsonElement objectElement = item.get("object");
        // The object is read only when its class is known and the element is present and not JSON
        // null; in every other case the item is built with null.
        Object object = objectClass == null || objectElement == null || objectElement.isJsonNull()
                ? null : context.deserialize(objectElement, objectClass);
        return new FeedItemDTO(type, timestamp, object);
    }

    private static Class<?> objectClass(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "tracking_notification":
                return FeedEmailTrackingDTO.class;
            case "elm_notification":
                return FeedUserNotificationDTO.class;
            case "suggested_fup":
                return FeedSuggestedFollowupDTO.class;
            default:
                return null;
        }
    }
}
