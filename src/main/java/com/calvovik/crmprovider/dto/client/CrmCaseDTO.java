/*
 * Case record built on CrmDataDTO with Lombok getters and setters and value equality over the base
 * fields plus subject, isClosed, status and priority.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CrmCaseDTO extends CrmDataDTO {
    private String subject;
    private String status;
    private String priority;
    private String accountId;
    private String caseNumber;
    private Boolean isClosed;

    // accountId and caseNumber are not part of equality
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a plain CrmCaseDTO, even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CrmCaseDTO crmCase = (CrmCaseDTO) o;

        // Each field is compared null-safely: two nulls match, while a null and a non-null do not.
        if (subject != null ? !subject.equals(crmCase.subject) : crmCase.subject != null) return false;
        if (isClosed != null ? !isClosed.equals(crmCase.isClosed) : crmCase.isClosed != null) return false;
        if (status != null ? !status.equals(crmCase.status) : crmCase.status != null) return false;
        return priority != null ? priority.equals(crmCase.priority) : crmCase.priority == null;
    }

    @Override
    public int hashCode() {
        // Mixes in exactly the fields equals compares, so equal cases always share a hash; a null
        // adds 0, so with all four null the result is 31^4 times the base hash.
        int result = super.hashCode();
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (isClosed != null ? isClosed.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        return result;
    }
}
