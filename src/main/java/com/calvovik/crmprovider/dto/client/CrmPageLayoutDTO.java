package com.calvovik.crmprovider.dto.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists start empty, never null, unless a setter stores null.
 */
public class CrmPageLayoutDTO extends CrmDataDTO {
    private int version;
    /*
     * contains a list of all fields in the record
     */
    private List<CrmEntityFieldDTO> fields = new ArrayList<>();

    /*
     * Sections are what really help in figuring out what fields are on the page layout
     */
    private List<CrmPageLayoutSectionDTO> sections = new ArrayList<>();

    public List<CrmPageLayoutSectionDTO> getSections() {
        return sections;
    }

    /**
     * Stores the given list itself, so later changes by the caller show here.
     */
    public void setSections(List<CrmPageLayoutSectionDTO> sections) {
        this.sections = sections;
    }
}
