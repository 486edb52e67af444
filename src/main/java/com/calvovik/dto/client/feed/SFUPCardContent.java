/*
 * Content for a suggested follow-up card: company and person display data, a task id, and a reason
 * context string with two integer bounds.
 */
package com.calvovik.dto.client.feed;

public class SFUPCardContent extends CardContent {
    private String companyImgUrl;
    private String companyName;
    private String personId;
    private String personName;
    private String reasonContext;
    private int reasonContextStart;
    private int reasonContextEnd;
    private String taskId;
    private String personImgUrl;
}
