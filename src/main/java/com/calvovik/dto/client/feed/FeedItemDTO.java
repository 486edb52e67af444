/*
 * A feed entry whose payload is typed Object; the type string tells a reader which DTO class to
 * cast object to.
 */
package com.calvovik.dto.client.feed;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One item of the feed: its type name ("notification", "tracking_notification",
 * "elm_notification", "suggested_fup"), its time, and the DTO of that type.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class FeedItemDTO {
    private String type;
    private long timestamp;
    private Object object;
}
