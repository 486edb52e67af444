/*
 * Base content of a feed card: an event key and main text, compared and hashed by both. Subclasses
 * add fields for each kind of card. ContentType lists the card kinds, each with its own empty
 * constant body, and declares a generic visitor interface that has no methods.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.EventKeyDTO;

public class CardContent {
    protected EventKeyDTO eventKey;
    protected String mainText;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance never equals a plain CardContent, even when
        // key and text match.
        if (o == null || getClass() != o.getClass()) return false;

        CardContent that = (CardContent) o;

        if (eventKey != null ? !eventKey.equals(that.eventKey) : that.eventKey != null) return false;
        if (mainText != null ? !mainText.equals(that.mainText) : that.mainText != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = eventKey != null ? eventKey.hashCode() : 0;
        // Uses the usual 31-multiplier combination, and a null field contributes 0.
        result = 31 * result + (mainText != null ? mainText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CardContent{" +
               "eventKey='" + eventKey + '\'' +
               ", mainText='" + mainText + '\'' +
               '}';
    }

    public static enum ContentType {
        ReadReceipt {
        }, Comment {
        }, StatusUpdate {
        }, SuggestedFollowUp {
        }, General {
        }, Like {
        };

        public interface ContentTypeVisitor<T> {
        }
    }
}
