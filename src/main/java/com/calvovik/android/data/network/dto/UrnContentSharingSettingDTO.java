/*
 * Pairs a target URN with its sharing state. fromEmail builds one whose URN has type "email" and
 * the given address as its id.
 */
package com.calvovik.android.data.network.dto;

import java.io.Serializable;

public class UrnContentSharingSettingDTO implements Serializable {

    public URN2 targetUrn;
    public SharingMarkerState state;

    public static UrnContentSharingSettingDTO fromEmail(String email, SharingMarkerState state) {
        UrnContentSharingSettingDTO result = new UrnContentSharingSettingDTO();
        result.targetUrn = new URN2("email", email);
        result.state = state;
        return result;
    }
}
