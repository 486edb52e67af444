/*
 * Content for a like card: the likes and the liked event's author URN, plus inherited comments.
 * With no equals of its own, CardContent's equals applies, which compares only event key and main
 * text.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.SocialActionDTO;

import java.util.Collections;
import java.util.List;

public class LikeCardContent extends CommentableCardContent {

    private List<SocialActionDTO> likes = Collections.emptyList();
    private String eventAuthorURN;

    public LikeCardContent() {
        super();
    }

    @Override
    public String toString() {
        return "LikeCardContent{" +
                "likes=" + likes +
                ", eventAuthorURN='" + eventAuthorURN +
                ", comments=" + comments +
                ", commentCount=" + commentCount +
                "}";
    }
}
