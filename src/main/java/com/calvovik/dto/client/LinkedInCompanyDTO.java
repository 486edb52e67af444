/*
 * Holds a LinkedIn company description as its only field.
 */
package com.calvovik.dto.client;

public class LinkedInCompanyDTO {
    private String _description;
}
