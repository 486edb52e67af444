/*
 * A plain bean read through getters. Only id, name and MIME type have setters here; fileExtension,
 * contentSize and modifiedDate have getters only.
 */
package com.calvovik.android.data.model;

/**
 * A file or folder of a Salesforce files listing, as the documents provider shows it. A folder
 * carries the directory MIME type. contentSize is -1 when the size is not known; modifiedDate is
 * in milliseconds, 0 when not known.
 */
public class SalesforceFile {
    private String id;
    private String name;
    private String fileExtension;
    private String mimeType;
    /**
     * -1 rather than 0, so an empty file can be told apart from one whose size is unknown.
     */
    private long contentSize = -1;
    private long modifiedDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Comparing this with the directory MIME type is how a folder is told apart from a file.
     */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getContentSize() {
        return contentSize;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }
}
