/*
 * Holds one address a Gmail account can send as, with its display name, reply-to and primary mark,
 * plus the wrapper for the list call's result.
 */
package com.android.email.mail.store.gmailapi;

import java.util.List;

/**
 * POJO that represents the Gmail "users.settings.sendAs" resource: an address the account can
 * send as.
 */
public class SendAsAlias {
    public String sendAsEmail;
    public String displayName;
    public String replyToAddress;
    public boolean isPrimary;

    /**
     * Send-as list response. The list can be null.
     */
    public static class SendAsListResponse extends Response {
        public List<SendAsAlias> sendAs;
    }
}
