package com.calvovik.dto.client.activityreport;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.utils.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one activity report query: a time window, metrics and grouping options.
 */
public class ActivityReportQueryDTO extends AbstractDTO {

    public enum GroupByTimeResolution {
        DAY, WEEK, WEEK_OF_YEAR, MONTH, MONTH_OF_YEAR, YEAR, ALL_IN_ONE
    }

    private static final long serialVersionUID = 8683503077181655980L;

    /**
     * Left and right are times expressed in milliseconds since the Unix epoch.
     */
    private Pair<Long, Long> timeRange;

    private List<ActivityReportRowDTO> rowSpecifications;

    /**
     * List of all field Ids whose FIELD values are expected as results. Values for tags do not need
     * to be returned as those are derivable from the "show all tag values" field.
     */
    private List<String> fieldIds = new ArrayList<String>();

    /**
     * May be null; unlike fieldIds it has no default list.
     */
    private List<String> elmIds;

    private String entityListId;

    private boolean groupByStatus = false;

    /**
     * No default is set, so a newly built query has this false.
     */
    private boolean isFiltered;

    /**
     * ALL_IN_ONE by default, so an unset resolution puts the whole time range into a single
     * bucket.
     */
    private GroupByTimeResolution timeResolution = GroupByTimeResolution.ALL_IN_ONE;
    private List<String> activeStatuses = new ArrayList<String>();
    private List<String> inactiveStatuses = new ArrayList<String>();

    /**
     * Combination of the following 2 kinds of metrics (a) metrics that we are reviewing (b)
     * additional criteria used to split our reviewed metrics into smaller groups. If none are
     * specified, we show all that are reviewed. E.g. metrics only [num_messages]. Metrics and
     * splitters [num_messages, male, female]. These metric-specifications can be one of the
     * following: i) a simple metric ii) a simple metric filtered by a derived metric
     *
     * A map of display/column name in result table as key, mapped to ActivityMetricDTO which
     * contains (a) description of metric (tooltips, etc.) (b) optional fieldId associated with
     * group by metric to retrieve distinct values to fetch from the database
     *
     * If we have a group-by metric (specified as field+fieldValue or as a filtered-by derived
     * metric or a tag), then we display a column for every value of that field. For example, [field
     * = GENDER] would have values MALE and FEMALE and we would display 2 columns. If we had another
     * group-by metric [field = TYPE] with values APPETIZER, ENTREE and DESSERT, then we would
     * display a 2x3 matrix of columns: MALE/APPETIZER, MALE/ENTREE, MALE/DESSERT, FEMALE,
     * FEMALE/APPETIZER, FEMALE/ENTREE and FEMALE/DESSERT.
     *
     * For tags, we don't know the distinct values upfront. We would have to run another DB query to
     * find out the distinct values of valid field values in this EntityList. This is expensive. We
     * optimize this by simply assuming TRUE as the "value" for every tag. A tag-field can only be
     * assigned or not-assigned - a 2 condition boolean. If we had a group-by metric [tag=VIP] with
     * values TRUE and FALSE.
     *
     * IMPORTANT NOTE: This is a LinkedHashMap. Its keys are *ordered* by the order in which group
     * by metrics are entered. For example, if we had [field = GENDER] followed by [field = TYPE]
     * (with VIP) would display a 2x3 matrix. If the latter is entered followed by the former, then
     * we would have APPETIZER, NONE for dishes that aren't marked VIP, then MALE/APPETIZER,
     * MALE/ENTREE, MALE/DESSERT, then FEMALE/APPETIZER and so on.
     */
    private Map<String, ActivityMetricDTO> compositeMetrics = new LinkedHashMap<String, ActivityMetricDTO>();

    /**
     * Starts empty, so callers can add entries without a null check.
     */
    private List<String> customGroupByMetrics = new ArrayList<String>();

    public ActivityReportQueryDTO() {
    }

    /**
     * Reads timeRange.left and right without a null check, so this throws NullPointerException
     * when timeRange is unset.
     */
    @Override
    public String toString() {
        // @formatter:off
        return
              "Select "
                    + compositeMetrics.keySet()
              + " from " + entityListId
              + " where t in [" + timeRange.left + ", " + timeRange.right + "]"
              + " group by "
                    + timeResolution
                    + (groupByStatus ? ", status" : "")
            ;
    // @formatter:on
    }

}
