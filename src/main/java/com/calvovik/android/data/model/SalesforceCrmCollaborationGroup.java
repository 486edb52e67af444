/*
 * Parcelable copy of a CRM collaboration group: id, activity-group flag, member count, name and
 * record URL. The copy constructor fills it from a CrmCollaborationGroupDTO, and
 * convertCrmCollaborationGroupList does the same for a whole collection. writeToParcel and the
 * Parcel constructor carry the same five fields in the same order, so CREATOR can rebuild the
 * group.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupDTO;

import java.util.ArrayList;
import java.util.Collection;

public class SalesforceCrmCollaborationGroup extends CrmCollaborationGroupDTO
        implements Parcelable {

    public static final Parcelable.Creator<SalesforceCrmCollaborationGroup> CREATOR
            = new Parcelable.Creator<SalesforceCrmCollaborationGroup>() {

        @Override
        public SalesforceCrmCollaborationGroup createFromParcel(Parcel source) {
            return new SalesforceCrmCollaborationGroup(source);
        }

        @Override
        public SalesforceCrmCollaborationGroup[] newArray(int size) {
            return new SalesforceCrmCollaborationGroup[size];
        }
    };

    /**
     * Copies the five properties through setters; no other property of the source DTO is carried
     * over.
     */
    public SalesforceCrmCollaborationGroup(CrmCollaborationGroupDTO group) {
        setId(group.getId());
        setActivityGroup(group.isActivityGroup());
        setMemberCount(group.getMemberCount());
        setName(group.getName());
        setRecordUrl(group.getRecordUrl());
    }

    /**
     * Reads in writeToParcel's order. The flag is stored as an int, and any non-zero value reads
     * back as true.
     */
    protected SalesforceCrmCollaborationGroup(Parcel in) {
        setId(in.readString());
        setActivityGroup(in.readInt() != 0);
        setMemberCount(in.readInt());
        setName(in.readString());
        setRecordUrl(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeInt(isActivityGroup() ? 1 : 0);
        dest.writeInt(getMemberCount());
        dest.writeString(getName());
        dest.writeString(getRecordUrl());
    }

    // Returns null for a null or empty collection
    public static ArrayList<SalesforceCrmCollaborationGroup> convertCrmCollaborationGroupList(
            Collection<CrmCollaborationGroupDTO> collection) {
        ArrayList<SalesforceCrmCollaborationGroup> sfGroups;

        if (collection != null && !collection.isEmpty()) {
            // Presized to the collection's size and filled with one wrapper per element in
            // iteration order, so a collection of three groups gives a three-element list.
            sfGroups = new ArrayList<>(collection.size());
            for (CrmCollaborationGroupDTO group : collection) {
                sfGroups.add(new SalesforceCrmCollaborationGroup(group));
            }
        } else {
            sfGroups = null;
        }
        return sfGroups;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
