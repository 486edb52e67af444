/*
 * Plain record of one color value with its context and theme.
 */
package com.salesforce.network.model;

public class ThemeColor {
    public String context;
    public String theme;
    public String color;
}
