/*
 * Converts email templates between EmailTemplateDTO objects, email_templates cursor rows and
 * ContentValues, and queues RequestService work for them. loadAll turns rows into DTOs and
 * dtoToContentValues turns DTOs into rows. Both conversions go through the shortcut helpers, which
 * squeeze the DTO's set of shortcuts into the single shortcut column and widen it back.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.calvovik.android.data.sync.RequestService;
import com.calvovik.dto.client.EmailTemplateDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 1:1 map to the backing database
 * 
 * This class defines the constants and helper methods associated with the email templates
 */
public class EmailTemplates {
    /**
     * Content URI of the email_templates table; refreshData passes it on to RequestService.
     */
    public static final Uri CONTENT_URI = Uri.parse( "content://com.calvovik.android.contactprovider/email_templates" );

    /**
     * Builds a DTO from optional parts. A null or empty argument leaves that property unset rather
     * than storing an empty string, and a shortcut becomes a one-element set.
     */
    public static EmailTemplateDTO newInstance(String templateId, String shortcut, String body) {
        EmailTemplateDTO emailTemplateDTO = new EmailTemplateDTO();
        if (!TextUtils.isEmpty(templateId)) {
            emailTemplateDTO.setTemplateId(templateId);
        }
        if (!TextUtils.isEmpty(shortcut)) {
            setShortcutToTemplate(shortcut, emailTemplateDTO);
        }
        if (!TextUtils.isEmpty(body)) {
            emailTemplateDTO.setBody(body);
        }
        return emailTemplateDTO;
    }

    /**
     * Reads every row, from the first onward, into a new list; a null or empty cursor gives an
     * empty list. Column indexes are looked up once before the loop, so the cursor must contain
     * all six columns. The cursor is moved but not closed, so the caller still owns it.
     */
    public static List<EmailTemplateDTO> loadAll(Cursor cursor) {
        List<EmailTemplateDTO> emailTemplates = new ArrayList<EmailTemplateDTO>();
        if (cursor == null || !cursor.moveToFirst()) {
            return emailTemplates;
        }
        int templateIdColIdx = cursor.getColumnIndex("template_id");
        int userIdColIdx = cursor.getColumnIndex("user_id");
        int datasourceColIdx = cursor.getColumnIndex("data_source_id");
        int shortcutColIdx = cursor.getColumnIndex("shortcut");
        int subjectColIdx = cursor.getColumnIndex("subject");
        int bodyColIdx = cursor.getColumnIndex("body");
        do {
            EmailTemplateDTO emailTemplateDTO = new EmailTemplateDTO();
            emailTemplateDTO.setTemplateId(cursor.getString(templateIdColIdx));
            emailTemplateDTO.setUserId(cursor.getString(userIdColIdx));
            emailTemplateDTO.setDatasourceId(cursor.getString(datasourceColIdx));
            // The single stored shortcut is wrapped back into a set; a null or empty column leaves
            // the shortcuts null.
            setShortcutToTemplate(cursor.getString(shortcutColIdx), emailTemplateDTO);
            emailTemplateDTO.setSubject(cursor.getString(subjectColIdx));
            emailTemplateDTO.setBody(cursor.getString(bodyColIdx));
            emailTemplates.add(emailTemplateDTO);
        } while (cursor.moveToNext());

        return emailTemplates;
    }

    /**
     * The shortcut key is left out when the template has none. An update with these values
     * therefore keeps the stored shortcut, and an insert leaves the column NULL.
     */
    public static ContentValues dtoToContentValues(EmailTemplateDTO emailTemplateDTO) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("template_id", emailTemplateDTO.getTemplateId());
        contentValues.put("user_id", emailTemplateDTO.getUserId());
        contentValues.put("data_source_id", emailTemplateDTO.getDatasourceId());
        String shortcut = getShortcutFromTemplate(emailTemplateDTO);
        if (!TextUtils.isEmpty(shortcut)) {
            contentValues.put("shortcut", shortcut);
        }
        contentValues.put("subject", emailTemplateDTO.getSubject());
        contentValues.put("body", emailTemplateDTO.getBody());

        return contentValues;
    }

    /**
     * Queues a RequestService job carrying content code 13 and CONTENT_URI; this class does not
     * decide what the job does.
     */
    public static void refreshData(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), RequestService.class);
        serviceIntent.putExtra("content", 13);
        serviceIntent.putExtra("content_uri", CONTENT_URI);
        RequestService.enqueueWork(context, serviceIntent);
    }

    /**
     * Extracts a shortcut value from the template object.
     * @param emailTemplateDTO Template object to get shortcut from. 
     * @return Returns shortcut value, could be null or empty or one actual shortcut string.
     */
    public static String getShortcutFromTemplate(EmailTemplateDTO emailTemplateDTO) {
        // With more than one shortcut, the set's iteration order decides which one is returned.
        if (emailTemplateDTO == null) return null;
        Set<String> shortcutSet = emailTemplateDTO.getShortcuts();
        return (shortcutSet != null && !shortcutSet.isEmpty()) ? shortcutSet.iterator().next() : null;
    }

    /**
     * Sets a shortcut value to the template object. Template will have a set of shortcuts, but local
     * db only can deal with one value, so we only save just one shortcut in local db as of now.
     * @param shortcut Shortcut value to save. 
     * @param emailTemplateDTO Template object to set shortcut to.
     */
    public static void setShortcutToTemplate(String shortcut, EmailTemplateDTO emailTemplateDTO) {
        // A null or empty shortcut sets the DTO's shortcuts to null, not to an empty set, and in
        // either case any shortcuts the DTO already had are replaced.
        if (emailTemplateDTO == null) return;
        Set<String> shortcutsToSet = null;
        if (!TextUtils.isEmpty(shortcut)) {
            shortcutsToSet = new HashSet<String>(1);
            shortcutsToSet.add(shortcut);
        }
        emailTemplateDTO.setShortcuts(shortcutsToSet);
    }

    /**
     * Sorts in place: null or empty bodies come first and the rest compare without regard to case.
     * For example, "b", "", "Alpha" becomes "", "Alpha", "b". A null or empty list is left as is.
     */
    public static void sortTemplatesByBody(List<EmailTemplateDTO> emailTemplateDTOs) {
        if (null == emailTemplateDTOs || emailTemplateDTOs.isEmpty()) {
            return;
        }
        Collections.sort(emailTemplateDTOs, new Comparator<EmailTemplateDTO>() {
            @Override
            public int compare(EmailTemplateDTO t1, EmailTemplateDTO t2) {
                String title1 = t1.getBody();
                if (TextUtils.isEmpty(title1)) {
                    // two empty bodies are equal
                    return TextUtils.isEmpty(t2.getBody()) ? 0 : -1;
                }
                String title2 = t2.getBody();
                if (TextUtils.isEmpty(title2)) {
                    return 1;
                }
                return title1.compareToIgnoreCase(title2);
            }
        });
    }
}
