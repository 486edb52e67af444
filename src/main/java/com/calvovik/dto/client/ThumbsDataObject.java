/*
 * Holds one article's thumbs-up and thumbs-down counts with its date, id, title and URL.
 */
package com.calvovik.dto.client;

public class ThumbsDataObject {
    private String date;
    private String article_id;
    private String article_title;
    private String article_url;
    private int thumbs_up;
    private int thumbs_down;
}
