/*
 * Declares an empty class that holds no constants or members.
 */
package com.android.email.mail.store.gmailapi;

public class GmailApiConstants {
}
