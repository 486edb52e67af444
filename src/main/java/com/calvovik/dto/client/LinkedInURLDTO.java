/*
 * A LinkedIn profile link with its liid, name and image URL.
 */
package com.calvovik.dto.client;

public class LinkedInURLDTO {
    private String imageUrl;
    private String liid;
    private String name;
    private String url;
}
