/*
 * Flattens synced items into one SalesforceFile list, taking each item's file or, failing that,
 * its folder marked with the directory mime type.
 */
package com.calvovik.android.data.model;

import java.util.ArrayList;
import java.util.List;

public class SalesforceSyncedDTO extends SalesforceAbstractDTO {
    public List<SalesforceSynced> items;

    /**
     * This will be a mixture of folders and files
     */
    @Override
    public List<SalesforceFile> getFiles() {
        if (items == null) { return null; }

        List<SalesforceFile> files = new ArrayList<>();
        for (SalesforceSynced item : items) {
            // An item with both set contributes only its file, and one with neither is skipped.
            // The folder object itself gets the mime type, so the item is changed in place.
            if (item.file != null) {
                files.add(item.file);
            } else if (item.folder != null) {
                item.folder.setMimeType("vnd.android.document/directory");
                files.add(item.folder);
            }
        }

        return files;
    }

    public static class SalesforceSynced {
        public SalesforceFile file;
        public SalesforceFile folder;
    }
}
