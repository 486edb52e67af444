/*
 * Client-side model of an entity list: its title, owning organization, fields, members,
 * collaborators, saved views and list-level settings, also usable as a user message payload. Lists
 * sort naturally by title, or newest activity first through CompareByLastEventDate. getFields and
 * getCollaboratorMap create their collections on demand, so callers of those two never receive
 * null.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityListDTO extends AbstractDTO implements Comparable<EntityListDTO>, UserMessagePayload {
    /**
     * Descending by lastEventDate, because it compares o2 to o1: with a list dated 100 as o1 and
     * one dated 200 as o2 the result is 1, so the 200 list sorts first. Long.compareTo avoids the
     * overflow that subtracting two longs could cause.
     */
    public static class CompareByLastEventDate implements Comparator<EntityListDTO> {
        @Override
        public int compare(EntityListDTO o1, EntityListDTO o2) {
            return Long.valueOf(o2.getLastEventDate()).compareTo(Long.valueOf(o1.getLastEventDate()));
        }
    }

    private String organizationId;

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    String templateId;

    String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private int memberCount;

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Replaces a null fields list with a new empty one and stores it, so additions made through
     * the returned list are kept.
     */
    public List<FieldDTO> getFields() {
        if (this.fields == null) {
            fields = new ArrayList<FieldDTO>();
        }
        return fields;
    }

    @JsonIgnore
    public Map<String, UserPickerViewDTO> getCollaboratorMap() {
        if (collaboratorByIdLookup == null) {
            collaboratorByIdLookup = new LinkedHashMap<String, UserPickerViewDTO>();
        }
        return collaboratorByIdLookup;
    }

    private boolean isOrgAdmin;
    private long lastModified;
    List<FieldDTO> fields = new ArrayList<FieldDTO>();
    List<EntityListMemberDTO> members = new ArrayList<EntityListMemberDTO>();

    private String itemName;

    private String listItemTypeId;

    private String listItemName;

    private String listItemsName;

    private ItemType itemType;
    private long lastEventDate;
    private boolean existingListImport;

    private EntityListRoleDTO.Role role;
    private String addressBookId;

    private String orgName;

    private boolean isOrgSecured;

    private PlayMode playMode;

    /**
     * List-level pause switch, each value with help text; the constructor starts every new list in
     * PLAY.
     */
    public enum PlayMode {
        PAUSE("A list that has been paused no longer contributes events."),
        PLAY("A list in play mode contributes events normally.");
        PlayMode(String helpText) {
            this.helpText = helpText;
        }
        String helpText;
    }

    public enum ItemType {
        ACCOUNT, CONTACT, BOTH
    }

    private String oldTitle;

    private String revenueFieldId;

    private List<SavedViewDTO> savedViews;

    private int collaboratorCount;

    private String viewId;

    private boolean upgraded;

    private Long upgradeEndTime;

    private boolean isAdmin;

    private boolean adminControlsColumnLocking;

    private boolean adminControlsRowLocking;

    private boolean processingImport;

    private String importRecordId;

    /**
     * These defaults apply through this constructor: play mode PLAY and an empty savedViews list,
     * so getSavedViews returns an empty list rather than null on a fresh instance.
     */
    public EntityListDTO() {
        this.playMode = PlayMode.PLAY;
        this.savedViews = new ArrayList<SavedViewDTO>();
    }

    Map<String, FieldDTO> fieldByIdLookup = new HashMap<String, FieldDTO>();
    Map<String, EntityListMemberDTO> memberByIdLookup = new HashMap<String, EntityListMemberDTO>();

    List<UserPickerViewDTO> collaborators;

    List<TeamDTO> teams;

    Map<String, UserPickerViewDTO> collaboratorByIdLookup;

    public List<UserPickerViewDTO> getCollaborators() {
        return collaborators;
    }

    public List<SavedViewDTO> getSavedViews() {
        return savedViews;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getListItemName() {
        return listItemName;
    }

    public String getListItemsName() {
        return listItemsName;
    }

    /**
     * Natural order is case-sensitive by title, with a null title treated as an empty string so it
     * sorts before any non-empty title.
     */
    @Override
    public int compareTo(EntityListDTO o1) {
        String thisTitle = (this.title == null) ? "" : this.title;
        String thatTitle = (o1.title == null) ? "" : o1.title;
        return thisTitle.compareTo(thatTitle);
    }

    public long getLastEventDate() {
        return lastEventDate;
    }
}
