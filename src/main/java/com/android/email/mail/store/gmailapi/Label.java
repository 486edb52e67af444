package com.android.email.mail.store.gmailapi;

import java.util.List;

/**
 * POJO that represents the Gmail "users.labels" resource.
 */
public class Label {
    public String id;
    public String name;
    public int messagesTotal;
    public int threadsTotal;

    /**
     * Label list response. The labels list can be null.
     */
    public static class LabelListResponse extends Response {
        public List<Label> labels;
    }
}
