/*
 * Describes a CRM search: query text, one type as enum or string or several types, a limit, a
 * phone country code, and options for companies, lookup field, lightning and folder.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;

public class CrmSearchDTO {
    private String query;
    private CrmDataTypeEnum type;
    private String typeString;
    private int limit;
    private String phoneCountryCode;
    private List<String> types;
    private boolean includeCompanies;
    private String lookupField;
    private boolean lightning;
    private String folderId;


    /**
     * Stores the caller's list itself, so later changes to it show in this request.
     */
    public void setTypes(List<String> types) {
        this.types = types;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setIncludeCompanies(boolean includeCompanies) {
        this.includeCompanies = includeCompanies;
    }

    public void setLookupField(String lookupField) {
        this.lookupField = lookupField;
    }

    public void setLightning(boolean lightning) {
        this.lightning = lightning;
    }
}
