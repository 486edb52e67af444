/*
 * Extends a task result with a string-to-string map of image URLs, kept by reference through a
 * plain getter and setter and null until set.
 */
package com.calvovik.android.data.model;

import com.calvovik.dto.client.TaskResultDTO;

import java.util.Map;

public class SalesforceFollowUpTasksDTO extends TaskResultDTO {
    private Map<String, String> mContactIQImageUrlMap;

    public Map<String, String> getContactIQImageUrlMap() {
        return mContactIQImageUrlMap;
    }

    public void setContactIQImageUrlMap(Map<String, String> contactIQImageUrlMap) {
        mContactIQImageUrlMap = contactIQImageUrlMap;
    }
}
