/*
 * Summary card for one entity list in a gallery view, carrying title, counts, thumbnails,
 * collaborators and saved views, and shareable within an organization. Item naming defaults to
 * "relationship" and "relationships", and the thumbnail and saved-view lists start empty.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class EntityListGalleryItemDTO extends AbstractOrganizationSharableDTO implements Comparable<EntityListGalleryItemDTO> {

    String title;

    private String oldTitle;

    private List<String> memberThumbnailUrls = new ArrayList<String>();

    private String listItemName = "relationship";
    private String listItemsName = "relationships";

    private int collaboratorCount;

    private String renderType;

    private List<UserPickerViewDTO> collaborators;

    private String revenueFieldId;

    private int memberCount;

    private int personCount;

    public enum ItemType {
        ACCOUNT, CONTACT, BOTH
    }

    private ItemType itemType;

    private List<SavedViewDTO> savedViews = new ArrayList<SavedViewDTO>();

    private String addressBookId;

    private String orgName;

    private boolean orgSecured = false;

    private boolean upgraded;

    /**
     * Case-sensitive by title; when this item's title is null the result is 0, so such items tie
     * with every other item.
     */
    @Override
    public int compareTo(EntityListGalleryItemDTO o) {
        if (title != null) {
            int x = title.compareTo(o.title);
            return x;
        }
        return 0;
    }

    @Override
    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

}
