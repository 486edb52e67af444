/*
 * Read-only result of a license check: issued licenses, access and whitelist flags, trial expiry
 * and error fields.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.LinkedList;
import java.util.List;

@Getter
@NoArgsConstructor
public class CrmLicenseQueryResultDTO {
    /**
     * Starts as an empty list, so a fresh instance never holds null here.
     */
    private List<CrmLicenseDTO> issuedLicenses = new LinkedList<CrmLicenseDTO>();
    private boolean allowAccess;
    private boolean whitelisted;
    private Long trialExpires;
    private int httpResponseCode;
    private String errorMessage;
    private String errorCode;
}
