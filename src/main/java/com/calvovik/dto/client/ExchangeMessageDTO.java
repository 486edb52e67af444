/*
 * Carries one email message: three recipient lists, the sender, subject, a body with an html flag,
 * send and receive times, read state and unread count, attachments both as references and as
 * loaded content, raw headers, a MIME message id, smart-send properties and a conversation id.
 * Only the sender, subject and the two times have accessors.
 */
package com.calvovik.dto.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *
 * Email Message contents
 */
public class ExchangeMessageDTO extends ExchangeItemDTO {

    //content IDs for attachments
    private List<ExchangeAttachmentReferenceDTO> attachmentRefs = Collections.emptyList();
    /**
     * Unlike attachmentRefs, which starts as an immutable empty list, this list is null until it
     * is set.
     */
    private List<ExchangeAttachmentDTO> attachments;
    private String body;
    private List<ExchangeAddressDTO> toRecipients;
    private List<ExchangeAddressDTO> ccRecipients;
    private List<ExchangeAddressDTO> bccRecipients;
    private ExchangeAddressDTO from;
    private String subject;
    private long dateTimeSent;
    private long dateTimeReceived;
    private boolean isRead;
    private boolean containsAttachments;
    private int unreadCount;
    private boolean html;
    /**
     * Starts as the shared immutable map from Collections.emptyMap, so a caller must assign a new
     * map; calling put on the default throws UnsupportedOperationException.
     */
    private Map<String, List<String>> headers = Collections.emptyMap();
    private String mimeMessageId;
    private SmartSendRequestDTO smartSendProperties;
    private String conversationId;

    public ExchangeAddressDTO getFrom() {
        return from;
    }

    public void setFrom(final ExchangeAddressDTO from) {
        this.from = from;
    }


    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public void setDateTimeSent(final long dateTimeSent) {
        this.dateTimeSent = dateTimeSent;
    }

    public long getDateTimeReceived() {
        return dateTimeReceived;
    }

    public void setDateTimeReceived(final long dateTimeReceived) {
        this.dateTimeReceived = dateTimeReceived;
    }
}
