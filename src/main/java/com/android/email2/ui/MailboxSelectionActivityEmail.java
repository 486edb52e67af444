package com.android.email2.ui;

import com.android.mail.ui.MailboxSelectionActivity;

/**
 * Email-package entry point for the shared mailbox picker.
 */
public class MailboxSelectionActivityEmail extends MailboxSelectionActivity {
    // The important stuff happens in MailboxSelectionActivity
}
