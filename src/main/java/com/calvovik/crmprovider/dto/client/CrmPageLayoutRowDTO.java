/*
 * One layout row as a list of fields; it starts as an empty ArrayList, and setFields replaces the
 * reference, possibly with null.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.ArrayList;
import java.util.List;

public class CrmPageLayoutRowDTO {
    /*
     * contains the fields in this row
     */
    private List<CrmEntityFieldDTO> fields = new ArrayList<>();

    public List<CrmEntityFieldDTO> getFields() {
        return fields;
    }

    public void setFields(List<CrmEntityFieldDTO> fields) {
        this.fields = fields;
    }
}
