/*
 * Searches and fills the recipients table of the provider, where each row holds a name, an email
 * and an image URL. searchPerson maps matching rows to Recipient objects. Both insert methods send
 * all their rows in a single bulkInsert call.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.calvovik.android.data.model.Recipient;

import java.util.ArrayList;
import java.util.List;

public class Recipients implements BaseColumns {
  public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/recipients");

  public static List<Recipient> searchPerson(String search, Context context) {
    List<Recipient> similarRecipients = new ArrayList<Recipient>();
    Cursor cursor = null;
    try {
      // The name must start with the search text, while the email may contain it anywhere. The
      // arguments follow the placeholder order, so name gets startsWithPattern; for search jo, the
      // name Jon matches but Major matches only if its email contains jo.
      String containsPattern = "%" + search + "%";
      String startsWithPattern = search + "%";

      cursor = context.getContentResolver().query(
        CONTENT_URI, null,
        "name" + " LIKE ? OR " + "email" + " LIKE ?",
        new String[]{startsWithPattern, containsPattern},
        "name" + " ASC");

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex("name");
          int emailIndex = cursor.getColumnIndex("email");
          int imgUrlIndex = cursor.getColumnIndex("img_url");
          do {
            Recipient recipient = new Recipient();
            recipient.setName(cursor.getString(nameIndex));
            recipient.setEmail(cursor.getString(emailIndex));
            recipient.setImgUrl(cursor.getString(imgUrlIndex));
            similarRecipients.add(recipient);
          } while (cursor.moveToNext());
        }
      }
    } catch (Throwable t) {
      Log.e("Error Person Search: ", t.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return similarRecipients;
  }

  /**
   * The given values are passed through unchanged, whereas insertRecipients first builds its
   * values from Recipient objects.
   */
  public static void insertNewContacts(Context context, List<ContentValues> saveValues) {
    ContentValues[] saved = new ContentValues[saveValues.size()];
    for (int i = 0; i < saveValues.size(); i++) {
      saved[i] = saveValues.get(i);
    }
    context.getContentResolver().bulkInsert(
      Recipients.CONTENT_URI,
      saved
    );
  }

  public static void insertRecipients(Context context, List<Recipient> list) {
    ContentValues[] saved = new ContentValues[list.size()];
    for (int i = 0; i < list.size(); i++) {
      saved[i] = contactToContentValues(list.get(i));
    }
    context.getContentResolver().bulkInsert(
      Recipients.CONTENT_URI,
      saved
    );
  }

  private static ContentValues contactToContentValues(Recipient recipient) {
    ContentValues personValues = new ContentValues();
    personValues.put("email", recipient.getEmail());
    personValues.put("name", recipient.getName());
    personValues.put("img_url", recipient.getImgUrl());
    return personValues;
  }
}
