/*
 * Holds a named view for a profile: filter strings, a sort column with its direction, and a stock
 * flag; only name has a getter.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class SavedViewDTO {

    private String profileId;

    private String name;

    private List<String> filterState = new ArrayList<String>();
    private ColumnDescriptionDTO sortColumnDescription;
    private boolean sortDescending;
    public boolean isStock;

    public String getName() {
        return name;
    }
}
