/*
 * Describes one action as a type string plus string properties, which Jackson serializes in
 * alphabetical order.
 */
package com.calvovik.dto.client.ChromeExtension;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Map;

@JsonPropertyOrder( alphabetic = true )
public class ActionDTO {
    /**
     * Action properties, keyed by {@link PropertyKey} values
     */
    private Map< String, String > properties;
    /**
     * @see ActionType
     */
    private String                type;

    /**
     * Known values for the type field. The field is a plain String, so any other value can still
     * be set.
     */
    public static class ActionType {
        public final static String CALL_PHONE  = "call_phone";
        public final static String MUTE_THREAD = "mute_thread";
    }

    ;

    /**
     * Known keys for the properties map. For example, a call_phone action would carry its number
     * under the key phone.
     */
    public static class PropertyKey {
        public final static String PHONE_NUMBER = "phone";
        public final static String PIXEL_ID     = "pixel_id";
        public final static String MESSAGE_ID   = "message_id";
    }

    ;
}
