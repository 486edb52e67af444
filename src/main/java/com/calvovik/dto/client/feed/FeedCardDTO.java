/*
 * A single feed entry: when it happened, its relevance score, its author and the author's kind,
 * its content, and the parent it belongs to. equals compares all six fields, and hashCode mixes
 * all six with the 31-multiplier pattern, so two cards are equal only when every field agrees.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.interfaces.CardParent;

public class FeedCardDTO {
    public static enum AuthorType {
        PERSON, // most cards, comments
        INTEGRATION, // read receipts, people views
    }

    private long timestamp;
    private float relevance;
    private String authorURN;
    private AuthorType authorType;
    private CardContent content;
    private CardParent parent;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedCardDTO that = (FeedCardDTO) o;

        if (timestamp != that.timestamp) return false;
        // Float.compare, unlike ==, makes NaN equal to NaN and treats 0.0f and -0.0f as different.
        if (Float.compare(that.relevance, relevance) != 0) return false;
        if (authorURN != null ? !authorURN.equals(that.authorURN) : that.authorURN != null) return false;
        if (authorType != that.authorType) return false;
        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones; for example, timestamp 2^32 + 5 gives (2^32 +
        // 5) xor 1 = 2^32 + 4, which casts to 4.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        // -0.0f compares equal to +0.0f here, so both zeros hash to 0; this is allowed because
        // equal cards still hash alike. All NaNs map to the single NaN bit pattern.
        result = 31 * result + (relevance != +0.0f ? Float.floatToIntBits(relevance) : 0);
        result = 31 * result + (authorURN != null ? authorURN.hashCode() : 0);
        result = 31 * result + (authorType != null ? authorType.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FeedCardDTO{" +
               "timestamp=" + timestamp +
               ", relevance=" + relevance +
               ", authorURN='" + authorURN + '\'' +
               ", authorType=" + authorType +
               ", content=" + content +
               ", parent=" + parent +
               '}';
    }
}
