/*
 * Builds the rows of a contact-insight list. Header rows carry only a title, footer rows only a
 * footer label, and value rows wrap a property DTO with a display string, an optional drawable
 * icon and an optional remote icon URL. A value row takes its text from the property's own display
 * value when that is non-empty; otherwise it uses the property value, and "social" properties are
 * formatted from their profile. The static factories set the fields once, and after that they are
 * only read through the getters.
 */
package com.calvovik.android.contactiq;

import android.text.TextUtils;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.ContactIQPropertyDTO;
import com.calvovik.dto.client.ContactIQSectionDTO;
import com.calvovik.dto.client.ContactIQSocialPropertyDTO;

import java.util.Locale;

public class ContactIQPropertyListItem {
    /**
     * Drawable resource id; it stays 0 for headers, footers and any property whose name is not one
     * of those listed in the icon switch of setNewValue.
     */
    private int mIcon;
    private String mTitle;
    /**
     * Set only for "social" properties that have no display value of their own.
     */
    private String mIconUrl;
    private String mDisplayValue;
    private String mFooterLabel;
    private ContactIQPropertyDTO mProperty;

    /**
     * A header row built from a plain title; every other field keeps its default of null or 0.
     */
    static ContactIQPropertyListItem newHeaderItem(String title) {
        ContactIQPropertyListItem item = new ContactIQPropertyListItem();
        item.mTitle = title;
        return item;
    }

    static ContactIQPropertyListItem newHeaderItem(ContactIQSectionDTO dto) {
        ContactIQPropertyListItem item = new ContactIQPropertyListItem();
        item.mTitle = dto.getDisplayName();
        return item;
    }

    static ContactIQPropertyListItem newValueItem(ContactIQPropertyDTO property) {
        ContactIQPropertyListItem item = new ContactIQPropertyListItem();
        setNewValue(item, property);
        return item;
    }

    static ContactIQPropertyListItem newFooterItem(String footerLabel){
        ContactIQPropertyListItem item = new ContactIQPropertyListItem();
        item.mFooterLabel = footerLabel;
        return item;
    }

    /**
     * A null property stores a fresh empty DTO, so getProperty on a value row does not return
     * null, but the text, icon and URL stay unset.
     */
    private static void setNewValue(ContactIQPropertyListItem item, ContactIQPropertyDTO property) {
        if (property == null) {
            item.mProperty = new ContactIQPropertyDTO();
            return;
        }
        item.mProperty = property;
        if (!TextUtils.isEmpty(property.getDisplayValue())) {
            item.mDisplayValue= property.getDisplayValue();
        } else {
            switch (property.getName()) {
                case "social":
                    // The cast assumes a "social" property's value is a
                    // ContactIQSocialPropertyDTO. Example: display name "Example.net" with handle
                    // "abc" gives "Example.net (abc)", and with no profile or an empty handle it
                    // gives just "Example.net".
                    ContactIQSocialPropertyDTO value = (ContactIQSocialPropertyDTO) property.getValue();
                    if (value.getProfile() != null && !TextUtils.isEmpty(value.getProfile().getHandle())) {
                        item.mDisplayValue = String.format("%s (%s)", value.getDisplayName(),
                                value.getProfile().getHandle());
                    } else {
                        item.mDisplayValue = value.getDisplayName();
                    }

                    // Example: "Example.Net" becomes "examplenet" before it is passed to
                    // NetworkUtil; a null or empty name is passed through unchanged.
                    String socialAccountType = value.getDisplayName();
                    if (!TextUtils.isEmpty(socialAccountType)){
                        // Lowercase without dots to build the social icon name
                        socialAccountType = socialAccountType.toLowerCase(Locale.US).replace(".", "");
                    }

                    item.mIconUrl = NetworkUtil.getSocialProfileIconUrl(socialAccountType);
                    break;

                default:
                    // Any other property without a display value is shown through its value's
                    // toString.
                    item.mDisplayValue = property.getValue().toString();
                    break;
            }
        }

        // The icon is chosen by property name whichever branch set the text, so a property with
        // its own display value still gets its icon; "social" and unlisted names leave mIcon at 0.
        switch (property.getName()) {
            case "name":
                item.mIcon = R.drawable.ic_contact_24_biscay;
                break;
            case "title":
                item.mIcon = R.drawable.ic_job_title_24_biscay;
                break;
            case "company":
                item.mIcon = R.drawable.ic_accounts_24_biscay;
                break;
            case "email":
                item.mIcon = R.drawable.ic_mail_24_biscay;
                break;
            case "mobile":
                item.mIcon = R.drawable.ic_device_mobile_24_biscay;
                break;
            case "phone":
                item.mIcon = R.drawable.ic_call_phone_24_biscay;
                break;
            case "address":
                item.mIcon = R.drawable.ic_location_24_biscay;
                break;
        }
    }

    public int getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIconUrl () {
        return mIconUrl;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getFooterLabel(){
        return mFooterLabel;
    }

    public ContactIQPropertyDTO getProperty() {
        return mProperty;
    }

}
