/*
 * Plain record of one icon's size, theme, content type and url.
 */
package com.salesforce.network.model;

public class ThemeIcon {
    public int width;
    public int height;
    public String theme;
    public String contentType;
    public String url;
}
