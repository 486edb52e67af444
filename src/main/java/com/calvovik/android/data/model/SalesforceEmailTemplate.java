package com.calvovik.android.data.model;

import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

public class SalesforceEmailTemplate extends CrmEmailTemplateDTO {

    /**
     * Always returns a new instance, even for a null DTO, holding the DTO's id, name, description
     * and folder.
     */
    public static SalesforceEmailTemplate createFromDTO(CrmEmailTemplateDTO emailTemplateDTO) {
        SalesforceEmailTemplate emailTemplate = new SalesforceEmailTemplate();
        if (emailTemplateDTO != null) {
            String id = emailTemplateDTO.getId();
            String name = emailTemplateDTO.getName();
            String description = emailTemplateDTO.getDescription();
            String folderId = emailTemplateDTO.getFolderId();
            emailTemplate.setId(id);
            emailTemplate.setName(name);
            emailTemplate.setDescription(description);
            emailTemplate.setFolderId(folderId);
        }
        return emailTemplate;
    }

}
