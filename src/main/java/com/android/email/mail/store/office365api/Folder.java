/*
 * Plain Gson data holders for folder JSON: Folder keeps one folder's fields and FolderList keeps
 * one page of folders plus the link to the next page, read from "@odata.nextLink".
 */
package com.android.email.mail.store.office365api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Folder {

    public String Id;
    public String DisplayName;
    public String ParentFolderId;
    public String HierarchicalName;
    public String WellKnownName;
    public int TotalItemCount;

    @Override
    public String toString() {
        return DisplayName + " " + Id;
    }

    public static class FolderList {
        public List<Folder> value;
        /** Paging link */
        @SerializedName("@odata.nextLink")
        public String nextLink;
    }
}
