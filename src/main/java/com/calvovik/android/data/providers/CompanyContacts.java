/*
 * Converts a CompanyContactDTO into ContentValues for the company_contacts table of the contact
 * provider addressed by CONTENT_URI.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calvovik.dto.client.CompanyContactDTO;

public class CompanyContacts implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/company_contacts");

    /**
     * Contact fields are always put, even when null; company fields are added only when a company
     * is attached.
     */
    public static ContentValues dtoToContentValues(CompanyContactDTO dto) {
        ContentValues cv = new ContentValues();

        cv.put("riqid", dto.getId());
        cv.put("riq_addrid", dto.getAddressBookId());
        cv.put("riq_liid", dto.getCompanyId());
        cv.put("name", dto.getName());
        cv.put("notes", dto.getNotes());

        // Without a company, the logo, website, industry and employee-count keys are left out
        // entirely rather than put as null.
        if (dto.getCompany() != null) {
            cv.put("img_logo", dto.getCompany().getLogoUrl());
            cv.put("img_square", dto.getCompany().getSquareLogoUrl());
            cv.put("url_website", dto.getCompany().getWebsiteUrl());
            cv.put("industry", dto.getCompany().getIndustry());
            cv.put("employee_count", dto.getCompany().getEmployeeCount());
        }

        return cv;
    }

}
