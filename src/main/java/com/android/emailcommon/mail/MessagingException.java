/*
 * Carries a numeric failure kind along with the usual message and cause. Every constructor leads
 * into the three-argument one, and those given no kind use UNSPECIFIED_EXCEPTION.
 * AUTHENTICATION_FAILED is the kind AuthenticationFailedException always sets.
 */
package com.android.emailcommon.mail;

/** A failure talking to a mail server; getExceptionType() says which kind. */
public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;
    public static final int NO_ERROR = -1;
    public static final int UNSPECIFIED_EXCEPTION = 0;
    public static final int IOERROR = 1;
    public static final int AUTHENTICATION_FAILED = 5;
    public static final int GENERAL_SECURITY = 7;

    /**
     * Set once by the constructor and read through getExceptionType; subclasses can reach it
     * directly.
     */
    protected int mExceptionType;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message, null);
    }

    public MessagingException(String message, Throwable throwable) {
        this(UNSPECIFIED_EXCEPTION, message, throwable);
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null, null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }
}
