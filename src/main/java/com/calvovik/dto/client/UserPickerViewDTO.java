/*
 * A user's display view for picking. getPrettyDescription chooses the text to show, and compareTo
 * sorts users by that text.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.utils.StringUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as a picker shows them.
 */
@Getter
@Setter
public class UserPickerViewDTO implements Comparable<UserPickerViewDTO> {
    private String userId;
    private String profileId;
    private String name;
    private String email;
    private String imgUrl;

    /**
     * The name, or the email when there is no name.
     */
    public String getPrettyDescription() {
        // Example: an empty name with email "x" gives "x"; when both are null the result is null.
        return (name == null || name.isEmpty()) ? email : name;
    }

    /**
     * Orders by the pretty description, ignoring case; a missing one sorts first.
     */
    @Override
    public int compareTo(UserPickerViewDTO other) {
        // emptyOrValue turns a null description into "", which sorts before any other text. For
        // example, null, "beta" and "Alpha" sort as null, "Alpha", "beta".
        return StringUtil.emptyOrValue(getPrettyDescription())
                .compareToIgnoreCase(StringUtil.emptyOrValue(other.getPrettyDescription()));
    }
}
