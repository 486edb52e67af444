/*
 * A lightweight person record for gallery display, holding name, company, contact fields and image
 * URLs, and ordered by name.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

import java.io.Serializable;

/**
 * The parts of a person that are shown in the gallery view
 */
public class PersonGalleryItemDTO extends AbstractDTO implements Comparable<PersonGalleryItemDTO>, Serializable, UserMessagePayload {

    private String name;
    private String companyName;
    private String phone;
    private String email;
    String imgSmallUrl;
    String imgMedUrl;
    String imgLgUrl;

    private String addressBookName;
    private String addressBookId;
    private String cmsId;

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(PersonGalleryItemDTO other) {
        final String n1 = getName();
        final String n2 = other.getName();

        // Null names sort last, and two null names compare equal.
        if (n1 == null && n2 == null) return 0;
        if (n1 == null && n2 != null) return 1;
        if (n1 != null && n2 == null) return -1;

        // Unlike PersonDTO, names are not trimmed, so " bob" sorts before "alice" because a
        // leading space ranks below letters.
        return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
    }

}
