/*
 * Returns its public files list unchanged as the getFiles result, null included.
 */
package com.calvovik.android.data.model;

import java.util.List;

public class SalesforceOwnedDTO extends SalesforceAbstractDTO {
    public List<SalesforceFile> files;

    @Override
    public List<SalesforceFile> getFiles() {
        return files;
    }
}
