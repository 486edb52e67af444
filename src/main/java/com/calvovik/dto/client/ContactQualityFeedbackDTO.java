package com.calvovik.dto.client;

import java.util.List;

/**
 * Feedback on a contact's quality: the property types a user marked as bad, an optional comment
 * and that user's id.
 */
public class ContactQualityFeedbackDTO
{

    private List<String> badPropertyTypes;
    private String comment;
    private String userId;

    @Override
    public String toString()
    {
        return "ContactQualityFeedbackDTO{" + "badPropertyTypes=" + badPropertyTypes + ", comment='" + comment + '\'' + ", userId='" + userId +
               '\'' + '}';
    }

    /**
     * Uses instanceof, so subclasses can compare equal. badPropertyTypes and userId must be
     * non-null here and in hashCode, while comment may be null. List order matters, because
     * List.equals compares element by element.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ContactQualityFeedbackDTO))
            return false;

        ContactQualityFeedbackDTO that = (ContactQualityFeedbackDTO) o;

        if (!badPropertyTypes.equals(that.badPropertyTypes))
            return false;
        if (comment != null ? !comment.equals(that.comment) : that.comment != null)
            return false;
        if (!userId.equals(that.userId))
            return false;

        return true;
    }

    /**
     * Combines the same three fields as equals with multiplier 31, and a null comment adds 0.
     */
    @Override
    public int hashCode()
    {
        int result = badPropertyTypes.hashCode();
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + userId.hashCode();
        return result;
    }
}
