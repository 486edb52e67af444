/*
 * One action on an insight: a type, a metadata string, and whether it completes the insight.
 */
package com.calvovik.android.data.model;

public class InsightAction {

    public String type;
    public String metadata;
    public boolean completesInsight;

}
