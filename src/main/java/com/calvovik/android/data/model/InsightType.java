/*
 * Describes a kind of insight by key, name and description template.
 */
package com.calvovik.android.data.model;

public class InsightType {

    public String key;
    public String name;
    public String descriptionTemplate;

}
