/*
 * Builds provider rows for UI tests. The first constructor saves a new IMAP account and its inbox;
 * the second adopts an account that is already stored and looks up its inbox by type. The add
 * methods all go through message(), which fills the fields every received message shares and files
 * the message in the inbox. Callers then change what differs, such as an attachment or a mailbox,
 * and save. Every message is saved against mAccount's id, so a constructor must have run first.
 */
package com.android.mail.ui;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;

import java.util.Collections;

/** Puts an account with an inbox and its mail into the mail provider, as a sync would. */
public final class MailTestData {
    final Context mContext;
    public final Account mAccount;
    public final Mailbox mInbox;

    public MailTestData(Context context) {
        mContext = context;
        mAccount = new Account();
        mAccount.mDisplayName = "Ann";
        mAccount.mEmailAddress = "ann@example.test";
        mAccount.mSenderName = "Ann Lee";
        mAccount.getOrCreateHostAuthRecv(context)
                .setConnection("imap", "localhost", 993, HostAuth.FLAG_SSL, null);
        // The account is saved before the inbox is built, because the inbox's account key below
        // reads mAccount.mId.
        mAccount.save(context);
        mInbox = new Mailbox();
        mInbox.mDisplayName = "Inbox";
        mInbox.mServerId = "INBOX";
        mInbox.mAccountKey = mAccount.mId;
        mInbox.mType = Mailbox.TYPE_INBOX;
        // Holds mail and accepts moved mail, the same two flags that addMailboxWithMessage gives
        // its mailboxes.
        mInbox.mFlags = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
        mInbox.save(context);
    }

    /** A received message in the inbox with one attachment. */
    EmailContent.Message addMessageWithAttachment(String subject, String from, String text,
            String fileName) {
        final EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mFileName = fileName;
        attachment.mMimeType = "application/pdf";
        // The type and size are fixed whatever the file name. The timestamp of 3000 below puts
        // this message after any message added with a smaller time.
        attachment.mSize = 1024;
        attachment.mAccountKey = mAccount.mId;
        final EmailContent.Message m = message(subject, from, text, 3000L);
        m.mFlagAttachment = true;
        // A mutable list holding the single attachment, set on the message before save is called.
        m.mAttachments = new java.util.ArrayList<>(Collections.singletonList(attachment));
        m.save(mContext);
        return m;
    }

    /** The mail of an account that is already there (its inbox). */
    public MailTestData(Context context, Account account) {
        mContext = context;
        mAccount = account;
        // The inbox is found by type, so the account must already have a TYPE_INBOX mailbox for
        // the add methods to file messages in.
        mInbox = Mailbox.restoreMailboxOfType(context, account.mId, Mailbox.TYPE_INBOX);
    }

    /** A received message in the inbox, newer ones later. */
    public EmailContent.Message addMessage(String subject, String from, String text, long time) {
        // The time given orders the message: a larger value makes a newer message.
        final EmailContent.Message m = message(subject, from, text, time);
        m.save(mContext);
        return m;
    }

    /** Another mailbox of the account, with one message in it. */
    Mailbox addMailboxWithMessage(String name, int type, String subject) {
        final Mailbox mailbox = new Mailbox();
        mailbox.mDisplayName = name;
        mailbox.mServerId = name;
        mailbox.mAccountKey = mAccount.mId;
        mailbox.mType = type;
        mailbox.mFlags = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
        mailbox.save(mContext);
        // Sent from the account's own address, with its subject as its text and a timestamp of
        // 500, so it is older than any message added with a larger time.
        final EmailContent.Message m = message(subject, mAccount.mEmailAddress, subject, 500L);
        // Replaces the inbox that message() filed it in, so the message is only in the new
        // mailbox.
        m.mMailboxes = Collections.singleton(mailbox.mId);
        m.save(mContext);
        return mailbox;
    }

    private EmailContent.Message message(String subject, String from, String text, long time) {
        final EmailContent.Message m = new EmailContent.Message();
        m.mSubject = subject;
        m.mDisplayName = from;
        m.mFrom = from;
        m.mTo = mAccount.mEmailAddress;
        m.mTimeStamp = time;
        m.mAccountKey = mAccount.mId;
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        // Both ids come from the subject's hash, so two messages with the same subject get the
        // same server id and message id. For example, two calls with the subject "Hi" both get
        // "srv-" followed by the same number.
        m.mServerId = "srv-" + subject.hashCode();
        m.mMessageId = "<" + subject.hashCode() + "@example.test>";
        m.mText = text;
        // The snippet is the whole text, untrimmed.
        m.mSnippet = text;
        m.mMailboxes = Collections.singleton(mInbox.mId);
        return m;
    }
}
