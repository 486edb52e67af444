/*
 * Keeps no state; its constructor ignores the string it receives.
 */
package com.android.emailcommon.provider;

public class EwsReadReceiptInfo {
    /**
     * @param isEasReadReceiptRequested currently unused
     */
    public EwsReadReceiptInfo(final String isEasReadReceiptRequested) {

    }

}
