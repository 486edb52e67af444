/*
 * Loads the current profile's tasks together with the people and users they refer to, as one
 * SalesforceFollowUpTasksDTO. loadInBackground gets an auth token and fetches the task list
 * filtered by type. buildTaskResultForTasks then adds persons from local contacts, syncing any
 * that are missing, and users for assigned profiles. For Salesforce orgs it also adds a map of
 * ContactIQ image URLs. The result is cached in mTasks and redelivered on later starts until
 * onReset clears it.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.SalesforceFollowUpTasksDTO;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.UserPickerViews;
import com.calvovik.android.data.repository.ContactIQImageUrlRepository;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.TaskDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskLoader extends AsyncTaskLoader<SalesforceFollowUpTasksDTO> {
    private final String mProfileId;
    private SalesforceFollowUpTasksDTO mTasks;
    /**
     * Defaults to all task types; the four-argument constructor replaces it only when it is given
     * a non-null list.
     */
    private List<String> mTypes = TasksNetworkUtil.TYPE_ALL;
    private boolean mIsSalesforceOrg = false;

    public TaskLoader(final Context context, final String profileId, boolean isSalesforceOrg) {
        this(context, profileId, isSalesforceOrg, null);
    }

    public TaskLoader(final Context context, final String profileId, boolean isSalesforceOrg, final List<String> types) {
        super(context);
        mProfileId = profileId;
        mIsSalesforceOrg = isSalesforceOrg;
        if (types != null) {
            mTypes = types;
        }
    }

    private SalesforceFollowUpTasksDTO fetchForMine(final String iqAuthToken) {
        List<TaskDTO> list = TasksNetworkUtil.getTaskList(iqAuthToken, mProfileId, mTypes, getContext());
        return buildTaskResultForTasks(list, iqAuthToken);
    }

    /**
     * Gathers every person id and every non-empty assigned profile id across the tasks into sets,
     * so an id shared by several tasks is looked up only once.
     */
    private SalesforceFollowUpTasksDTO buildTaskResultForTasks(List<TaskDTO> list, String iqAuthToken) {
        Set<String> asgnProfileIds;
        Set<String> personIds = new HashSet<>();
        Set<String> profileIds = new HashSet<>();

        for (TaskDTO task : list) {
            if (task.getPersonIds() != null) {
                personIds.addAll(task.getPersonIds());
            }
            // A task with no assigned profile adds nothing; otherwise its single id is added to
            // profileIds.
            asgnProfileIds = (TextUtils.isEmpty(task.getAssignedProfileId())) ?
                    null : new HashSet<>(Collections.singletonList(task.getAssignedProfileId()));
            if (asgnProfileIds != null) {
                profileIds.addAll(asgnProfileIds);
            }
        }

        SalesforceFollowUpTasksDTO result = new SalesforceFollowUpTasksDTO();

        result.setTasks(list);

        result.setPersons(Contacts.getMapFromIds(personIds, getContext()));

        // Fewer persons found locally than referenced by the tasks - sync the missing ones and reload
        if (result.getPersons().size() < personIds.size()) {
            // Try to sync just those we're missing
            Set<String> missingPersonIdSet = new HashSet<>(personIds);
            // Example: the tasks reference persons a, b and c, but only a and b exist locally; the
            // missing set becomes {c}, only c is synced, and the map is rebuilt from all three
            // ids.
            missingPersonIdSet.removeAll(result.getPersons().keySet());
            SyncAdapter.syncRIQContactsByIdToLocal(iqAuthToken, 0L, new ArrayList<>(missingPersonIdSet), null, getContext());
            // The map is read again after the sync so that contacts the sync stored appear in the
            // result.
            result.setPersons(Contacts.getMapFromIds(personIds, getContext()));
        }

        // Users are resolved from the assigned profile ids gathered in the loop above.
        result.setUsers(UserPickerViews.fetchForProfileIds(profileIds, getContext()));

        if (mIsSalesforceOrg) {
            // Collect personDTO image emails and fetch ContactIQ profile images
            List<String> emailList = new ArrayList<>();
            String email;
            for (TaskDTO task : list) {
                if (task.getPersonIds() != null && !task.getPersonIds().isEmpty()) {
                    // Only the first person id in each task's collection, in iteration order,
                    // supplies an email; a task whose person is not in the map is skipped.
                    PersonDTO personDTO = result.getPersons().get(task.getPersonIds().iterator().next());
                    if (personDTO == null) {
                        continue;
                    }
                    email = personDTO.getEmail();
                    if (email != null) {
                        emailList.add(email);
                    }
                }
            }

            // Emails can repeat when several tasks share a person, and the list is passed on as
            // built.
            result.setContactIQImageUrlMap(ContactIQImageUrlRepository.getInstance().loadContactIQImagesByEmailsSynchronous(emailList));
        }

        return result;
    }

    @Override
    protected void onStartLoading() {
        if (mTasks != null) {
            deliverResult(mTasks);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        mTasks = null;
    }

    @Override
    public SalesforceFollowUpTasksDTO loadInBackground() {
        final String iqAuthToken = NetworkUtil.authTokenRequested();
        // Storing the result in mTasks lets onStartLoading redeliver it without another network
        // round trip.
        mTasks = fetchForMine(iqAuthToken);
        // This guard keeps the cached and delivered value from being null.
        if (mTasks == null) {
            mTasks = new SalesforceFollowUpTasksDTO();
        }
        return mTasks;
    }
}
