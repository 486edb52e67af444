/*
 * Holds one push payload taken from a message's data map, stamped with the time the device built
 * it. Equality and hashing use only the server notification id, so items with the same id collapse
 * in hash-based collections. Ordering sorts newest first by receipt time.
 */
package com.calvovik.android.fcm;

import java.util.Map;

public class RIQNotification implements Comparable<RIQNotification>
{
    public String authorName;
    public String eventKey;
    public long receivedTime;
    public String message;
    public String subject;
    public String id;
    public String listId;
    public String memberId;
    public String type;
    public String phoneNumber;
    public String pixelId;
    
    public RIQNotification() {
    }
    
    public RIQNotification(final Map<String, String> map) {
        // Keys missing from the map leave the matching fields null, and no value is checked.
        this.message = map.get("msg");
        this.subject = map.get("subject");
        final String recipient = map.get("recipient");
        this.id = map.get("dst_notif_id");
        this.type = map.get("dst_type");
        this.listId = map.get("dst_listid");
        this.memberId = map.get("dst_memberid");
        this.eventKey = map.get("event_key");
        final String replyEventKey = map.get("reply_event_key");
        this.authorName = map.get("dst_author_name");
        final String authorImage = map.get("dst_author_image");
        final String listName = map.get("dst_list_name");
        final String memberName = map.get("dst_member_name");
        final String verb = map.get("dst_verb");
        this.phoneNumber = map.get("dst_phonenumber");
        this.pixelId = map.get("dst_pixelid");
        final String gmailMessageId = map.get("dst_gmail_msg_id");
        final String gmailThreadId = map.get("dst_gmail_thread_id");
        // Set from the device clock at construction; the payload supplies no time that is used
        // here.
        this.receivedTime = System.currentTimeMillis();
    }
    
    @Override
    public int compareTo(final RIQNotification other) {
        // The arguments are swapped for descending order: a notification received at 200 sorts
        // before one received at 100.
        return Long.compare(other.receivedTime, this.receivedTime);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof RIQNotification)) {
            return false;
        }
        final String id = ((RIQNotification)o).id;
        // Two notifications whose ids are both null count as equal.
        return this.id == null ? id == null : this.id.equals(id);
    }
    
    @Override
    public int hashCode() {
        int hashCode;
        if (this.id == null) {
            hashCode = 0;
        }
        else {
            hashCode = this.id.hashCode();
        }
        return hashCode;
    }
}
