/*
 * Describes a suggested merge of several person records: their ids, an importance score, a display
 * name, the resulting person id and properties, and an image URL.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

public class ContactMergeSuggestionDTO extends AbstractDTO implements Serializable, Comparable<ContactMergeSuggestionDTO>
{

    private int count;
    private HashSet<String> personIdSet = new HashSet<String>();
    private Double importance;
    private String name;
    private String resultingPersonId;
    private List<PropertyDTO> properties;
    private String addressBookId;
    private String imageUrl;

    /**
     * Sorts by importance, highest first, then by name in ascending order. For example, 0.9 sorts
     * before 0.4, and two equal scores fall back to name. Importance and name must be non-null on
     * both sides.
     */
    @Override
    public int compareTo(ContactMergeSuggestionDTO other)
    {
        int ret = (importance.compareTo(other.getImportance()) * (-1));
        if (ret != 0)
        {
            return ret;
        }
        else
        {
            return name.compareTo(other.getName());
        }
    }

    public String getName()
    {
        return name;
    }

    public Double getImportance()
    {
        return importance;
    }

}
