/*
 * One contact: name parts, company, job title, email addresses and phone numbers, with the phone
 * numbers held both as a list and as a string-to-string map.
 */
package com.calvovik.dto.client;

import java.util.List;
import java.util.Map;

public class ExchangeContactDTO extends ExchangeItemDTO {

    private String displayName;
    private String givenName;
    private String surName;
    private String companyName;
    private String jobTitle;
    private List<String> emailAddresses;
    private List<String> phoneNumbers;
    private Map<String, String> phoneNumberMap;
}
