/*
 * Wraps a page layout lookup with error details and HTTP code; pageLayout starts as an empty
 * layout, so getPageLayout returns non-null after construction.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmPageLayoutResultDTO extends CrmDataDTO {
    private String errorCode;
    private String errorMessage;
    private String typeString;
    private int httpResponseCode;

    private CrmPageLayoutDTO pageLayout = new CrmPageLayoutDTO();

    public String getErrorMessage() {
        return errorMessage;
    }

    public CrmPageLayoutDTO getPageLayout() {
        return pageLayout;
    }
}
