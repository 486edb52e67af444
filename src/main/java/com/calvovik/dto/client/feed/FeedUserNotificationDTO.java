/*
 * Carries a user notification for display in the feed. With it come the list member it concerns,
 * status and revenue field ids and display details, and social data: likes, comment stubs and a
 * comment count. Every field is read through a getter except comments, type and statusFieldId's
 * decoded form is exposed directly; likes is the only field with a setter.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.NotificationDTO;
import com.calvovik.dto.client.SocialActionDTO;
import com.calvovik.dto.client.UserNotificationDTO;

import java.util.Collections;
import java.util.List;

public class FeedUserNotificationDTO extends AbstractDTO {

    private String                entityListItemName;
    private String                statusFieldId;
    private String                revenueFieldId;
    private String                revenueFieldName;
    private String                revenueFieldFormat;
    private String                decodedStatusFieldValue;
    private NotificationDTO.NotificationType type;
    private UserNotificationDTO   notification;
    private EntityListMemberDTO   elm;
    /**
     * likes and comments start as immutable empty lists, so readers get no null, but adding to
     * them before a new list is assigned throws UnsupportedOperationException.
     */
    private List<SocialActionDTO> likes         = Collections.emptyList();
    private List<EventStubDTO>      comments      = Collections.emptyList();
    /**
     * Stored independently of the comments list; nothing here keeps the two in step.
     */
    private long                  commentCount;

    public FeedUserNotificationDTO() {
    }

    public String getStatusFieldId() {
        return statusFieldId;
    }

    public String getRevenueFieldId() {
        return revenueFieldId;
    }

    public UserNotificationDTO getNotification() {
        return notification;
    }

    public EntityListMemberDTO getElm() {
        return elm;
    }

    public String getEntityListItemName() {
        return entityListItemName;
    }

    public String getRevenueFieldName() {
        return revenueFieldName;
    }

    public String getRevenueFieldFormat() {
        return revenueFieldFormat;
    }

    public String getDecodedStatusFieldValue() {
        return decodedStatusFieldValue;
    }

    public List<SocialActionDTO> getLikes() {
        return likes;
    }

    /**
     * Stores the given reference as is, replacing the empty default, so later changes to the
     * caller's list show through here.
     */
    public void setLikes(List<SocialActionDTO> likes) {
        this.likes = likes;
    }

    /**
     * Returns commentCount, which is 0 unless set, not the size of comments.
     */
    public long getTotalCommentCount() { return commentCount; }
}
