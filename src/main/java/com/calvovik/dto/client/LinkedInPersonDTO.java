/*
 * A LinkedIn profile summary for a person: headline, location, URLs, lookup status, connection
 * distance and count, and lists of education entries, related connections and positions.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class LinkedInPersonDTO {

    /**
     * Outcome of the profile lookup, kept in the status field.
     */
    public static enum Status {
        NoAuth,
        NoID,
        Success,
        ApiError,
        ApiDisabled,
        Private,
        LinkedInDisabled
    }

    private String headline;

    private String name;

    private String location;

    private String profileImageUrl;

    private String profileUrl;

    private String specialities;

    private String summary;

    private Status status;

    private Long distanceToPerson;

    private Long totalRelatedConnections;

    /**
     * The three lists start empty rather than null, so callers can iterate them without a null
     * check.
     */
    private List<LinkedInEducationDTO> educations = new ArrayList<LinkedInEducationDTO>();

    private List<String> relatedConnections = new ArrayList<String>();

    private List<LinkedInPositionDTO> positions = new ArrayList<LinkedInPositionDTO>();

}
