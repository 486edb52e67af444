/*
 * Parcelable copy of a CRM email template: ids, name, description, plain-text and HTML bodies,
 * subject, folder id, and the HTTP response code and error message returned with it. The copy
 * constructor fills it from a CrmEmailTemplateDTO. writeToParcel and the Parcel constructor
 * exchange the same ten values in one fixed order, which CREATOR relies on to rebuild the
 * template.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

public class SalesforceCrmEmailTemplate extends CrmEmailTemplateDTO implements Parcelable {

    public static final Parcelable.Creator<SalesforceCrmEmailTemplate> CREATOR
            = new Parcelable.Creator<SalesforceCrmEmailTemplate>() {

        @Override
        public SalesforceCrmEmailTemplate createFromParcel(Parcel source) {
            return new SalesforceCrmEmailTemplate(source);
        }

        @Override
        public SalesforceCrmEmailTemplate[] newArray(int size) {
            return new SalesforceCrmEmailTemplate[size];
        }
    };

    /**
     * Copies the ten properties the Parcel code handles. A property added to CrmEmailTemplateDTO
     * must be copied here and handled in both Parcel methods to survive a round trip.
     */
    public SalesforceCrmEmailTemplate(CrmEmailTemplateDTO emailTemplate) {
        setId(emailTemplate.getId());
        setRecordId(emailTemplate.getRecordId());
        setName(emailTemplate.getName());
        setDescription(emailTemplate.getDescription());
        setPlainTextBody(emailTemplate.getPlainTextBody());
        setHtmlBody(emailTemplate.getHtmlBody());
        setSubject(emailTemplate.getSubject());
        setFolderId(emailTemplate.getFolderId());
        setHttpResponseCode(emailTemplate.getHttpResponseCode());
        setErrorMessage(emailTemplate.getErrorMessage());
    }

    /**
     * Reads nine strings and one int back in writeToParcel's order. The response code is ninth, so
     * inserting a field before it shifts every later read.
     */
    protected SalesforceCrmEmailTemplate(Parcel in) {
        setId(in.readString());
        setRecordId(in.readString());
        setName(in.readString());
        setDescription(in.readString());
        setPlainTextBody(in.readString());
        setHtmlBody(in.readString());
        setSubject(in.readString());
        setFolderId(in.readString());
        setHttpResponseCode(in.readInt());
        setErrorMessage(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getRecordId());
        dest.writeString(getName());
        dest.writeString(getDescription());
        dest.writeString(getPlainTextBody());
        dest.writeString(getHtmlBody());
        dest.writeString(getSubject());
        dest.writeString(getFolderId());
        dest.writeInt(getHttpResponseCode());
        dest.writeString(getErrorMessage());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
