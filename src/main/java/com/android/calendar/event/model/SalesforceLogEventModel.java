/*
 * Holds the details for logging a calendar event as a CRM activity: a title, type and description,
 * the people records ("whos"), one related record ("what"), invitee records and a logged flag. The
 * set...FromCrmData methods flatten maps keyed by record type into SalesforceRecordInfo entries.
 * The getCrm... methods turn those entries back into CrmDataDTO objects. The model is Parcelable,
 * so the Parcel constructor and writeToParcel must keep the same field order.
 */
package com.android.calendar.event.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmAccountDTO;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmOpportunityDTO;
import com.calvovik.crmprovider.dto.client.CrmOrderDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmSolutionDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SalesforceLogEventModel implements Parcelable {

    private String mTitle;
    private String mType;
    private String mDescription;
    /**
     * Null until set; setWhosFromCrmData leaves it null for a null or empty map, but makes it an
     * empty list when every map value is an empty list.
     */
    private ArrayList<SalesforceRecordInfo> mWhos;
    /**
     * At most one related record; setWhatFromCrmData only fills it when the source map has exactly
     * one key whose list is not empty.
     */
    private SalesforceRecordInfo mWhat;
    private ArrayList<SalesforceRecordInfo> mInvitees;
    /**
     * Stored in the parcel as one byte, 1 for true and 0 for false.
     */
    private boolean mAlreadyLogged;

    /**
     * Leaves the who, what and invitee fields null, so getSelectedRecordsCount returns 0 until
     * they are set.
     */
    public SalesforceLogEventModel(String title, String type, String description) {
        mTitle = title;
        mType = type;
        mDescription = description;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    protected SalesforceLogEventModel(Parcel in) {
        mTitle = in.readString();
        mType = in.readString();
        mDescription = in.readString();
        // A list that was written as null comes back as null here rather than as an empty list.
        mWhos = in.createTypedArrayList(SalesforceRecordInfo.CREATOR);
        mWhat = in.readParcelable(SalesforceRecordInfo.class.getClassLoader());
        mInvitees = in.createTypedArrayList(SalesforceRecordInfo.CREATOR);
        mAlreadyLogged = in.readByte() != 0;
    }

    public SalesforceLogEventModel() {}

    /**
     * Rebuilds instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<SalesforceLogEventModel> CREATOR = new Parcelable.Creator<SalesforceLogEventModel>() {
        @Override
        public SalesforceLogEventModel createFromParcel(Parcel in) {
            return new SalesforceLogEventModel(in);
        }

        @Override
        public SalesforceLogEventModel[] newArray(int size) {
            return new SalesforceLogEventModel[size];
        }
    };

    /**
     * Each map key is the record type given to every record in its list; for example {"Contact":
     * [a, b], "Lead": [c]} yields three entries, two typed Contact and one Lead, in the map's
     * iteration order.
     */
    public void setWhosFromCrmData(Map<String, List<CrmDataDTO>> crmDataList) {
        if (crmDataList == null || crmDataList.isEmpty()) {
            mWhos = null;
            return;
        }
        ArrayList<SalesforceRecordInfo> whos = new ArrayList<>();
        for (Map.Entry<String, List<CrmDataDTO>> entry : crmDataList.entrySet()) {
            final String type = entry.getKey();
            final List<CrmDataDTO> values = entry.getValue();
            for (CrmDataDTO data : values) {
                whos.add(new SalesforceRecordInfo(type, data.getId(), data.getName()));
            }
        }
        mWhos = whos;
    }

    /**
     * Every entry becomes a CrmPersonDTO whatever its type, with the stored type kept through
     * setDataType; a null or empty list gives null, not an empty list.
     */
    public List<CrmDataDTO> getCrmWhos() {
        if (mWhos == null || mWhos.isEmpty()) {
            return null;
        }
        List<CrmDataDTO> whoDTOs = new ArrayList<>(mWhos.size());
        for (SalesforceRecordInfo who : mWhos) {
            CrmPersonDTO dto = new CrmPersonDTO();
            dto.setId(who.mId);
            dto.setName(who.mName);
            dto.setDataType(who.mType);
            whoDTOs.add(dto);
        }
        return whoDTOs;
    }

    /**
     * Return people to be logged to the event.
     */
    public ArrayList<SalesforceRecordInfo> getDisplayWhos() {
        return mWhos;
    }

    /**
     * Only a map with exactly one key is accepted; two keys, as in {"Account": [...], "Case":
     * [...]}, clear the what. Only the first record of that key's list is kept, and an empty list
     * also clears the what.
     */
    public void setWhatFromCrmData(Map<String, List<CrmDataDTO>> crmDataList) {
        if (crmDataList == null || crmDataList.size() != 1) {
            mWhat = null;
            return;
        }
        for (Map.Entry<String, List<CrmDataDTO>> entry : crmDataList.entrySet()) {
            final String type = entry.getKey();
            if (entry.getValue().isEmpty()) {
                mWhat = null;
                continue;
            }
            // What has only one record.
            CrmDataDTO data = entry.getValue().get(0);
            String displayNameUnified;
            // A Case is shown by its subject instead of its name; getCrmWhat later writes that
            // text back with setSubject, so it survives the round trip.
            if (data instanceof CrmCaseDTO) {
                CrmCaseDTO caseDto = (CrmCaseDTO) data;
                displayNameUnified = caseDto.getSubject();
            } else {
                displayNameUnified = data.getName();
            }
            mWhat = new SalesforceRecordInfo(type, data.getId(), displayNameUnified);
        }
    }

    public CrmDataDTO getCrmWhat() {
        return getCrmWhat(mWhat);
    }

    /**
     * Picks the DTO subclass from the stored type string; an unknown type such as "Lead" falls
     * back to a plain CrmDataDTO, and a null record gives null.
     */
    public static CrmDataDTO getCrmWhat(SalesforceRecordInfo what) {
        if (what == null) {
            return null;
        }
        CrmDataDTO whatDTO;
        switch (what.mType) {
            case "Opportunity":
                whatDTO = new CrmOpportunityDTO();
                break;
            case "Case":
                whatDTO = new CrmCaseDTO();
                break;
            case "Task":
                whatDTO = new CrmTaskDTO();
                break;
            case "Account":
                whatDTO = new CrmAccountDTO();
                break;
            case "User":
                whatDTO = new CrmPersonDTO();
                break;
            case "Order":
                whatDTO = new CrmOrderDTO();
                break;
            case "Solution":
                whatDTO = new CrmSolutionDTO();
                break;
            default:
                whatDTO = new CrmDataDTO();
                break;
        }
        whatDTO.setId(what.mId);
        whatDTO.setDataType(what.mType);
        // Case title is the subject.
        if (whatDTO instanceof CrmCaseDTO) {
            CrmCaseDTO caseDto = (CrmCaseDTO) whatDTO;
            caseDto.setSubject(what.mName);
        } else {
            whatDTO.setName(what.mName);
        }
        return whatDTO;
    }

    public void setAlreadyLogged(boolean alreadyLogged) {
        mAlreadyLogged = alreadyLogged;
    }

    public boolean isAlreadyLogged() {
        return mAlreadyLogged;
    }

    public void setDisplayWhos(ArrayList<SalesforceRecordInfo> who) {
        mWhos = who;
    }

    public void setDisplayWhat(SalesforceRecordInfo what) {
        mWhat = what;
    }

    public SalesforceRecordInfo getDisplayWhat() {
        return mWhat;
    }

    /**
     * Works like setWhosFromCrmData but fills the invitee list instead, with the same null and
     * empty-map handling.
     */
    public void setInviteesFromCrmData(Map<String, List<CrmDataDTO>> crmDataList) {
        if (crmDataList == null || crmDataList.isEmpty()) {
            mInvitees = null;
            return;
        }
        ArrayList<SalesforceRecordInfo> who = new ArrayList<>();
        for (Map.Entry<String, List<CrmDataDTO>> entry : crmDataList.entrySet()) {
            final String type = entry.getKey();
            final List<CrmDataDTO> values = entry.getValue();
            for (CrmDataDTO data : values) {
                who.add(new SalesforceRecordInfo(type, data.getId(), data.getName()));
            }
        }
        mInvitees = who;
    }

    /**
     * Like getCrmWhos, each invitee becomes a CrmPersonDTO carrying its stored type; no invitees
     * gives null.
     */
    public List<CrmDataDTO> getCrmInvitees() {
        if (mInvitees == null || mInvitees.isEmpty()) {
            return null;
        }
        List<CrmDataDTO> inviteeDTOs = new ArrayList<>(mInvitees.size());
        for (SalesforceRecordInfo who : mInvitees) {
            CrmPersonDTO dto = new CrmPersonDTO();
            dto.setId(who.mId);
            dto.setName(who.mName);
            dto.setDataType(who.mType);
            inviteeDTOs.add(dto);
        }
        return inviteeDTOs;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getType() {
        return mType;
    }

    /**
     * Adds both list sizes plus one for a present what; for example two whos, a what and three
     * invitees give 2 + 1 + 3 = 6.
     */
    public int getSelectedRecordsCount() {
        int counter = 0;
        if (mWhos != null) {
            counter += mWhos.size();
        }
        if (mWhat != null) {
            counter += 1;
        }
        if (mInvitees != null) {
            counter += mInvitees.size();
        }
        return counter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; writeTypedList marks a null
     * list so that it is restored as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mType);
        dest.writeString(mDescription);
        dest.writeTypedList(mWhos);
        dest.writeParcelable(mWhat, flags);
        dest.writeTypedList(mInvitees);
        dest.writeByte((byte) (mAlreadyLogged ? 1 : 0));
    }
}
