/*
 * Carries one social action by a user, a type from LIKE, FOLLOW, TAG or EDIT plus text content and
 * a timestamp, and extends AbstractDTO. Equality and hashing use only the user id, the action type
 * and the content. Two records that differ only by timestamp therefore compare equal and collapse
 * into one entry in a hash set.
 */
package com.calvovik.dto.client;

public class SocialActionDTO extends AbstractDTO {

    private static final long serialVersionUID = -4436240644464496491L;
    private String userId;
    private long timestamp;
    private SocialActionType socialActionType;
    /**
     * Starts as an empty string rather than null, so equals and hashCode can call methods on it
     * when no content was ever set.
     */
    private String content = "";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The argument must be non-null, because it is unboxed with longValue into the primitive
     * field.
     */
    public void setTimestamp(Long time) {
        this.timestamp = time.longValue();
    }

    public static enum SocialActionType {
        LIKE, FOLLOW, TAG, EDIT
    }

    public SocialActionType getSocialActionType() {
        return this.socialActionType;
    }

    public void setSocialActionType(SocialActionType type) {
        this.socialActionType = type;
    }

    public String getContent() {
        return this.content;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SocialActionDTO)) {
            return false;
        }
        SocialActionDTO dto = (SocialActionDTO) obj;
        if (this == dto) {
            return true;
        }
        // Both objects need a non-null userId and socialActionType here, since methods are called
        // on them directly.
        return dto.getUserId().equals(getUserId()) &&
                dto.getSocialActionType().equals(getSocialActionType()) &&
                dto.getContent().equals(getContent());
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal objects hash alike; all
        // three must be non-null.
        int hashCode = getUserId().hashCode() ^ getSocialActionType().hashCode() ^
                getContent().hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        return "SocialActionDTO [userId=" + this.userId +
                ", type=" + this.socialActionType +
                ", content=" + this.content +
                ", timestamp=" + this.timestamp +
                "]";
    }
}
