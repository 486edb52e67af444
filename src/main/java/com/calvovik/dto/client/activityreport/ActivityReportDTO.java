package com.calvovik.dto.client.activityreport;

import com.calvovik.dto.client.AbstractDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * DTO for an activity report other than for pipeline. It specifies the query to be executed and
 * also its results.
 */
public class ActivityReportDTO extends AbstractDTO {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long                                 serialVersionUID = -6208812001881521032L;

    /**
     * The query that was executed to produce this report.
     */
    private ActivityReportQueryDTO                            query;

    /**
     * The field Ids whose column headers will be used as sub-headers for the report. This list will
     * contain all field ids specified in field ids of query spec and also any unique string values
     * from field ids specified in group-by metrics. For example, if we had field ids [field1],
     * [field2], [field3] and group-by metrics [field4, tag1, tag2] (where [field4] and [field5]
     * have string values "female" and "male" and [tag1], [tag2] have boolean values).
     *
     * This list will contain the subheaders [field1], [field2], [field3], [field4-female],
     * [field4-male], [tag1-TRUE], [tag2-TRUE].
     */
    private List<String>                                      fieldIds         = new ArrayList<String>();

    /**
     * The composite key is the combination of a qualifying group-by metric -value tuple and the
     * value is a map of fieldId -> Result. For example, if we had field ids [field1], [field2],
     * [field3] and group-by metrics [field4, tag1, tag2] (where [field4] and [field5] have string
     * values "female" and "male" and [tag1], [tag2] have boolean values).
     *
     * The values associated with [field1], [field2], [field3] would be query results aggregating
     * results according to group-by metric values. The group-by metric values are the fixed part of
     * the key (which is the combination of one value from each group-by metric) and [field1],
     * [field2], [field3] are the varying part. We therefore have DTO results for [field1], [field2],
     * [field3] stored in a per-group-metric-value-tuple map. This map has a fixed key and 3 DTO
     * results (for [field1], [field2], [field3]).
     *
     * The order of the entries in the map is guaranteed to be same as the order of the metrics.
     */
    private HashMap<List<String>, ActivityReportResultDTO> results          = new LinkedHashMap<List<String>, ActivityReportResultDTO>();

    /**
     * No-argument constructor, with fields populated after construction.
     */
    public ActivityReportDTO() {
    }

    @Override
    public String toString() {
        // The closing brace is never appended, so the output ends with ", " and is not a balanced
        // {...} form.
        return getClass().getName() + "{" + "query=" + query + ", " + "fieldIds=" + fieldIds + ", "
               + "results=" + results + ", ";
    }
}
