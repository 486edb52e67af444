/*
 * Callbacks to the picker's host: start a folder-scoped template search, report a load error by
 * string resource, or return the chosen template.
 */
package com.calvovik.android.salesforce;

import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

public interface SalesforceTemplatePickerListener {
    void onSearchTemplates(boolean isLightningTemplateSearch, String folderId, String folderName);

    void onTemplateLoadingError(int message);

    void onTemplateSelected(CrmEmailTemplateDTO template);
}
