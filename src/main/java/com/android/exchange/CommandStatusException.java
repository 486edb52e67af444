/*
 * Carries the numeric EAS command status from a reply that did not succeed, and optionally the id
 * of the item it concerns. CommandStatus names the status values, and isNeedsProvisioning groups
 * the four that call for provisioning.
 */
package com.android.exchange;

/**
 * Thrown when an EAS reply carries a command status other than success; the status decides
 * whether the operation asks for provisioning or fails.
 */
public class CommandStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int mStatus;
    public final String mItemId;

    public CommandStatusException(int status) {
        this(status, null);
    }

    public CommandStatusException(int status, String itemId) {
        super("Command status " + status);
        mStatus = status;
        mItemId = itemId;
    }

    /** The EAS command status values the operations act on. */
    public static class CommandStatus {
        public static final int NEEDS_PROVISIONING_WIPE = 140;
        public static final int NEEDS_PROVISIONING = 142;
        public static final int NEEDS_PROVISIONING_REFRESH = 143;
        public static final int NEEDS_PROVISIONING_INVALID = 144;

        /**
         * True only for these four values.
         */
        public static boolean isNeedsProvisioning(int status) {
            return status == NEEDS_PROVISIONING || status == NEEDS_PROVISIONING_REFRESH
                    || status == NEEDS_PROVISIONING_INVALID || status == NEEDS_PROVISIONING_WIPE;
        }
    }
}
