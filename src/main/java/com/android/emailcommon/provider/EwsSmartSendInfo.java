package com.android.emailcommon.provider;

/**
 * Holds no state; both arguments are dropped after construction.
 */
public class EwsSmartSendInfo {
    /**
     * @param smartSendStatus currently unused
     * @param hasReadReceipt passed on to a read receipt info that is not kept
     */
    public EwsSmartSendInfo(final String smartSendStatus, final String hasReadReceipt) {
        new EwsReadReceiptInfo(hasReadReceipt);
    }

}
