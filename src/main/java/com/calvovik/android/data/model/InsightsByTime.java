/*
 * Wraps a list of insights in a public field named getInsightsByTime.
 */
package com.calvovik.android.data.model;

import java.util.List;

public class InsightsByTime {

    public List<Insight> getInsightsByTime;

}
