/*
 * Immutable pair of a color and an icon url, each set once in the constructor and exposed only
 * through getters.
 */
package com.salesforce.network.model;

/**
 * A class to represent theme icon information.
 */
public class ThemeIconInfo {
    String color;
    String iconUrl;

    public ThemeIconInfo (String color, String iconUrl) {
        this.color = color;
        this.iconUrl = iconUrl;
    }

    public String getColor() {
        return color;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
