package com.android.email.mail.store.gmailapi;

/**
 * POJO that represents the Gmail "users.getProfile" resource.
 */
public class Profile {
    /**
     * Profile totals are ints, as the JSON gives them.
     */
    public int messagesTotal;
    public int threadsTotal;
}
