/*
 * Model for a named theme that holds lists of colors and icons; ListResponse wraps a list of them,
 * and toString shows the name.
 */
package com.salesforce.network.model;

import java.util.List;

/**
 * Model for theme item
 */
public class SalesforceThemeItem {

    public static class ListResponse {
        public List<SalesforceThemeItem> themeItems;
    }

    String name;
    List<ThemeColor> colors;
    List<ThemeIcon> icons;

    public List<ThemeColor> getColors() {
        return colors;
    }

    public List<ThemeIcon> getIcons() {
        return icons;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
