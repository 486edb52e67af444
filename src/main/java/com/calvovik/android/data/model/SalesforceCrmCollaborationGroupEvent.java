/*
 * Parcelable copy of a CRM collaboration group event: a group id and whether the event is shared
 * to that group. It is built from a CrmCollaborationGroupEventDTO or from a Parcel. writeToParcel
 * writes the id first, then the flag as 1 or 0.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupEventDTO;

public class SalesforceCrmCollaborationGroupEvent extends CrmCollaborationGroupEventDTO
        implements Parcelable {

    public static final Parcelable.Creator<SalesforceCrmCollaborationGroupEvent> CREATOR
            = new Parcelable.Creator<SalesforceCrmCollaborationGroupEvent>() {

        @Override
        public SalesforceCrmCollaborationGroupEvent createFromParcel(Parcel source) {
            return new SalesforceCrmCollaborationGroupEvent(source);
        }

        @Override
        public SalesforceCrmCollaborationGroupEvent[] newArray(int size) {
            return new SalesforceCrmCollaborationGroupEvent[size];
        }
    };


    /**
     * Copies only the group id and the sharing flag from the source DTO.
     */
    public SalesforceCrmCollaborationGroupEvent(CrmCollaborationGroupEventDTO group) {
        setGroupId(group.getGroupId());
        setEventSharedToGroup(group.isEventSharedToGroup());
    }

    /**
     * Reads the id, then the flag, matching writeToParcel; any non-zero int means shared.
     */
    protected SalesforceCrmCollaborationGroupEvent(Parcel in) {
        setGroupId(in.readString());
        setEventSharedToGroup(in.readInt() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getGroupId());
        dest.writeInt(isEventSharedToGroup() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
