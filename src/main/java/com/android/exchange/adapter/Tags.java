/*
 * Maps the tags of the ResolveRecipients code page to single ints, with the page number in the
 * bits above PAGE_SHIFT and the token in the low bits, so one int names both.
 */
package com.android.exchange.adapter;

/**
 * WBXML tag numbers of the EAS code pages in use: page << PAGE_SHIFT | token.
 */
public class Tags {
    /**
     * Tokens take the low six bits, so PAGE_MASK gives the token back and a right shift by
     * PAGE_SHIFT gives the page: STATUS is (10 << 6) + 7 = 647, and 647 >> 6 = 10 while 647 & 0x3F
     * = 7.
     */
    public static final int PAGE_SHIFT = 6;
    public static final int PAGE_MASK = 0x3F;

    // Code page 10: ResolveRecipients
    public static final int RESOLVE_RECIPIENTS = 0x0A;
    public static final int RESOLVE_RECIPIENTS_PAGE = RESOLVE_RECIPIENTS << PAGE_SHIFT;
    public static final int RESOLVE_RECIPIENTS_RESOLVE_RECIPIENTS = RESOLVE_RECIPIENTS_PAGE + 0x05;
    public static final int RESOLVE_RECIPIENTS_RESPONSE = RESOLVE_RECIPIENTS_PAGE + 0x06;
    public static final int RESOLVE_RECIPIENTS_STATUS = RESOLVE_RECIPIENTS_PAGE + 0x07;
    public static final int RESOLVE_RECIPIENTS_RECIPIENT = RESOLVE_RECIPIENTS_PAGE + 0x09;
    public static final int RESOLVE_RECIPIENTS_EMAIL_ADDRESS = RESOLVE_RECIPIENTS_PAGE + 0x0B;
    public static final int RESOLVE_RECIPIENTS_TO = RESOLVE_RECIPIENTS_PAGE + 0x10;
    public static final int RESOLVE_RECIPIENTS_AVAILABILITY = RESOLVE_RECIPIENTS_PAGE + 0x16;
    public static final int RESOLVE_RECIPIENTS_MERGED_FREE_BUSY = RESOLVE_RECIPIENTS_PAGE + 0x19;
}
