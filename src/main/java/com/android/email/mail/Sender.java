/*
 * Base class for sending stored messages of an account, with a factory that picks the
 * implementation by the account's send protocol. getInstance looks the protocol up in a fixed
 * table of class names and calls that class's static newInstance by reflection. A protocol with no
 * entry, or a sender that cannot be built, is reported as a MessagingException. A sender is then
 * used through open, sendMessage for each message id, and close.
 */
package com.android.email.mail;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends stored messages of an account. The account's send protocol picks the implementation:
 * "riqgmail" (Gmail upload API) or "riqoffice" (Office 365 sendmail).
 */
public abstract class Sender {
    /** The sender class of each send protocol; each has a static newInstance(Account, Context). */
    private static final Map<String, String> sSenderClasses = new HashMap<>();

    static {
        // Any other send protocol makes getInstance throw.
        sSenderClasses.put("riqgmail", "com.android.email.mail.transport.RIQGmailSender");
        sSenderClasses.put("riqoffice", "com.android.email.mail.transport.RIQOfficeSender");
    }

    /**
     * Get the sender for an account.
     * @throws MessagingException when the account's send protocol has no sender here
     */
    public static Sender getInstance(Context context, Account account) throws MessagingException {
        HostAuth hostAuth = account.getOrCreateHostAuthSend(context);
        String className = sSenderClasses.get(hostAuth.mProtocol);
        if (className == null) {
            throw new MessagingException("No sender for protocol " + hostAuth.mProtocol);
        }
        try {
            // The static method is called with a null receiver and the application context, not
            // the context that was passed in.
            return (Sender) Class.forName(className)
                    .getMethod("newInstance", Account.class, Context.class)
                    .invoke(null, account, context.getApplicationContext());
        } catch (InvocationTargetException e) {
            // A MessagingException thrown inside newInstance reaches the caller unchanged; any
            // other cause is wrapped.
            if (e.getCause() instanceof MessagingException) {
                throw (MessagingException) e.getCause();
            }
            throw new MessagingException("Can't create sender " + className, e.getCause());
        } catch (ReflectiveOperationException e) {
            // A class that cannot be loaded, or that lacks the matching newInstance, is also
            // reported as a MessagingException.
            throw new MessagingException("Can't create sender " + className, e);
        }
    }

    public abstract void open() throws MessagingException;

    /** Sends the stored message with the given id. */
    public abstract void sendMessage(long messageId) throws MessagingException;

    public abstract void close();
}
