package com.calvovik.android.data.model;

import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

public class SalesforceEmailTemplate {

    /**
     * Always returns a new instance, even for a null DTO; the values read from the DTO are not
     * stored on it.
     */
    public static SalesforceEmailTemplate createFromDTO(CrmEmailTemplateDTO emailTemplateDTO) {
        SalesforceEmailTemplate emailTemplate = new SalesforceEmailTemplate();
        if (emailTemplateDTO != null) {
            String id = emailTemplateDTO.getId();
            String name = emailTemplateDTO.getName();
            String description = emailTemplateDTO.getDescription();
            String folderId = emailTemplateDTO.getFolderId();
        }
        return emailTemplate;
    }

}
