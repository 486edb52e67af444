/*
 * Holds a Gmail thread as the list of its message objects.
 */
package com.android.email.mail.store.gmailapi;

import java.util.List;

public class GmailThread {
    public List<GmailMessage> messages;
}
