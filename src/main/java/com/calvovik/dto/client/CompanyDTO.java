/*
 * Holds a company's profile as plain text fields (address, contact, web, financial and industry
 * details), its ids in other systems, its email domains and its account ids, and can be sent as a
 * user message payload. Only name, universalName and foreignIds, plus whatever the superclass
 * compares, take part in equals and hashCode. Two records that differ only in address or
 * description are therefore equal. The three collection fields start empty rather than null.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompanyDTO extends AbstractDTO implements UserMessagePayload
{
    /**
     * Same text as the name of the CompanyOriginDTO.LINKEDIN constant.
     */
    public static final String LINKEDIN = "LINKEDIN";

    protected String name;

    protected String universalName;

    protected String city;

    protected String logoUrl;

    protected String streetAddress;

    protected String country;

    protected String state;

    protected String zipCode;

    protected String phoneNumber;

    protected String faxNumber;

    protected String websiteUrl;

    protected String description;

    protected String revenue;

    protected String ticker;

    protected String industry;

    protected String employeeCount;

    protected String squareLogoUrl;

    /**
     * Jackson leaves this field out of JSON, and equals, hashCode and toString ignore it in favour
     * of foreignIds.
     */
    @JsonIgnore
    @Deprecated
    protected String foreignId;

    /**
     * Compared whole in equals, so entry order plays no part but every key and value must match.
     */
    protected Map<String, String> foreignIds = new HashMap<String, String>();
    protected Set<String> emailDomains = new HashSet<String>();
    protected List<String> accountIds = new ArrayList<String>();

    public String getCity()
    {
        return city;
    }

    public String getName()
    {
        return name;
    }

    public void setName( final String name )
    {
        this.name = name;
    }

    public String getLogoUrl()
    {
        return logoUrl;
    }

    public String getSquareLogoUrl()
    {
        return squareLogoUrl;
    }

    public String getWebsiteUrl()
    {
        return websiteUrl;
    }

    public String getIndustry()
    {
        return industry;
    }

    public String getEmployeeCount()
    {
        return employeeCount;
    }

    /**
     * Returns the live list, so a caller's additions or removals change this DTO.
     */
    public List<String> getAccountIds()
    {
        return this.accountIds;
    }

    @Override
    public String toString()
    {
        return "CompanyDTO [name=" + name + ", sforeignId=" + foreignIds + ", universalName=" + universalName + "]";
    }

    /**
     * Folds the superclass hash with the same three fields that equals compares, so equal objects
     * hash alike, and a null field adds 0. For example, with all three null the result is 31*31*31
     * times super.hashCode(), with int overflow wrapping.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((foreignIds == null) ? 0 : foreignIds.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((universalName == null) ? 0 : universalName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain CompanyDTO
        // even when the fields match.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        CompanyDTO other = (CompanyDTO) obj;
        // Null-safe comparison: two null maps count as equal, but null against non-null does not.
        if (foreignIds == null)
        {
            if (other.foreignIds != null)
            {
                return false;
            }
        }
        else if (!foreignIds.equals(other.foreignIds))
        {
            return false;
        }
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        if (universalName == null)
        {
            if (other.universalName != null)
            {
                return false;
            }
        }
        else if (!universalName.equals(other.universalName))
        {
            return false;
        }
        return true;
    }

}
