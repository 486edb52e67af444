package com.calvovik.dto.client;

import java.util.List;

/**
 * One section with an internal name, a display label and its list of properties. Each getter
 * returns its field directly, so any of them may be null and the returned list is the section's
 * own list.
 */
public class ContactIQSectionDTO
{

    private String displayName;

    private String name;

    private List<ContactIQPropertyDTO> properties;

    // Accessors

    public String getName()
    {
        return name;
    }

    public List<ContactIQPropertyDTO> getProperties()
    {
        return properties;
    }

    public String getDisplayName()
    {
        return displayName;
    }

}
