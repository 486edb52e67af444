/*
 * Describes a recent person or company contact by id, name, detail and image URL, and can be sent
 * as a user message payload.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

public class RecentContactDTO extends AbstractDTO implements UserMessagePayload {

    public static enum RecentContactType {
        Person,
        Company
    }

    private String itemId;
    private RecentContactType type;
    private String detail;
    private String name;
    private String imgUrl;

}
