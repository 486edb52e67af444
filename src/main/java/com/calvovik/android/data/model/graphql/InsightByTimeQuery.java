/*
 * Serialized as a request body with the fields query and variables. The query text is fixed and
 * only fromTime changes between requests.
 */
package com.calvovik.android.data.model.graphql;

import java.util.Collections;
import java.util.Map;

/**
 * GraphQL request for the insights changed since a time (milliseconds). The answer's field name
 * is the one InsightsByTime reads.
 */
public class InsightByTimeQuery {
    private static final String QUERY = "query getInsightsByTime($fromTime: Long!) {"
            + " getInsightsByTime(fromTime: $fromTime) {"
            + " key organizationId userId eventKeys createdTime modifiedTime type { key name } status completedBy"
            + " externalIds artifactKeys actions { type metadata completesInsight } } }";

    public final String query = QUERY;
    public final Map<String, Object> variables;

    public InsightByTimeQuery(long fromTime) {
        // singletonMap makes the variables map immutable, and fromTime is boxed to a Long to match
        // the query's Long! type.
        variables = Collections.<String, Object>singletonMap("fromTime", fromTime);
    }
}
