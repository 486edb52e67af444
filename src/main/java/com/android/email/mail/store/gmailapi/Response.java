package com.android.email.mail.store.gmailapi;

/**
 * Base of the POJOs that a Gmail API list call returns.
 */
public class Response {
}
