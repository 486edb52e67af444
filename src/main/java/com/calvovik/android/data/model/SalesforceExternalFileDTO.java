/*
 * Turns external repositories into SalesforceFile entries marked as directories, using each
 * repository's id and label as the file's id and name.
 */
package com.calvovik.android.data.model;

import java.util.ArrayList;
import java.util.List;

public class SalesforceExternalFileDTO extends SalesforceAbstractDTO {
    public List<SalesforceExternal> repositories;

    @Override
    public List<SalesforceFile> getFiles() {
        // A null repository list yields null, not an empty list; an empty one yields an empty
        // list.
        if (repositories == null) { return null; }

        List<SalesforceFile> files = new ArrayList<>();
        for (SalesforceExternal item : repositories) {
            SalesforceFile file = new SalesforceFile();

            file.setId(item.id);
            file.setName(item.label);
            file.setMimeType("vnd.android.document/directory");
            files.add(file);
        }

        return files;
    }

    public static class SalesforceExternal {
        public String id;
        public String label;
    }
}
