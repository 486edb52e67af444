/*
 * Public fields for one news headline about a company; publication date and time are kept as
 * strings, not parsed dates.
 */
package com.calvovik.dto.client;

public class CompanyHeadlineFactivaDTO
{
    public String articleRef;

    public String credit;

    public String publicationDate;

    public String publicationDateTime;

    public String type;

    public String description;

    public String languageCode;

    public String sourceLogoUrl;
}
