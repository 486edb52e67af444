/*
 * One job position: title, summary, and the company's name, industry, size and type, with month
 * and year dates and a current-job flag.
 */
package com.calvovik.dto.client;

public class LinkedInPositionDTO {
    private String companyIndustry;
    private String companyName;
    private String companySize;
    private String companyType;
    private Long endDateMonth;
    private Long endDateYear;
    private Boolean isCurrent;
    private Long startDateMonth;
    private Long startDateYear;
    private String summary;
    private String title;
}
