/*
 * Describes one page layout section: column count, optional heading, collapsibility, tab order and
 * its rows, each row holding fields. Rows start as an empty ArrayList and getRows returns that
 * live list, so callers can add rows directly; setRows swaps the whole list.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.ArrayList;
import java.util.List;

public class CrmPageLayoutSectionDTO {
    private int numColumns;
    private boolean useHeading;
    private String heading;

    private boolean useCollapsibleSection;
    private String tabOrder;

    private List<CrmPageLayoutRowDTO> rows = new ArrayList<>();

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public String getHeading() {
        return heading;
    }

    public boolean isUseHeading() {
        return useHeading;
    }

    public void setUseHeading(boolean useHeading) {
        this.useHeading = useHeading;
    }

    public List<CrmPageLayoutRowDTO> getRows() {
        return rows;
    }

    public void setRows(List<CrmPageLayoutRowDTO> rows) {
        this.rows = rows;
    }
}
