/*
 * Batch response whose getFiles keeps only the results that came back with status code 200.
 */
package com.calvovik.android.data.model;

import java.util.ArrayList;
import java.util.List;

public class SalesforceBatchDTO extends SalesforceAbstractDTO {
    public List<SalesforceBatch> results;

    /**
     * Returns null when results is null, otherwise a new list of each status-200 result. For
     * example, statuses 200, 404, 200 yield two files.
     */
    public List<SalesforceFile> getFiles() {
        if (results == null) return null;
        List<SalesforceFile> files = new ArrayList<>();
        for (SalesforceBatch batch : results) {
            if (batch.statusCode == 200) {
                files.add(batch.result);
            }
        }
        return files;
    }

    public static class SalesforceBatch {
        public SalesforceFile result;
        public int statusCode;
    }
}
