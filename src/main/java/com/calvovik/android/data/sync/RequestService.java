package com.calvovik.android.data.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.CompanyContacts;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.EntityListMemberPersons;
import com.calvovik.android.data.providers.EntityLists;
import com.calvovik.android.data.util.JobIdConstants;
import com.calvovik.dto.client.CompanyContactDTO;
import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.PersonDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A service to run synchronization requests off the main thread for the {@link SyncAdapter}.
 * Results are broadcast locally with the result status 0 (error), 1 (started) or 2 (complete).
 */
public class RequestService extends JobIntentService {

    /**
     * All requests share one job id, so the JobIntentService runs them one after another in the
     * order they were enqueued.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RequestService.class, JobIdConstants.REQUEST_SERVICE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Grab the auth token.
        String authToken = NetworkUtil.authTokenRequested();
        // Every request needs a token. Without one the work is dropped and nothing is broadcast
        // for any content type.
        if (authToken == null) {
            Log.e("RequestService", "Attempting to request sync when not authorized");
            return;
        }

        // Determine which network operation to run based on the passed content type.
        int contentType = intent.getIntExtra("content", -1);
        Uri contentUri = intent.getParcelableExtra("content_uri");

        // All three intents share one action, so receivers tell them apart by the result status
        // extra: 0 for an error, 1 for started and 2 for complete.
        Intent updateIntent = new Intent("com.calvovik.android.requestservice");
        Intent successIntent = new Intent("com.calvovik.android.requestservice");
        Intent errorIntent = new Intent("com.calvovik.android.requestservice");

        // Broadcasts stay inside this app's process through LocalBroadcastManager.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        switch (contentType) {
            // Background data sources sync.
            case 11: {
                // This case sets the content URI as the intent data rather than as an extra, and
                // sends no result status.
                SyncAdapter.syncDataSources(authToken, this);
                successIntent.setData(contentUri);
                broadcastManager.sendBroadcast(successIntent);
                break;
            }
            // Load the organizations.
            case 12: {
                // No broadcast is sent for this case, so callers cannot observe completion through
                // the local broadcast.
                SyncAdapter.syncOrganizations(authToken, this);
                break;
            }
            // A request for a single list.
            case 21: {
                loadSingleInboundListMetaData(authToken, contentUri, updateIntent, successIntent, errorIntent, broadcastManager);
                break;
            }
            // Load the email templates.
            case 13: {
                SyncAdapter.syncEmailTemplates(this);
                break;
            }
            // Load a single contact by ID from RIQ.
            case 22: {
                loadSingleContactFromRIQOnLogin(updateIntent, successIntent, errorIntent, authToken, contentUri, broadcastManager);
                break;
            }
            case 69: {
                refreshEntityListItemValueInBackground(updateIntent, successIntent, errorIntent, authToken, contentUri, broadcastManager);
                break;
            }
            case 5: {
                refreshListInBackground(updateIntent, successIntent, errorIntent, broadcastManager, authToken, contentUri);
                break;
            }
            // Purge and update the list metadata stored locally.
            case 83: {
                // The result status is 2 when the purge and update report success and 0 otherwise.
                // Both outcomes go out on the success intent, so receivers must read the status
                // extra, not the intent.
                if (SyncAdapter.purgeAndUpdateListMetaDataToLocalCopy(authToken, this)) {
                    successIntent.putExtra("com.calvovik.android.requestservice.result_status", 2);
                } else {
                    successIntent.putExtra("com.calvovik.android.requestservice.result_status", 0);
                }
                successIntent.setData(contentUri);
                broadcastManager.sendBroadcast(successIntent);
                break;
            }
            case 24: {
                // Load the company contact with the specified id from riq
                Set<CompanyContactDTO> companyContacts = NetworkUtil.fetchCompanyContacts(
                        authToken, 0L, Collections.singletonList(contentUri.getLastPathSegment()), false, this);
                // If we've requested a specific contact, our result set should contain just one element.
                if (companyContacts.size() == 1) {
                    ContentValues cv = CompanyContacts.dtoToContentValues(companyContacts.iterator().next());
                    // The single contact is written through bulkInsert with a one-element array.
                    getContentResolver().bulkInsert(CompanyContacts.CONTENT_URI, new ContentValues[]{cv});
                    broadcastManager.sendBroadcast(successIntent
                            .putExtra("content_uri", contentUri)
                            .putExtra("com.calvovik.android.requestservice.result_status", 2));
                } else {
                    // Anything other than a single result is treated as an error.
                    broadcastManager.sendBroadcast(errorIntent
                            .putExtra("content_uri", contentUri)
                            .putExtra("com.calvovik.android.requestservice.result_status", 0));
                }
            }
            default: {
                break;
            }
        }
    }

    private void refreshEntityListItemValueInBackground(Intent updateIntent, Intent successIntent,
                                                        Intent errorIntent, String authToken, Uri contentUri,
                                                        LocalBroadcastManager broadcastManager) {
        // refreshing elm item values on disk
        List<String> segments = contentUri.getPathSegments();
        // The URI must carry at least three path segments, with the list item id at index 1 and
        // the elm id at index 2. A shorter URI is only logged, and no broadcast is sent, so
        // listeners get no reply.
        if (segments.size() < 3) {
            Log.e("RequestService", "Invalid URI while refreshing entity list fields");
        } else {
            // The element 1 of segments is the listItemId.
            String listItemId = segments.get(1);
            // The element 2 of segments is the elmId.
            String elmId = segments.get(2);
            // Get the list item field value from network and write to disk.
            EntityListMemberDTO list = EntityListsNetworkUtil.getEntityListMemberById(authToken, listItemId, elmId, getApplicationContext());
            // A null member from the network is reported as a failure without touching the disk;
            // otherwise the disk write's own result decides which broadcast is sent.
            boolean success = (list == null) ? false : SyncAdapter.writeElmFieldValuesToDisk(getApplicationContext(), list);
            if (success) {
                // Broadcast results and return.
                broadcastManager
                        .sendBroadcast(successIntent
                                .putExtra("content_uri", contentUri)
                                .putExtra("com.calvovik.android.requestservice.result_status", 2));
            } else {
                // Broadcast results and return.
                broadcastManager
                        .sendBroadcast(errorIntent
                                .putExtra("content_uri", contentUri)
                                .putExtra("com.calvovik.android.requestservice.result_status", 0));
            }
        }
    }

    /**
     * Refresh a single List on request.
     * @param updateIntent the updateIntent to broadcast while the request is being processed
     *                     (e.g. loading throbbers)
     * @param successIntent the intent to broadcast when the list finishes refreshing successfully.
     * @param failureIntent the intent to broadcast when the sync fails.
     * @param broadcastManager the LocalBroadcastManager to broadcast over
     * @param authToken the authtoken used for making the request.
     * @param contentUri the contentUri indicating the list being loaded.
     */
    private void refreshListInBackground(Intent updateIntent, Intent successIntent, Intent failureIntent, LocalBroadcastManager broadcastManager, String authToken, Uri contentUri) {
        // The list id and member key are path segments 1 and 2; without them there is nothing
        // to request.
        if (contentUri.getPathSegments().size() < 3) {
            // A short URI returns silently with no broadcast, so a caller waiting for a result on
            // this URI will not receive one.
            return;
        }
        String listId = contentUri.getPathSegments().get(1);
        String combinedKey = contentUri.getPathSegments().get(2);
        // Populate the local member and contact tables and notify the UI in the background of
        // the work it has done.
        boolean success = false;
        EntityListMemberDTO entityListDTO =
                EntityListsNetworkUtil.getEntityListMembers(authToken, listId, combinedKey, getApplicationContext());
        if (entityListDTO != null) {
            // Delete (elm_id, person_id) rows that have this elm_id as a foreign key, so we can 
            // insert fresh rows and do not have to check explicitly for duplicates.
            EntityListMemberPersons.deleteByListMemberId(combinedKey, getApplicationContext());
            int personsCount = EntityListMemberPersons.insertElmPersonsData(entityListDTO, getApplicationContext());
            Set<String> personIds = entityListDTO.getPersonIds();
            // Contacts are fetched by the ids on the member, so a list member whose people are not
            // yet stored locally can still be shown after this call.
            SyncAdapter.syncRIQContactsByIdToLocal(authToken, 0L, new ArrayList<>(personIds), null, getApplicationContext());

            // Success means every person id on the member got a row in the member-person table.
            // For example, 3 ids and 3 inserted rows succeed, while 3 ids and 2 rows report an
            // error even though the contact sync above still ran.
            success = personIds.size() == personsCount;
        }
        // Broadcast to the UI that the process has been completed, indicating whether it
        // succeeded.
        if (success) {
            broadcastManager
                    .sendBroadcast(successIntent
                            .putExtra("content_uri", contentUri)
                            .putExtra("com.calvovik.android.requestservice.result_status", 2));
        } else {
            broadcastManager
                    .sendBroadcast(failureIntent
                            .putExtra("content_uri", contentUri)
                            .putExtra("com.calvovik.android.requestservice.result_status", 0));
        }
    }

    private void loadSingleContactFromRIQOnLogin(Intent updateIntent, Intent successIntent,
                                                 Intent errorIntent, String authToken,
                                                 Uri contentUri,
                                                 LocalBroadcastManager broadcastManager) {
        // The last path segment is taken as the contact id; the whole URI is echoed back in every
        // broadcast so receivers can match replies to their requests.
        String contactId = contentUri.getLastPathSegment();
        // Place a broadcast noting that progress is being made...
        broadcastManager.sendBroadcast(updateIntent
                .putExtra("content_uri", contentUri)
                .putExtra("com.calvovik.android.requestservice.result_status", 1));
        // Fetch the contact we are interested in.
        List<String> contactIds = new ArrayList<>();
        contactIds.add(contactId);
        Set<PersonDTO> persons = NetworkUtil.fetchContacts(authToken, 0L, contactIds, false, this);
        // If we've requested a specific contact, our result set should contain just one element.
        if (persons.size() == 1) {
            // Add it to the DB instance.
            PersonDTO personDTO = persons.iterator().next();
            ContentValues cv = Contacts.dtoToContentValues(personDTO);
            List<ContentValues> contactPropertyValues = ContactProperties.dtoToContentValues(personDTO, null);
            // The contact row is written before its properties are replaced.
            getContentResolver().bulkInsert(Contacts.CONTENT_URI, new ContentValues[]{cv});
            // Delete any existing contact properties for the person in question.
            getContentResolver().delete(ContactProperties.CONTENT_URI, "riq_personid= ?", new String[]{personDTO.getId()});
            // Insert the new batch of contact properties.
            getContentResolver().bulkInsert(ContactProperties.CONTENT_URI, contactPropertyValues.toArray(new ContentValues[contactPropertyValues.size()]));

            broadcastManager.sendBroadcast(successIntent
                    .putExtra("content_uri", contentUri)
                    .putExtra("com.calvovik.android.requestservice.result_status", 2));
        } else {
            // Anything other than a single result is treated as an error.
            broadcastManager.sendBroadcast(errorIntent
                    .putExtra("content_uri", contentUri)
                    .putExtra("com.calvovik.android.requestservice.result_status", 0));
        }
        return;
    }
    
    private void loadSingleInboundListMetaData(String authToken, Uri contentUri, Intent updateIntent, Intent successIntent, Intent errorIntent, LocalBroadcastManager broadcastManager) {
        // The list id is the last path segment of the URI. A null result means the sync failed and
        // leads to the error broadcast below.
        EntityListDTO dto = SyncAdapter.syncSingleRIQListToLocal(
                authToken, contentUri.getLastPathSegment(), getApplicationContext());
        if (dto != null) {
            // These extras are attached only when the list loaded, so receivers should read them
            // only when the status is 2.
            successIntent.putExtra(".result_list_title", dto.getTitle());
            successIntent.putExtra(".result_organization_id", dto.getOrganizationId());
            successIntent.putExtra(".result_item_name", dto.getListItemName());
            successIntent.putExtra(".result_saved_views", EntityLists.getSavedViewsString(dto.getSavedViews()));
        }

        if (dto == null) {
            broadcastManager.sendBroadcast(errorIntent
                    .putExtra("content_uri", contentUri)
                    .putExtra("com.calvovik.android.requestservice.result_status", 0));
        } else {
            broadcastManager.sendBroadcast(successIntent
                    .putExtra("content_uri", contentUri)
                    .putExtra("com.calvovik.android.requestservice.result_status", 2));
        }
    }
}
