/*
 * One member of an entity list: its company or contact, field values keyed by field id, person
 * ids, attached file assets, and sharing and play state. Members sort by name ignoring case.
 * getAutoShareString turns the attached auto-share record into the label that the sharing column
 * comparator sorts on. Assets are kept twice: in a flat set that goes into JSON and in a per-field
 * map, excluded from JSON, that addAsset fills.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.dto.client.storage.AssetViewDTO;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityListMemberDTO extends AbstractDTO implements Comparable<EntityListMemberDTO>, UserMessagePayload {

	public EntityListMemberDTO() {
		this.playMode = PlayMode.PLAY;
		this.dummy = false;
		this.assets = new HashSet<AssetViewDTO>();
	}
	
	/**
	 * Per-member mode, each with an icon name and help text; new members start in PLAY.
	 */
	public enum PlayMode {
		PAUSE("icon-pause", "Paused mode will prevent future events from being shared to collaborators."),
		HUSH("icon-headphones", "Hushed mode will prevent collaborators from seeing the details of future events. This is useful when a relationship enters a sensitive or private state."),
		PLAY("icon-play", "A relationship in play mode shares activity normally based on your sharing settings.");

		private String iconName;
		private String helpText;

		private PlayMode(String iconName, String helpText) {
			this.iconName = iconName;
			this.helpText = helpText;
		}
	}
	
	private String addressBookId;
	private String companyId;
	private CompanyDTO company;
	private String companyContactId;
	private CompanyContactDTO companyContact;
	private String entityListId;
	private String entityListTitle;
	private String imageUrl;
	private EntityListMemberAutoShareDTO autoShare;
	private long lastModified;
	private Long lastEventDate;
	private Long lastStatusChanged;

    private boolean imageMigrated;
    
    private boolean singlePerson;

	public String getMemberName() {
		return memberName;
	}

    @JsonIgnore
    public String getMemberNameDisplay() {
        // Falls back to "(No Name)" for a null name; toString uses this form.
        return (memberName == null ? DEFAULT_NAME : memberName);
    }

	/**
	 * Returns null both when no field values map is present and when the field has no entry.
	 */
	public String getFieldValue(String fieldId) {
		if (this.fieldValues == null) {
			return null;
		}
		return this.fieldValues.get(fieldId);
	}

	public Map<String, String> getFieldValues() {
		return this.fieldValues;
	}

	/**
	 * Case-insensitive by name; if o is null or either name is null the result is 0, so unnamed
	 * members tie with everyone.
	 */
	public int compareTo(EntityListMemberDTO o) {
        if (o != null && o.memberName != null) {
            if (this != null && memberName != null) {
                return String.CASE_INSENSITIVE_ORDER.compare(
                        this.memberName, o.memberName
                );
            }
        }
        return 0;
    }

    private Set<String> personIds = new HashSet<String>();

    public String getEntityListId() {
        return entityListId;
    }

    public Set<String> getPersonIds() {
        return personIds;
    }

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Both size variants return the same single imageUrl.
	 */
	public String getImgMedUrl() {
		return getImageUrl();
	}

    @JsonIgnore
	public String getImgSmallUrl() {
		return getImageUrl();
	}

	public EntityListMemberAutoShareDTO getAutoShare() {
		return this.autoShare;
	}

	/**
	 * Example: auto-shared with nonAutoSharedKids {"k"} gives "Needs Attention"; auto-shared with
	 * no such kids and status Notify gives "Needs Attention Too"; auto-shared otherwise gives
	 * "On"; a null record or autoShared false gives "Off".
	 */
	public String getAutoShareString() {
		if (getAutoShare() != null) {
			if (getAutoShare().isAutoShared()) {
				if (getAutoShare().getNonAutoSharedKids() != null && !getAutoShare().getNonAutoSharedKids().isEmpty()) {
					return "Needs Attention";
				}
				else {
					if (getAutoShare().getUnsharedEventStatus() != null && getAutoShare().getUnsharedEventStatus() == EntityListMemberAutoShareDTO.UnsharedEventStatus.Notify) {
						return "Needs Attention Too";
					}
					else {
						return "On";
					}
				}
			}
		} 
		return "Off";
	}

    private PlayMode playMode;


	private boolean dummy = false;

	//File asset handle collection
	private Set<AssetViewDTO> assets = new HashSet<AssetViewDTO>();

	@JsonIgnore
	private Map<String, List<AssetViewDTO>> assetMap = new HashMap<String, List<AssetViewDTO>>();

	public Set<AssetViewDTO> getAssets() {
		return assets;
	}

	@JsonIgnore
	public Map<String, List<AssetViewDTO>> getAssetMap() {
		return assetMap;
	}

	@JsonIgnore
	public List<AssetViewDTO> getAssetsForField(String fieldId) {
		List<AssetViewDTO> assets = getAssetMap().get(fieldId);
		if (assets == null) {
			assets = new LinkedList<AssetViewDTO>();
		}
		return assets;
	}

	/**
	 * Records the asset in both the flat set and the list for fieldId, creating that list on first
	 * use; the set drops an equal asset added again, but the list keeps every add.
	 */
	@JsonIgnore
	public void addAsset(String fieldId, AssetViewDTO assetView)
	{
		if (this.assets == null) {
			this.assets = new HashSet<AssetViewDTO>();
		}
		this.assets.add(assetView);
		if (!assetMap.containsKey(fieldId)) {
			assetMap.put(fieldId, new LinkedList<AssetViewDTO>());
		}
		assetMap.get(fieldId).add(assetView);
	}

	@Override
	public String toString() {
		return super.toString() + " Name: " + getMemberNameDisplay();
	}

	public Long getLastEventDate() {
		return lastEventDate;
	}

	public void setLastEventDate(Long lastEventDate) {
		this.lastEventDate = lastEventDate;
	}

    private static final String DEFAULT_NAME = "(No Name)";
    String memberName;
    Map<String, String> fieldValues;
    private boolean wasDummy;
}
