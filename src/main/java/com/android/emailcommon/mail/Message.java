/*
 * A store message reduced to its server uid. EMPTY_ARRAY spares an allocation when a result is
 * empty.
 */
package com.android.emailcommon.mail;

/** A message as a mail store hands it over. */
public abstract class Message {
    public static final Message[] EMPTY_ARRAY = new Message[0];

    protected String mUid;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }
}
