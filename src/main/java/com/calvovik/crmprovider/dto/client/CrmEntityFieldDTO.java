/*
 * Describes one page-layout field so that a client can build an input for it. The type and length
 * bound what is entered, pickListValues (CrmPickListValueDTO) list the choices, and
 * referencedTypes names the object types a lookup may point to.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A field of a page layout: its name, label and type, its place (columnIndex), its pick list
 * (which may depend on a controlling field), the record types it may reference, and its defaults.
 */
@Getter
@Setter
public class CrmEntityFieldDTO {
    private String name;
    private String label;
    private String type;
    private int length;
    private int columnIndex;
    private boolean requiredForPageLayout;
    private List<CrmPickListValueDTO> pickListValues;
    /**
     * When this is set, controllingFieldName names the field whose current value selects the
     * allowed choices.
     */
    private boolean dependentPickList;
    private boolean restrictedPickList;
    private String controllingFieldName;
    private List<String> referencedTypes;
    private String defaultValueFormula;
    private Map<String, String> defaultValueFor;
}
