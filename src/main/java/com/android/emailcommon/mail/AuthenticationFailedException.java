/*
 * Always tagged with the AUTHENTICATION_FAILED type, so callers can branch on getExceptionType()
 * as well as on the class.
 */
package com.android.emailcommon.mail;

/** The server refused the account's credentials. */
public class AuthenticationFailedException extends MessagingException {
    public static final long serialVersionUID = -1;

    public AuthenticationFailedException(String message) {
        super(MessagingException.AUTHENTICATION_FAILED, message);
    }

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(MessagingException.AUTHENTICATION_FAILED, message, throwable);
    }
}
