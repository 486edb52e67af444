/*
 * Framework AsyncTaskLoader that resolves the photo URL for one email address. It first queries
 * the content provider for contacts with that email and a non-empty image column; if no URL is
 * found, it syncs persons by email over the network and queries again. The constructor marks the
 * content as changed, so only the first start, or a later content change, triggers a load.
 */
package com.calvovik.android.data.loader;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.dto.client.PersonDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactImageLoader extends AsyncTaskLoader<Map<String, String>> {

    private final Context mContext;
    private final String mEmail;

    public ContactImageLoader(Context context, String email) {
        super(context);
        mContext = context;
        mEmail = email;
        // This marks content as changed up front, so the first onStartLoading sees
        // takeContentChanged return true and loads.
        onContentChanged();
    }

    @Override
    public void onStartLoading() {
        // Later starts with no content change do nothing, so the earlier result is not refetched.
        if (takeContentChanged()) {
            // when content changes, kick off async load
            forceLoad();
        }
    }

    @Override
    public Map<String, String> loadInBackground() {
        if (mEmail == null) {
            // if email is null return no imageUrls
            return null;
        }

        Map<String, String> imageUrls;
        // The token is needed only for the sync fallback but is requested on every load.
        String authToken = NetworkUtil.authTokenRequested();
        List<String> emails = Collections.singletonList(mEmail);
        imageUrls = queryRIQContactPhotoUrls(mContext.getContentResolver(), emails);
        // A missing key and a null URL both count as not found and trigger the sync.
        if (imageUrls.get(mEmail) == null) {
            // fall back to network call if ContentProvider query came back empty

            SyncAdapter.syncPersonsByEmail(authToken, emails, mContext);
            // The result of the second query is returned even if it still lacks the email, giving
            // an empty map.
            imageUrls = queryRIQContactPhotoUrls(mContext.getContentResolver(), emails);
        }

        return imageUrls;
    }

    private static Map<String, String> queryRIQContactPhotoUrls(
            ContentResolver resolver, List<String> emails) {

        Map<String, String> imageUrls = new HashMap<>();
        // There is one placeholder per email, and only rows with at least one non-empty image size
        // column match.
        Cursor c = resolver.query(
                ContactProperties.CONTENT_URI_PSEUDO_NAME_WITH_CONTACT, null,
                "value IN (" + RIQContentProvider.makePlaceholders(emails.size()) + ")"
                                     + " AND (img_small <> '' OR img_med <> '' OR img_large <> '')",
                emails.toArray(new String[emails.size()]), null);

        if (c != null) {
            // The cursor is read fully into PersonDTOs and then closed before the map is built.
            List<PersonDTO> persons = Contacts.loadAll(c);
            c.close();
            for (PersonDTO person : persons) {
                String email = person.getEmail();
                // Simply pick up the first image url
                if (imageUrls.get(email) == null) {
                    // The largest available image is chosen and turned into a web URL.
                    imageUrls.put(email, NetworkUtil.getWebUrl(PersonDTOUtil.getLargestImageUrl(person)));
                }
            }
        }

        return imageUrls;
    }

    public String getEmail() {
        return mEmail;
    }

}
