package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;

public final class UmqMessage extends AbstractUmqMessage {
    private UmqNamespace namespace;
    private String channel;
    private String fullChannel;
    private UmqPayload payload;

    /**
     * This instance is equal to all instances of {@code UmqMessage} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        return another instanceof UmqMessage && equalTo((UmqMessage) another);
    }

    private boolean equalTo(UmqMessage another) {
        // Only namespace, channel and payload are compared; fullChannel plays no part. A null
        // field throws NullPointerException here.
        return namespace.equals(another.namespace) && channel.equals(another.channel) && payload.equals(another.payload);
    }

    /**
     * Computes a hash code from attributes: {@code namespace}, {@code channel}, {@code payload}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // 527 is 31 times 17; each later field is mixed in by multiplying by 17. It must cover the
        // same fields that equals compares.
        int h = 527 + namespace.hashCode();
        h = h * 17 + channel.hashCode();
        h = h * 17 + payload.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code UmqMessage} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("UmqMessage").add("namespace", namespace).add("channel", channel).add("payload", payload).toString();
    }

    public static final class Builder {
        private static final long INIT_BIT_NAMESPACE = 0x1L;
        private static final long INIT_BIT_CHANNEL = 0x2L;
        private static final long INIT_BIT_PAYLOAD = 0x4L;
        /**
         * One bit per required attribute: 0x1 namespace, 0x2 channel, 0x4 payload. All three start
         * unset (0x7).
         */
        private long initBits = 0x7L;

        private UmqNamespace namespace;
        private String channel;
        private UmqPayload payload;

        private Builder() {
        }
    }

    @Deprecated
    @JsonDeserialize
    static final class Json extends AbstractUmqMessage {
        /**
         * Mutable holder that Jackson fills while reading.
         */
        UmqNamespace namespace;
        String channel;
        UmqPayload payload;
    }
}
