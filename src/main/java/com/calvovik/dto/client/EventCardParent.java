/*
 * Identifies an event as a card parent through its event key, a URL and the UUID of a parent
 * element. equals and hashCode use all three fields and treat two nulls as equal.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.CardParent;

import java.util.UUID;

public class EventCardParent implements CardParent {
    private EventKeyDTO eventKey;
    private String url;
    /**
     * Java serialization skips this transient field, so a deserialized copy holds null here;
     * equals and hashCode still include it.
     */
    transient private UUID parentElmUUID;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventCardParent that = (EventCardParent) o;
        if (eventKey != null ? !eventKey.equals(that.eventKey) : that.eventKey != null) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }
        return !(parentElmUUID != null ? !parentElmUUID.equals(that.parentElmUUID) : that.parentElmUUID != null);
    }

    @Override
    public int hashCode() {
        int result = eventKey != null ? eventKey.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (parentElmUUID != null ? parentElmUUID.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EventCardParent{" +
                "eventKey=" + eventKey +
                ", url='" + url + '\'' +
                ", parentElmUUID=" + parentElmUUID +
                '}';
    }
}
