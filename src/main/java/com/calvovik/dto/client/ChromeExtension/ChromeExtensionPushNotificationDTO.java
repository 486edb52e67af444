/*
 * Builds a Chrome notification whose fields Jackson writes in alphabetical order.
 */
package com.calvovik.dto.client.ChromeExtension;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder(alphabetic = true)
public class ChromeExtensionPushNotificationDTO {

    public static class Type{
        public final static String BASIC = "basic";
    }

    private String iconUrl;
    private String title;
    private String message;
    private String contextMessage;
    /**
     * New instances are clickable and use the basic type unless these fields are overwritten.
     */
    private Boolean isClickable = true;
    private List<ChromeActionDTO> buttons;
    private String type = Type.BASIC;
}
