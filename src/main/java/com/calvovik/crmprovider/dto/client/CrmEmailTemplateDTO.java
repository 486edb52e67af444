/*
 * Email template record with hand-written accessors and value equality over the base fields plus
 * description, both bodies, folder id and subject; the fields are protected, so subclasses can
 * reach them directly.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;

public class CrmEmailTemplateDTO extends CrmDataDTO {
    protected String description;
    protected String plainTextBody;
    protected String htmlBody;
    protected String subject;
    protected String uiType;
    protected String folderId;
    protected int httpResponseCode;
    protected String errorMessage;
    protected String folderName;
    protected List<String> whatObjects;
    protected List<String> targetObjects;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlainTextBody() {
        return plainTextBody;
    }

    public void setPlainTextBody(String plainTextBody) {
        this.plainTextBody = plainTextBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * whatObjects, targetObjects and folderName have getters but no setters here, and these
     * getters return the held list itself rather than a copy.
     */
    public List<String> getWhatObjects() {
        return whatObjects;
    }

    public List<String> getTargetObjects() {
        return targetObjects;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a subclass instance from ever equalling a plain template.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CrmEmailTemplateDTO emailTemplate = (CrmEmailTemplateDTO) o;

        // uiType, httpResponseCode, errorMessage, folderName and the two object lists take no part
        // in equality; the five compared fields each match when both are null.
        if (description != null ? !description.equals(emailTemplate.description) : emailTemplate.description != null) return false;
        if (plainTextBody != null ? !plainTextBody.equals(emailTemplate.plainTextBody) : emailTemplate.plainTextBody != null) return false;
        if (htmlBody != null ? !htmlBody.equals(emailTemplate.htmlBody) : emailTemplate.htmlBody != null) return false;
        if (folderId != null ? !folderId.equals(emailTemplate.folderId) : emailTemplate.folderId != null) return false;
        return subject != null ? subject.equals(emailTemplate.subject) : emailTemplate.subject == null;
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, so equal templates always hash alike; subject is
        // mixed in before folderId here, which changes only the value, and a null field adds 0.
        int result = super.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (plainTextBody != null ? plainTextBody.hashCode() : 0);
        result = 31 * result + (htmlBody != null ? htmlBody.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (folderId != null ? folderId.hashCode() : 0);
        return result;
    }
}
