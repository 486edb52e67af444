/*
 * Names the template to render and the target and what ids; fields are protected, so subclasses
 * and same-package classes read them directly.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmRenderEmailTemplateOptionsDTO {
    protected String emailTemplateId;
    protected String targetId;
    protected String whatId;

    public void setEmailTemplateId(String emailTemplateId) {
        this.emailTemplateId = emailTemplateId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setWhatId(String whatId) {
        this.whatId = whatId;
    }
}
