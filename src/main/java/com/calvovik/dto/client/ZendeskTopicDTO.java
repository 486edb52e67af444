/*
 * Holds one article's id, section, creation date, URL, title, and promoted and draft flags.
 */
package com.calvovik.dto.client;

import java.util.Date;

public class ZendeskTopicDTO
{
    private Long id;
    private int section_id;
    private Date created_at;
    private String html_url;
    private String title;
    private boolean promoted;
    private boolean draft;
}
