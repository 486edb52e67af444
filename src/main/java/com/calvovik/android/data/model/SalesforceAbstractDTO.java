/*
 * Base for paged file responses: a message, the next page URL, and getFiles for each subclass to
 * extract its files.
 */
package com.calvovik.android.data.model;

import java.util.List;

public abstract class SalesforceAbstractDTO {
    public String message;
    public String nextPageUrl;

    public abstract List<SalesforceFile> getFiles();
}
