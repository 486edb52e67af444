/*
 * Flattens a CRM record DTO into one parcelable set of display fields and builds up to three text
 * lines from them for listing the record. The constructor copies the fields common to every DTO,
 * then those of the matching subtype, and leaves the rest null or 0. The line getters pick fields
 * by the mType string and treat 0 as an absent date. writeToParcel and the Parcel constructor move
 * the same fields in one fixed order.
 */
package com.calvovik.android.salesforce.records;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvovik.android.R;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.crmprovider.dto.client.CrmAccountDTO;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmOpportunityDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SalesforceCrmDisplayItem implements Parcelable {
    public String mType;
    public String mName;
    public String mEmail;
    public String mSubject;
    public String mId;
    public String mCurrencyISOCode;
    public BigDecimal mAmount;
    public long mCloseDate;
    public String mTitle;
    public String mWebsite;
    public String mPriority;
    public String mStatus;
    public long mCreatedDate;
    public String mStageName;
    public String mCompany;
    public String mAccountName;
    public String mWhatName;
    public String mWhoName;
    public long mDueDate;
    public long mLastModifiedDate;

    /**
     * Only the first matching subtype branch runs. An opportunity, for example, gets amount, close
     * date and stage, while email, subject and the other subtype fields stay null. Null timestamps
     * become 0.
     */
    public SalesforceCrmDisplayItem(CrmDataDTO crmDataDTO) {
        mType = crmDataDTO.getDataType();
        mName = crmDataDTO.getName();
        mId = crmDataDTO.getId();
        mCurrencyISOCode = crmDataDTO.getCurrencyIsoCode();
        mCreatedDate = parseLongSafe(crmDataDTO.getCreatedDate());
        mLastModifiedDate = parseLongSafe(crmDataDTO.getLastModifiedDate());
        if(crmDataDTO instanceof CrmOpportunityDTO) {
            CrmOpportunityDTO opportunity = (CrmOpportunityDTO) crmDataDTO;
            mAmount = opportunity.getAmount();
            mCloseDate = opportunity.getCloseDate();
            mStageName = opportunity.getStageName();
        } else if(crmDataDTO instanceof CrmPersonDTO) {
            CrmPersonDTO person = (CrmPersonDTO) crmDataDTO;
            mEmail = person.getEmail();
            mTitle = person.getTitle();
            mAccountName = person.getAccountName();
            mCompany = person.getCompany();
        } else if(crmDataDTO instanceof CrmCaseDTO) {
            CrmCaseDTO caseDTO = (CrmCaseDTO) crmDataDTO;
            mSubject = caseDTO.getSubject();
            mPriority = caseDTO.getPriority();
            mStatus = caseDTO.getStatus();
        } else if(crmDataDTO instanceof CrmTaskDTO) {
            CrmTaskDTO task = (CrmTaskDTO) crmDataDTO;
            mSubject = task.getSubject();
            mPriority = task.getPriority();
            mStatus = task.getStatus();
            mDueDate = task.getActivityDate();
        } else if (crmDataDTO instanceof CrmAccountDTO) {
            CrmAccountDTO account = (CrmAccountDTO) crmDataDTO;
            mWebsite = account.getWebsite();
        }
    }

    /**
     * Maps a null Long to 0 instead of unboxing it, which would throw; later checks read 0 as "no
     * date".
     */
    private long parseLongSafe(Long attributeValue) {
        return attributeValue != null ? attributeValue : 0;
    }

    /**
     * Created on first use and reused by the default branches of getSecondLine and getThirdLine.
     * It is not written to the parcel, so a restored item creates a fresh one.
     */
    private transient Calendar mCalendar;

    private Calendar getCalendar() {
        if(mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        return mCalendar;
    }

    /**
     * Contacts, leads and opportunities fall back from name to email. Cases try name, subject,
     * email, then id, and other types try name, then subject. For example, a case with no name and
     * subject "Printer down" shows the subject.
     */
    public String getFirstLine() {
        switch(mType) {
            case "Contact":
            case "Lead":
            case "Opportunity":

                return StringUtil.firstNonEmpty(mName, mEmail);

            case "Case":

                return StringUtil.firstNonEmpty(mName, mSubject, mEmail, mId);

            default:
                return StringUtil.firstNonEmpty(mName, mSubject);
        }
    }

    /**
     * mType must be non-null, since a switch on a null String throws NullPointerException.
     */
    public String getSecondLine(Context context) {
        switch(mType) {
            case "Case":
                return mPriority;
            case "Task":
                return StringUtil.concatNonEmptyWithSeparator(", ", mPriority, mStatus);
            case "Contact":
            case "Lead":
                return StringUtil.firstNonEmpty(mTitle, mCompany);
            case "Opportunity":

                // The amount gets the Salesforce number format and a currency prefix only when one
                // is found. The close date is added only when non-zero, and the two parts are
                // joined with a space, so either may be absent.
                String amountText = null;
                if(mAmount != null) {
                    String currencyPrefix =
                            StringUtil.getCurrencyPrefix(context, mCurrencyISOCode);
                    amountText = StringUtil.getSalesforceNumberFormat(context).format(mAmount);
                    if (currencyPrefix != null) {
                        amountText = currencyPrefix + amountText;
                    }
                }

                String closeDateText = null;
                if(mCloseDate != 0) {
                    // Cloned before the zone is changed, so the instance from getDateFormat keeps
                    // its own zone. Formatting in UTC gives the same shown day whatever the device
                    // zone is.
                    SimpleDateFormat dateFormat = (SimpleDateFormat)
                            StringUtil.getDateFormat(context).clone();
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    closeDateText = dateFormat.format(mCloseDate);
                }
                return StringUtil.concatNonEmptyWithSeparator(" ", amountText, closeDateText);
            case "Account":
                return mWebsite;
            default:
                // Other types show the creation date in the device's default zone through the
                // shared calendar.
                getCalendar().setTimeInMillis(mCreatedDate);
                return context.getString(R.string.sfdc_created_format,
                        StringUtil.getDateFormat(context).format(getCalendar().getTime()));
        }
    }

    public String getThirdLine(Context context) {
        switch(mType) {
            case "Contact":
            case "Lead":
                // Email appears here only when there is a name, because getFirstLine already falls
                // back to the email when the name is empty. With no name, this line is the account
                // name or null, so the email is not shown twice.
                return StringUtil.firstNonEmpty(mAccountName, TextUtils.isEmpty(mName) ? null : mEmail);
            case "Case":
                return mStatus;
            case "Task":
                // Due date wins, then the related "what" name, then the "who" name in with_format;
                // with none of these the line is null.
                if(mDueDate > 0) {
                    SimpleDateFormat dateFormat = (SimpleDateFormat)
                            StringUtil.getDateFormat(context).clone();
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return dateFormat.format(mDueDate);
                } else if(!TextUtils.isEmpty(mWhatName)){
                    return mWhatName;
                } else if(!TextUtils.isEmpty(mWhoName)) {
                    return context.getString(R.string.with_format, mWhoName);
                } else {
                    return null;
                }
            case "Opportunity":
                return !TextUtils.isEmpty(mStageName) ?
                        context.getString(R.string.stage_format, mStageName) : null;

            default:
                // With no last-modified date this falls out of the switch to the null return
                // below.
                if(mLastModifiedDate > 0) {
                    getCalendar().setTimeInMillis(mLastModifiedDate);
                    return context.getString(R.string.sfdc_last_modified_format,
                            StringUtil.getDateFormat(context).format(getCalendar().getTime()));
                }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. mAmount is written as a
     * Serializable and may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mType);
        dest.writeString(this.mName);
        dest.writeString(this.mEmail);
        dest.writeString(this.mSubject);
        dest.writeString(this.mId);
        dest.writeString(this.mCurrencyISOCode);
        dest.writeSerializable(this.mAmount);
        dest.writeLong(this.mCloseDate);
        dest.writeString(this.mTitle);
        dest.writeString(this.mWebsite);
        dest.writeString(this.mPriority);
        dest.writeString(this.mStatus);
        dest.writeLong(this.mCreatedDate);
        dest.writeString(this.mStageName);
        dest.writeString(this.mCompany);
        dest.writeString(this.mAccountName);
        dest.writeString(this.mWhatName);
        dest.writeString(this.mWhoName);
        dest.writeLong(this.mDueDate);
        dest.writeLong(this.mLastModifiedDate);
    }

    /**
     * Reads back in writeToParcel's order; reordering either side assigns values to the wrong
     * fields.
     */
    protected SalesforceCrmDisplayItem(Parcel in) {
        this.mType = in.readString();
        this.mName = in.readString();
        this.mEmail = in.readString();
        this.mSubject = in.readString();
        this.mId = in.readString();
        this.mCurrencyISOCode = in.readString();
        this.mAmount = (BigDecimal) in.readSerializable();
        this.mCloseDate = in.readLong();
        this.mTitle = in.readString();
        this.mWebsite = in.readString();
        this.mPriority = in.readString();
        this.mStatus = in.readString();
        this.mCreatedDate = in.readLong();
        this.mStageName = in.readString();
        this.mCompany = in.readString();
        this.mAccountName = in.readString();
        this.mWhatName = in.readString();
        this.mWhoName = in.readString();
        this.mDueDate = in.readLong();
        this.mLastModifiedDate = in.readLong();
    }

    public static final Parcelable.Creator<SalesforceCrmDisplayItem> CREATOR =
            new Parcelable.Creator<SalesforceCrmDisplayItem>() {
        @Override
        public SalesforceCrmDisplayItem createFromParcel(Parcel source) {
            return new SalesforceCrmDisplayItem(source);
        }

        @Override
        public SalesforceCrmDisplayItem[] newArray(int size) {
            return new SalesforceCrmDisplayItem[size];
        }
    };
}
