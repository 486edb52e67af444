/*
 * Parcelable record of one attachment upload: base URI, access token, attachment content URI, file
 * name and target record ID, all strings.
 */
package com.calvovik.android.salesforce;

import android.os.Parcel;
import android.os.Parcelable;

public class SalesforceUploadRequest implements Parcelable {
    public String mBaseUri;
    public String mSalesforceToken;
    public String mAttachmentUri;
    public String mFilename;
    public String mSalesforceObjectId;

    public SalesforceUploadRequest(final String baseUri, final String sfToken,
            final String attachmentUri, final String filename,
            final String sfObjectId) {
        mBaseUri = baseUri;
        mSalesforceToken = sfToken;
        mAttachmentUri = attachmentUri;
        mFilename = filename;
        mSalesforceObjectId = sfObjectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the Parcel constructor, which reads the strings back in the
        // same sequence; reordering one side alone swaps the values between fields.
        dest.writeString(mBaseUri);
        dest.writeString(mSalesforceToken);
        dest.writeString(mAttachmentUri);
        dest.writeString(mFilename);
        dest.writeString(mSalesforceObjectId);
    }

    protected SalesforceUploadRequest(final Parcel in) {
        mBaseUri = in.readString();
        mSalesforceToken = in.readString();
        mAttachmentUri = in.readString();
        mFilename = in.readString();
        mSalesforceObjectId = in.readString();
    }

    /**
     * Lets Parcel and Intent extras rebuild requests, as SalesforceUploadService does when reading
     * its list of requests.
     */
    public static final Creator<SalesforceUploadRequest> CREATOR =
            new Creator<SalesforceUploadRequest>() {
                @Override
                public SalesforceUploadRequest createFromParcel(final Parcel in) {
                    return new SalesforceUploadRequest(in);
                }

                @Override
                public SalesforceUploadRequest[] newArray(final int size) {
                    return new SalesforceUploadRequest[size];
                }
            };
}
