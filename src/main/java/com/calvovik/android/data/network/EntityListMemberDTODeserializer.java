/*
 * Gson deserializer for list members. A separate Gson reads the member's fields, and then each
 * asset in the member's asset list is filed again through addAsset under its own field id.
 */
package com.calvovik.android.data.network;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.storage.AssetViewDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads a list member and then files each of its assets under the field it belongs to, which the
 * field screens look up (the asset map is not part of the JSON).
 */
class EntityListMemberDTODeserializer implements JsonDeserializer<EntityListMemberDTO> {
    /**
     * The member's own fields, read without this deserializer.
     */
    private static final Gson sMemberGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new MillisDateAdapter())
            .create();

    @Override
    public EntityListMemberDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Reading through the separate Gson rather than the context keeps this deserializer from
        // being called again for the same member. Inside it only the millisecond Date adapter
        // applies. A JSON null gives a null member, and that member is returned as is.
        EntityListMemberDTO member = sMemberGson.fromJson(json, EntityListMemberDTO.class);
        if (member != null && member.getAssets() != null) {
            // The loop walks a copy, so it is unaffected by whatever addAsset does to the member's
            // own collection.
            for (AssetViewDTO asset : new ArrayList<>(member.getAssets())) {
                member.addAsset(asset.getFieldId(), asset);
            }
        }
        return member;
    }
}
