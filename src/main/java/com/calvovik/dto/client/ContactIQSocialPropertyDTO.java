package com.calvovik.dto.client;

/**
 * A social property with a display name and the profile it points to; its name field has no
 * getter.
 */
public class ContactIQSocialPropertyDTO
{

    private String displayName;
    private String name;
    private ContactIQSocialProfileDTO profile;

    // Accessors

    public String getDisplayName()
    {
        return displayName;
    }

    public ContactIQSocialProfileDTO getProfile()
    {
        return profile;
    }

}
