/*
 * Collects the Id of each recent item into a new list in item order; a null item list gives null,
 * and duplicate ids are kept.
 */
package com.calvovik.android.data.model;

import java.util.ArrayList;
import java.util.List;

public class SalesforceRecentDTO {
    public List<SalesforceRecent> recentItems;

    public List<String> getFileIds() {
        if (recentItems == null) { return null; }

        List<String> fileIds = new ArrayList<>();
        for (SalesforceRecent file : recentItems) {
            fileIds.add(file.Id);
        }

        return fileIds;
    }

    public static class SalesforceRecent {
        public String Id;
    }
}
