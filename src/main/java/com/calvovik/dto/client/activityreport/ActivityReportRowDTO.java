package com.calvovik.dto.client.activityreport;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.utils.StringUtil;

import java.util.List;

/**
 * When we view activity report by row, our row might look like this. Say our rows are Active People
 * (blah) Successful People (blahblah) Messages Sent (blahblahblah)
 *
 * Suppose results of our Active People contain values 2,1 and 3 respectively, our Column headers
 * are Week 23, Week 24 and Week 25
 *
 * Our activity report would look like this Active People 2 1 3 Successful People Week 23 Week 24 2
 * 1 Messages sent Male Female Male Female 1 0 1 0 Appetizer 1 0 1 0 Entree Dessert
 *
 * With respect to the above, note that: 1) Row has distinct ID or key 2) Row has a label and
 * tooltip 3) Row has array of results which match columns (hence size of array equal to number of
 * columns) 4) Row can have optional alternate row-view that is an embedded row 5) Row may serve to
 * give a section heading 6) Row may be a 'custom group by' row rather than a primary metric. These
 * are usually nested under primary metric rows.
 *
 * This DTO defines each of the rows above. It follows the Naked Objects Pattern which avoids
 * polymorphism.
 */
public class ActivityReportRowDTO extends AbstractDTO {
    private static final long              serialVersionUID = -4731663128990627218L;
    private String                         key;
    private String                         label;
    private String                         tooltip;
    private List<String>                   results;
    private List<ActivityReportRowDTO>     alternates;
    private boolean                        isHeading;
    private boolean                        isPrimaryMetric;
    /**
     * Index of the section this row belongs to.
     */
    private int                            sectionIndex;

    public ActivityReportRowDTO() {
    
    }

    public String getKey() {
        return key;
    }

    /**
     * Equality uses only getId(); two rows with null ids compare equal when StringUtil.equals
     * treats two nulls as equal, whatever their keys.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ActivityReportRowDTO) {
            return StringUtil.equals(((ActivityReportRowDTO) other).getId(), getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the id, as equals does; a null id hashes to 0.
        return getId() != null ? getId().hashCode() : 0;
    }
}
