/*
 * Describes one report metric: a SIMPLE metric applies a functor to a core metric, with an
 * optional string to match, and a DERIVED metric is an expression. It also carries display and
 * format settings, and toString renders the metric in the matching form.
 */
package com.calvovik.dto.client.activityreport;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.FieldDTO;

public class ActivityMetricDTO extends AbstractDTO {
    public enum ActivityMetricType {
        SIMPLE, DERIVED
    }

    private static final long serialVersionUID = 977368809730952075L;
    private ActivityMetricType type;
    private String name;
    private String description;
    private String coreMetricName;
    private MetricFunctor functor;
    private FieldDTO.FieldType fieldType;
    private FieldDTO.FieldDataType fieldDataType;
    private String format;
    private boolean shouldRescale;
    private String expression;
    private String strToMatch;

    @Override
    public String toString() {
        switch (type) {
            case SIMPLE:
                // For example, name "Sent", core metric "messages", COUNT and match "male" give
                // "Sent: messages.COUNT(male)"; a null strToMatch leaves out the parentheses.
                return name + ": "
                           + coreMetricName + "." + functor.name() + (strToMatch != null ? "(" + strToMatch + ")" : "");

            case DERIVED:
                return name + ": " + expression;
        }
        // The switch has no default, so Java requires a return after it; both current constants
        // return before reaching this line.
        return "INVALID METRIC";
    }
}
