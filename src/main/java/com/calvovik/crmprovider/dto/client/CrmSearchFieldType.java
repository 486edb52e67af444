/*
 * Names search field types as plain String constants, not an enum.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmSearchFieldType {

    public static final String NAME = "NAME";
    public static final String PHONE = "PHONE";

}
