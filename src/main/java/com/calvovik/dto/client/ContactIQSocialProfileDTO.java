package com.calvovik.dto.client;

/**
 * A social profile's handle and URL, readable only through getters.
 */
public class ContactIQSocialProfileDTO
{

    private String handle;
    private String url;

    // Accessors

    public String getHandle()
    {
        return handle;
    }

    public String getUrl()
    {
        return url;
    }

}
