/*
 * Makes a CRM event sharing result passable through an Android Parcel by extending the DTO with
 * Parcelable. The copy constructor turns a plain DTO into this type. writeToParcel then writes the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The three list fields are written as typed lists whose elements are rewrapped
 * as SalesforceCrmPerson or SalesforceCrmCollaborationGroupEvent, so those types' CREATORs can
 * rebuild them, and a null list travels as a null marker.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupEventDTO;
import com.calvovik.crmprovider.dto.client.CrmEventSharingResultDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;

import java.util.ArrayList;
import java.util.List;

public class SalesforceCrmEventSharingResult extends CrmEventSharingResultDTO implements Parcelable {

    /**
     * Android uses CREATOR to rebuild instances: createFromParcel hands the parcel to the
     * protected constructor, and newArray supplies typed arrays of the requested size.
     */
    public static final Parcelable.Creator<SalesforceCrmEventSharingResult> CREATOR = new Parcelable.Creator<SalesforceCrmEventSharingResult>() {
        @Override
        public SalesforceCrmEventSharingResult createFromParcel(Parcel source) {
            return new SalesforceCrmEventSharingResult(source);
        }

        @Override
        public SalesforceCrmEventSharingResult[] newArray(int size) {
            return new SalesforceCrmEventSharingResult[size];
        }
    };

    /**
     * Copies the seven fields by passing each getter's result straight to the matching setter; a
     * null argument throws NullPointerException at the first getter call.
     */
    public SalesforceCrmEventSharingResult(CrmEventSharingResultDTO crmEventSharingResult) {
        setHttpResponseCode(crmEventSharingResult.getHttpResponseCode());
        setErrorMessage(crmEventSharingResult.getErrorMessage());
        setEventId(crmEventSharingResult.getEventId());
        setOtherOwnersShared(crmEventSharingResult.getOtherOwnersShared());
        setOtherOwnersPrivate(crmEventSharingResult.getOtherOwnersPrivate());
        setCurrentStatus(crmEventSharingResult.getCurrentStatus());
        setActivityGroups(crmEventSharingResult.getActivityGroups());
    }

    /**
     * Reads in exactly the order writeToParcel writes: response code, error message, event id,
     * shared owners, private owners, status, activity groups. Reordering either side shifts every
     * later read onto the wrong field.
     */
    protected SalesforceCrmEventSharingResult(Parcel in) {
        setHttpResponseCode(in.readInt());
        setErrorMessage(in.readString());
        setEventId(in.readString());
        // createTypedArrayList returns null when a null marker was written, and then the setter is
        // skipped, so that field is not set here.
        List<SalesforceCrmPerson> otherOwnersShared = in.createTypedArrayList(SalesforceCrmPerson.CREATOR);
        if (otherOwnersShared != null) {
            // The copy is needed because Java generics are invariant: a List<SalesforceCrmPerson>
            // cannot be passed where List<CrmPersonDTO> is expected, but its elements can be added
            // to one.
            List<CrmPersonDTO> otherOwnersSharedArrayList = new ArrayList<>(otherOwnersShared.size());
            otherOwnersSharedArrayList.addAll(otherOwnersShared);
            setOtherOwnersShared(otherOwnersSharedArrayList);
        }
        List<SalesforceCrmPerson> otherOwnersPrivate = in.createTypedArrayList(SalesforceCrmPerson.CREATOR);
        if (otherOwnersPrivate != null) {
            List<CrmPersonDTO> otherOwnersPrivateArrayList = new ArrayList<>(otherOwnersPrivate.size());
            otherOwnersPrivateArrayList.addAll(otherOwnersPrivate);
            setOtherOwnersPrivate(otherOwnersPrivateArrayList);
        }
        setCurrentStatus(in.readString());
        List<SalesforceCrmCollaborationGroupEvent> activityGroups = in.createTypedArrayList(SalesforceCrmCollaborationGroupEvent.CREATOR);
        if (activityGroups != null) {
            List<CrmCollaborationGroupEventDTO> activityGroupsArrayList = new ArrayList<>(activityGroups.size());
            activityGroupsArrayList.addAll(activityGroups);
            setActivityGroups(activityGroupsArrayList);
        }
    }

    /**
     * Returns 0 since no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getHttpResponseCode());
        dest.writeString(getErrorMessage());
        dest.writeString(getEventId());
        // Each element is wrapped in a new SalesforceCrmPerson so writeTypedList can call its
        // writeToParcel, and the read side rebuilds them with SalesforceCrmPerson.CREATOR. An
        // empty list is written with a length of zero and reads back as an empty list, not null.
        List<CrmPersonDTO> otherOwnersShared = getOtherOwnersShared();
        if (otherOwnersShared != null) {
            List<SalesforceCrmPerson> otherOwnersSharedArrayList = new ArrayList<>(otherOwnersShared.size());
            for (CrmPersonDTO otherOwnerShared : otherOwnersShared) {
                otherOwnersSharedArrayList.add(new SalesforceCrmPerson(otherOwnerShared));
            }
            dest.writeTypedList(otherOwnersSharedArrayList);
        } else {
            // Keeps the parcel layout aligned with createTypedArrayList on read
            dest.writeTypedList((List<SalesforceCrmPerson>) null);
        }
        List<CrmPersonDTO> otherOwnersPrivate = getOtherOwnersPrivate();
        if (otherOwnersPrivate != null) {
            List<SalesforceCrmPerson> otherOwnersPrivateArrayList = new ArrayList<>(otherOwnersPrivate.size());
            for (CrmPersonDTO otherOwnerPrivate : otherOwnersPrivate) {
                otherOwnersPrivateArrayList.add(new SalesforceCrmPerson(otherOwnerPrivate));
            }
            dest.writeTypedList(otherOwnersPrivateArrayList);
        } else {
            dest.writeTypedList((List<SalesforceCrmPerson>) null);
        }
        dest.writeString(getCurrentStatus());
        List<CrmCollaborationGroupEventDTO> activityGroups = getActivityGroups();
        if (activityGroups != null) {
            // Group events get the same wrapping as the owners, using
            // SalesforceCrmCollaborationGroupEvent so its CREATOR matches on read.
            List<SalesforceCrmCollaborationGroupEvent> activityGroupsArrayList = new ArrayList<>(activityGroups.size());
            for (CrmCollaborationGroupEventDTO activityGroup : activityGroups) {
                activityGroupsArrayList.add(new SalesforceCrmCollaborationGroupEvent(activityGroup));
            }
            dest.writeTypedList(activityGroupsArrayList);
        } else {
            dest.writeTypedList((List<SalesforceCrmCollaborationGroupEvent>) null);
        }
    }
}
