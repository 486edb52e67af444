/*
 * Describes a record type with its page layout, version and picklist values per field name.
 */
package com.calvovik.crmprovider.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrmRecordTypeDTO extends CrmDataDTO {
    /**
     * master and available are skipped by Jackson both ways, so JSON never carries them.
     */
    @JsonIgnore
    private boolean master;
    @JsonIgnore
    private boolean available;
    private boolean defaultRecordTypeMapping;
    private CrmPageLayoutDTO pageLayout;
    private int version;
    /**
     * Starts as an empty HashMap, while pageLayout starts null until setPageLayout.
     */
    private Map<String, List<CrmPickListValueDTO>> fieldPickListValueMap = new HashMap<>();

    public CrmPageLayoutDTO getPageLayout() {
        return pageLayout;
    }

    public void setPageLayout(CrmPageLayoutDTO pageLayout) {
        this.pageLayout = pageLayout;
    }

    public boolean isDefaultRecordTypeMapping() {
        return defaultRecordTypeMapping;
    }
}
