package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;

public final class UmqPayload extends AbstractUmqPayload {
    /**
     * INITIALIZING marks an attribute that is being computed right now.
     */
    private static final int STAGE_UNINITIALIZED = 0;
    private static final int STAGE_INITIALIZING = -1;
    private static final int STAGE_INITIALIZED = 1;
    /**
     * Staging state used while the object is built, so that type and removal can be worked out
     * without cycles.
     */
    private volatile InitShim initShim;
    private UmqType type;
    private boolean removal;
    private UmqValue value;

    UmqPayload(UmqType type, boolean removal, UmqValue value) {
        this.type = type;
        this.removal = removal;
        this.value = value;
    }

    /**
     * This instance is equal to all instances of {@code UmqPayload} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        return another instanceof UmqPayload && equalTo((UmqPayload) another);
    }

    private boolean equalTo(UmqPayload another) {
        // removal is a primitive, so it is compared with ==; type and value must be non-null.
        return type.equals(another.type) && removal == another.removal && value.equals(another.value);
    }

    /**
     * Computes a hash code from attributes: {@code type}, {@code removal}, {@code value}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 527 + type.hashCode();
        // Booleans.hashCode maps true and false to fixed ints.
        h = h * 17 + Booleans.hashCode(removal);
        h = h * 17 + value.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code UmqPayload} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("UmqPayload").add("type", type).add("removal", removal).add("value", value).toString();
    }

    public static final class Builder {
        private static final long INIT_BIT_VALUE = 0x1L;
        /**
         * Optional bit: marks that removal was set on purpose, so the default is not used.
         */
        private static final long OPT_BIT_REMOVAL = 0x1L;
        /**
         * Only value is required; type is not a builder input here.
         */
        private long initBits = 0x1L;
        private long optBits;

        private boolean removal;
        private UmqValue value;

        private Builder() {
        }
    }

    @Deprecated
    @JsonDeserialize
    static final class Json extends AbstractUmqPayload {
        /**
         * Boxed, so JSON that leaves it out leaves it null and the default can apply.
         */
        Boolean removal;
        UmqValue value;
    }

    private final class InitShim {
        private byte typeStage = STAGE_UNINITIALIZED;
        private UmqType type;
        private byte removalStage = STAGE_UNINITIALIZED;
        private boolean removal;
    }
}
