/*
 * Holds one conversation participant as plain mutable fields. Two infos are equal only when name,
 * email, priority and read state all match, and null names or emails compare equal to each other.
 */
package com.android.mail.providers;

import android.text.TextUtils;

/** One participant of a conversation: name, address, priority, and whether they read it. */
public class ParticipantInfo {
    public String name;
    public String email;
    public int priority;
    public boolean readConversation;

    public ParticipantInfo(String name, String email, int priority, boolean readConversation) {
        this.name = name;
        this.email = email;
        this.priority = priority;
        this.readConversation = readConversation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParticipantInfo)) {
            return false;
        }
        ParticipantInfo p = (ParticipantInfo) o;
        return TextUtils.equals(name, p.name) && TextUtils.equals(email, p.email)
                && priority == p.priority && readConversation == p.readConversation;
    }

    @Override
    public int hashCode() {
        // Equal infos always hash alike because the same four values feed the hash. Example:
        // priority 3 with the conversation read adds 3 * 2 + 1 = 7 to the name and email part.
        return (name + "|" + email).hashCode() * 31 + priority * 2 + (readConversation ? 1 : 0);
    }
}
