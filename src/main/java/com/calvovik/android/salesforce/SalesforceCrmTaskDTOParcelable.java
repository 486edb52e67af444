/*
 * Makes a CrmTaskDTO Parcelable and builds one from a query response. writeToParcel() copies the
 * related "what" record and the "whos" set into SalesforceCrmDataDTOParcelable objects. The Parcel
 * constructor reads the same fields back in the same order, turning the whos array into a set of
 * plain CrmDataDTO objects. parseTaskFromJson() reads the first record of a JSON response and
 * fills string fields through getStringFromJson(). It parses the who relations, the what record
 * and the activity date each in its own try block, so one bad part leaves that field unset while
 * the task is still returned.
 */
package com.calvovik.android.salesforce;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceCrmTaskDTOParcelable extends CrmTaskDTO implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order is eight strings, then what, whoCount, activityDate, whos and createdDate; the
        // Parcel constructor must read in exactly this order.
        dest.writeString(getDataType());
        dest.writeString(getDescription());
        dest.writeString(getId());
        dest.writeString(getSubject());
        dest.writeString(getType());
        dest.writeString(getPriority());
        dest.writeString(getStatus());
        dest.writeString(getOwnerId());
        // A task without a what writes null, which readParcelable returns as null.
        dest.writeParcelable(getParcelableWhat(), flags);
        // whoCount is parceled on its own and is not derived from the whos set.
        dest.writeInt(getWhoCount());
        dest.writeLong(getActivityDate());
        // A null whos array is written as null and read back as null by createTypedArray.
        dest.writeTypedArray(getParcelableWhos(), flags);
        dest.writeLong(getCreatedDate() != null ? getCreatedDate() : -1);
    }

    private SalesforceCrmDataDTOParcelable getParcelableWhat()
    {
        // Copies the eight string fields of the what record into the parcelable subclass so
        // writeParcelable can carry it; the created date is not copied, so it comes back unset.
        SalesforceCrmDataDTOParcelable parcelable = null;
        if (getWhat() != null)
        {
            parcelable = new SalesforceCrmDataDTOParcelable();
            parcelable.setId(getWhat().getId());
            parcelable.setRecordUrl(getWhat().getRecordUrl());
            parcelable.setRecordTypeId(getWhat().getRecordTypeId());
            parcelable.setRecordId(getWhat().getRecordId());
            parcelable.setPageLayoutId(getWhat().getPageLayoutId());
            parcelable.setName(getWhat().getName());
            parcelable.setDataType(getWhat().getDataType());
            parcelable.setImageUrl(getWhat().getImageUrl());
        }
        return parcelable;
    }

    private SalesforceCrmDataDTOParcelable[] getParcelableWhos()
    {
        SalesforceCrmDataDTOParcelable[] parcelableArray = null;
        if (getWhos() != null)
        {
            // Array slots follow the set's iteration order; here the created date is copied along
            // with the strings.
            parcelableArray = new SalesforceCrmDataDTOParcelable[getWhos().size()];
            int i = 0;
            for (CrmDataDTO whoData : getWhos())
            {
                SalesforceCrmDataDTOParcelable parcelable = new SalesforceCrmDataDTOParcelable();
                parcelable.setDataType(whoData.getDataType());
                parcelable.setName(whoData.getName());
                parcelable.setId(whoData.getId());
                parcelable.setRecordId(whoData.getRecordId());
                parcelable.setImageUrl(whoData.getImageUrl());
                parcelable.setPageLayoutId(whoData.getPageLayoutId());
                parcelable.setRecordTypeId(whoData.getRecordTypeId());
                parcelable.setRecordUrl(whoData.getRecordUrl());
                parcelable.setCreatedDate(whoData.getCreatedDate());
                parcelableArray[i] = parcelable;
                i++;
            }
        }
        return parcelableArray;
    }

    public static final Parcelable.Creator<SalesforceCrmTaskDTOParcelable> CREATOR = new
            Parcelable.Creator<SalesforceCrmTaskDTOParcelable>()
            {
                @Override
                public SalesforceCrmTaskDTOParcelable createFromParcel(Parcel source)
                {
                    return new SalesforceCrmTaskDTOParcelable(source);
                }

                @Override
                public SalesforceCrmTaskDTOParcelable[] newArray(int size)
                {
                    return new SalesforceCrmTaskDTOParcelable[size];
                }
            };

    public SalesforceCrmTaskDTOParcelable()
    {
    }

    /**
     * Reads fields in writeToParcel()'s order. The cast after readParcelable holds because
     * getParcelableWhat() only returns a SalesforceCrmDataDTOParcelable or null.
     */
    protected SalesforceCrmTaskDTOParcelable(Parcel in)
    {
        setDataType(in.readString());
        setDescription(in.readString());
        setId(in.readString());
        setSubject(in.readString());
        setType(in.readString());
        setPriority(in.readString());
        setStatus(in.readString());
        setOwnerId(in.readString());
        setWhat((SalesforceCrmDataDTOParcelable) in.readParcelable(SalesforceCrmDataDTOParcelable.class
                .getClassLoader()));
        setWhoCount(in.readInt());
        setActivityDate(in.readLong());
        // Each element is rebuilt through SalesforceCrmDataDTOParcelable.CREATOR, then copied into
        // plain CrmDataDTO objects by createWhos().
        Parcelable[] parcelables = in.createTypedArray(SalesforceCrmDataDTOParcelable.CREATOR);
        setWhos(createWhos(parcelables));
        Long createdDateLong = in.readLong();
        if (createdDateLong != -1)
        {
            setCreatedDate(createdDateLong);
        }
    }

    private Set<CrmDataDTO> createWhos(Parcelable[] whos)
    {
        // Null input stays null, so a task parceled without whos reads back without them;
        // otherwise each element becomes a new CrmDataDTO in a HashSet.
        Set<CrmDataDTO> whoSet = null;
        if (whos != null)
        {
            whoSet = new HashSet<>();
            for (Parcelable p : whos)
            {
                SalesforceCrmDataDTOParcelable parcelable = (SalesforceCrmDataDTOParcelable) p;
                CrmDataDTO whoData = new CrmDataDTO();
                whoData.setDataType(parcelable.getDataType());
                whoData.setName(parcelable.getName());
                whoData.setId(parcelable.getId());
                whoData.setRecordId(parcelable.getRecordId());
                whoData.setImageUrl(parcelable.getImageUrl());
                whoData.setPageLayoutId(parcelable.getPageLayoutId());
                whoData.setRecordTypeId(parcelable.getRecordTypeId());
                whoData.setRecordUrl(parcelable.getRecordUrl());
                whoData.setCreatedDate(parcelable.getCreatedDate());
                whoSet.add(whoData);
            }
        }
        return whoSet;
    }

    /**
     * Expects a root object with a "records" array and reads only its first element. A missing
     * array, an empty one or malformed JSON ends in the outer catch and returns null.
     */
    public static SalesforceCrmTaskDTOParcelable parseTaskFromJson(String json)
    {
        try
        {
            SalesforceCrmTaskDTOParcelable task = new SalesforceCrmTaskDTOParcelable();
            JSONObject rootObj = new JSONObject(json);
            JSONArray recordsArray = rootObj.getJSONArray("records");
            JSONObject taskObj = recordsArray.getJSONObject(0);
            task.setId(getStringFromJson(taskObj, "Id"));
            task.setPriority(getStringFromJson(taskObj, "Priority"));
            task.setStatus(getStringFromJson(taskObj, "Status"));
            task.setSubject(getStringFromJson(taskObj, "Subject"));
            task.setDescription(getStringFromJson(taskObj, "Description"));
            task.setOwnerId(getStringFromJson(taskObj, "OwnerId"));

            /*
                Values may be missing or null in the response, so string values are read through
                getStringFromJson and each related object is parsed in its own try block.
            */
            try {
                // getJSONObject throws when the key is missing or not an object, so a task without
                // TaskWhoRelations ends in the catch below with whos left unset.
                JSONObject taskWhoRelations = taskObj.getJSONObject("TaskWhoRelations");
                if (taskWhoRelations != null)
                {
                    // Parse the who relations from the API response
                    JSONArray whoRecords = taskWhoRelations.getJSONArray("records");
                    Set<CrmDataDTO> whoRelations = new HashSet<>();
                    for (int i = 0; i < whoRecords.length(); i++)
                    {
                        JSONObject relationObj = whoRecords.getJSONObject(i);
                        CrmDataDTO whoRel = new CrmDataDTO();
                        // A failure on any relation abandons the whole loop, so no whos are set,
                        // not even those already parsed.
                        whoRel.setDataType(getStringFromJson(relationObj, "Type"));
                        // the name is in the nested Relation object
                        JSONObject relationUserObj = relationObj.getJSONObject("Relation");
                        whoRel.setName(getStringFromJson(relationUserObj, "Name"));
                        whoRel.setId(getStringFromJson(relationObj, "RelationId"));
                        whoRelations.add(whoRel);
                    }
                    task.setWhos(whoRelations);
                }
            } catch (JSONException e) {
                Log.e("SFCrmTaskDTOParcelable", "Error parsing who relations from task json", e);
            }

            try {
                // As with the who relations, a missing What throws and leaves what unset.
                JSONObject whatObj = taskObj.getJSONObject("What");
                if (whatObj != null)
                {
                    CrmDataDTO what = new CrmDataDTO();
                    // The id comes from the task's WhatId field, while the name and type come from
                    // the nested What object.
                    what.setId(getStringFromJson(taskObj, "WhatId"));
                    what.setName(getStringFromJson(whatObj, "Name"));
                    what.setDataType(getStringFromJson(whatObj, "Type"));
                    task.setWhat(what);
                }
            } catch (JSONException e) {
                Log.e("SFCrmTaskDTOParcelable", "Error parsing what object from task json", e);
            }

            try
            {
                // A missing or null ActivityDate leaves the activity date unset.
                String activityDateStr = getStringFromJson(taskObj, "ActivityDate");
                if (activityDateStr != null)
                {
                    // Parses year-month-day text to midnight in the device's default time zone,
                    // stored as epoch milliseconds; text that doesn't parse is logged and skipped.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date activityDate = format.parse(activityDateStr);
                    task.setActivityDate(activityDate.getTime());
                }
            }
            catch (ParseException e)
            {
                Log.e("SFCrmTaskDTOParcelable", "error parsing task activity date", e);
            }

            // Returned even when the who, what or date sections failed, with those fields left
            // unset.
            return task;
        }
        catch (JSONException e)
        {
            Log.e("SFCrmTaskDTOParcelable", "Error parsing task from task json", e);
            return null;
        }
    }

    /**
     * Returns null for a missing key, a JSON null or a logged getString failure; otherwise returns
     * the value as a string.
     */
    private static String getStringFromJson(JSONObject obj, String key)
    {
        try
        {
            if (obj.has(key))
            {
                return obj.isNull(key) ? null : obj.getString(key);
            }
        }
        catch (JSONException e)
        {
            Log.e("SFCrmTaskDTOParcelable", "Error parsing task json", e);
        }
        return null;
    }
}
