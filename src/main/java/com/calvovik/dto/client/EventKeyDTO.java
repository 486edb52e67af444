/*
 * Identifies one event by creation time, event type and a hash string. equals, hashCode and
 * toString all use these three fields, so two keys with equal fields behave as the same map key.
 */
package com.calvovik.dto.client;

public class EventKeyDTO {

    private long creationTime;
    private EventTypeDTO type;
    private String hash;

    public long getCreationTime() {
        return this.creationTime;
    }

    public EventTypeDTO getType() {
        return this.type;
    }

    public String getHash() {
        return this.hash;
    }

    /**
     * Each constant declares an empty body, which makes it an anonymous subclass, so getClass() on
     * a constant is not EventTypeDTO.class; use getDeclaringClass() when comparing classes.
     */
    public static enum EventTypeDTO {
        UNKNOWN {

        },
        CALL {

        },
        EMAIL {

        },
        EMAIL_VIEW {

        },
        COLLAPSED {

        },
        NOTE {

        },
        COMMENT {

        },
        FIELD {

        },
        MEETING {

        },
        SCHEDULED_MEETING {

        },
        RESCHEDULED_MEETING {

        },
        DELETED_MEETING {

        },
        FOLLOWUP {

        },
        PLAYMODE_CHANGED {

        },
        FUP_COMPLETED {

        },
        INTEGRATION {

        },
        CHANGE {

        },
        CUSTOM {

        };

        public static interface EventTypeVisitor<T> {
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

		final EventKeyDTO eventKeyDTO = (EventKeyDTO)o;

        if (this.creationTime != eventKeyDTO.creationTime) {
            return false;
        } else if (this.type != eventKeyDTO.type) {
            return false;
        } else if (this.hash != null) {
            if (!hash.equals(eventKeyDTO.hash)) {
                return false;
            }
        } else if (eventKeyDTO.hash != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Folds the 64-bit time into 32 bits by XORing its high and low halves; for example, time
        // 4294967301 (2^32 + 5) gives 1 ^ 5 = 4.
        int temp = (int) (this.creationTime ^ (this.creationTime >>> 32));
        // Enum hashCode is identity based, so this value can differ between JVM runs; it works for
        // in-memory maps but should not be stored.
        int result = 31 * temp + (this.type != null ? this.type.hashCode() : 0);
        result = 31 * result + (this.hash != null ? this.hash.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Produces time:TYPE:hash, for example 1000:CALL:abc; a null hash prints as null, while a
        // null type throws NullPointerException.
        return this.getCreationTime() + ":" + this.getType().name() + ":" + this.getHash();
    }
}
