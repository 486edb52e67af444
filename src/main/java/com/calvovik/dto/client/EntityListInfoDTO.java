/*
 * Carries one list member's identity in a user message: list id and name, member id and name, the
 * member's person ids, the owning organization, and whether the member stands for a single person.
 * memberName is the only field with a setter here.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.List;

public class EntityListInfoDTO extends AbstractDTO implements UserMessagePayload  {
    public String getListId() {
        return listId;
    }
    public String getListName() {
        return listName;
    }
    public String getMemberId() {
        return memberId;
    }
    public String getMemberName() {
        return memberName;
    }
    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
    public List<String> getPersonIds() {
        return personIds;
    }
    public boolean isSinglePerson() {
        return isSinglePerson;
    }
    private String listId;
    private String listName;
    private String memberId;
    private String memberName;
    private List<String> personIds;
    private boolean isSinglePerson;
    private String organizationId;
    public String getOrganizationId() {
        return organizationId;
    }
    private String url;
}
