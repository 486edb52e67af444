/*
 * Serialized as a request body with the fixed mutation text and a variables map holding key and
 * status. The answer asks only for the key and the new status.
 */
package com.calvovik.android.data.model.graphql;

import java.util.HashMap;
import java.util.Map;

/**
 * GraphQL mutation that sets the status of one insight.
 */
public class UpdateInsightStatusQuery {
    private static final String QUERY = "mutation updateInsightStatus($key: String!, $status: String!) {"
            + " updateInsightStatus(key: $key, status: $status) { key status } }";

    public final String query = QUERY;
    public final Map<String, Object> variables = new HashMap<>();

    public UpdateInsightStatusQuery(String insightKey, String status) {
        variables.put("key", insightKey);
        variables.put("status", status);
    }
}
