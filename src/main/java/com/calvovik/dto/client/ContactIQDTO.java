package com.calvovik.dto.client;

import java.util.List;

/**
 * Holds a list of sections and exposes it through its only accessor, without copying it.
 */
public class ContactIQDTO
{

    private List<ContactIQSectionDTO> sections;

    // Accessors

    public List<ContactIQSectionDTO> getSections()
    {
        return sections;
    }

}
