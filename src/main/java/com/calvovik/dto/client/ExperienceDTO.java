/*
 * One work experience of a person: start and end month and year, current and primary flags,
 * company name and id, title, the source it came from, the owning person id and a fullContactKey.
 * SourceType lists the origins it can carry, and toString prints every field.
 */
package com.calvovik.dto.client;

public class ExperienceDTO {
    /**
     * Month and year are separate nullable Integers, so a date can be partly or wholly unknown,
     * e.g. a year with no month.
     */
    private Integer startMonth;
    private Integer startYear;
    private Integer endMonth;
    private Integer endYear;
    private Boolean isCurrent = Boolean.FALSE;
    /**
     * Field initializers run in order, so isPrimary starts as the same Boolean.FALSE that
     * isCurrent already holds. This is a one-time copy at construction, and later changes to
     * isCurrent do not change isPrimary.
     */
    private Boolean isPrimary = isCurrent;
    private String companyName;
    private String companyId;
    private String title;
    private SourceType source;
    private String ownerPersonId;
    private String fullContactKey;

    public enum SourceType {
        FULL_CONTACT,
        EMAIL,
        GOOGLE_CONTACTS,
        FACEBOOK,
        EXCHANGE_CONTACTS,
        IMPORT,
        MANUAL,
        UNKNOWN,
        LINKEDIN,
        TWITTER,
        GOOGLE_PLUS,
        GRAVATAR
        ;
    }

    @Override
    public String toString() {
        return "ExperienceDTO{" +
                "startMonth=" + startMonth +
                ", startYear=" + startYear +
                ", endMonth=" + endMonth +
                ", endYear=" + endYear +
                ", isCurrent=" + isCurrent +
                ", isPrimary=" + isPrimary +
                ", companyName='" + companyName + '\'' +
                ", companyId='" + companyId + '\'' +
                ", title='" + title + '\'' +
                ", source=" + source +
                ", ownerPersonId='" + ownerPersonId + '\'' +
                ", fullContactKey='" + fullContactKey + '\'' +
                '}';
    }
}
