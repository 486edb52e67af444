/*
 * One education entry: school, degree, field, notes and activities, with start and end dates
 * stored as separate month and year numbers.
 */
package com.calvovik.dto.client;

public class LinkedInEducationDTO {
    private String activities;
    private String degree;
    private Long endDateMonth;
    private Long endDateYear;
    private String fieldOfStudy;
    private String notes;
    private String schoolName;
    private Long startDateMonth;
    private Long startDateYear;
}
