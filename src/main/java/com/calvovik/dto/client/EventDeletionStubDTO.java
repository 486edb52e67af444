package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * Marks a deleted event. Its ordering, equality and string form use only time, type and key ids.
 */
public class EventDeletionStubDTO extends AbstractEventStubDTO implements
		Comparable<EventDeletionStubDTO>,  UserMessagePayload, UmqValue {

	/**
	 * Sorts newest first: a later time compares lower. Equal times compare as 0 even when the
	 * types differ.
	 */
	@Override
	public int compareTo(EventDeletionStubDTO o) {
		if(o.time < time) { return -1; }
		if(o.time == time) { return 0; }
		return 1;
	}

	@Override
	public boolean equals(Object o) {
		// Accepts any AbstractEventStubDTO, so it can equal an EventStubDTO that has the same
		// time, type and key ids.
		if(!(o instanceof AbstractEventStubDTO)) { return false; }
		AbstractEventStubDTO oe = (AbstractEventStubDTO)o;

        // If it's pointing to the same obj, great
        if (this == oe) { return true; }

        // Otherwise compare time, type and key ids
        if (oe.getTime() == this.getTime() && oe.getType().equals(this.getType()) && oe.getKeyIds().equals(this.getKeyIds())) {
            return true;
        }

        return false;
	}

	/**
	 * Uses time, type and key ids, like equals; the event key is left out because equals ignores it.
	 */
	@Override
	public int hashCode() {
		return (Long.valueOf(getTime()).hashCode() ^ getType().hashCode() ^ getKeyIds().hashCode());
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EventStubDTO [time=");
		builder.append(time);
		builder.append(", ");
		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		builder.append("]");
		return builder.toString();
	}
}
