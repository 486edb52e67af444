package com.calvovik.dto.client;

import java.util.List;

/**
 * Describes a kind of data source: host, port, type, name, OAuth type, icon and logo URLs, a type
 * URI, property names and the categories it belongs to.
 */
public class DataSourceTypeDTO extends AbstractDTO
{

    private String host;

    private String port;

    private String type;

    private String name;

    private String oAuthType;

    private String iconUrl;

    private String logoUrl;
    
    private String typeUri;
    
    private List<String> properties;
    
    /**
     * Each category pairs a display name with an icon path, and OTHER, STORAGE and CRM share the
     * same icon. The private name field is separate from the enum's built-in name(). For example,
     * EMAIL has name() EMAIL and display name Email.
     */
    public enum DataSourceCategory
    {
        EMAIL("Email", "public/images/icons/src_cat_email.png"),
        CALENDAR("Calendar", "public/images/icons/src_cat_cal.png"),
        PHONE("Phone", "public/images/icons/src_cat_phone.png"),
        SOCIAL("Social", "public/images/icons/src_cat_social.png"),
        OTHER("Other", "public/images/icons/src_cat_other.png"),
        STORAGE("Storage", "public/images/icons/src_cat_other.png"),
        CRM("CRM", "public/images/icons/src_cat_other.png");

        private String name;

        private String iconUrl;

        private DataSourceCategory( final String name, final String iconUrl )
        {
            this.name = name;
            this.iconUrl = iconUrl;
        }
    }

    private List<DataSourceCategory> categories;
}
