/*
 * Builds the screen for creating or editing a task: pick a person, optionally link one of that
 * person's list memberships ("ELM"), choose an assignee from the list's organization, set a due
 * date and type a message, then save over the network. Callers may call updateForEditingTask
 * before the view is created. onStart then seeds each field from mTask. personPicked fetches the
 * person's lists, and elmPicked stores the organization id that gates the assignee field. The ELM
 * and assignee dropdowns share one popup, and mDropdownListType records which of them it is
 * showing. Saving copies the UI state into mTask, posts it, notifies the listener and navigates
 * back.
 */
package com.calvovik.android.crm.taskeditor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.mail.ui.EmailDateTimePickerLayout;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.tasks.TaskListFragment;
import com.calvovik.android.data.loader.RelatedPersonsLoader;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.UserPickerViews;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.TaskDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.tracking.TrackingClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves as the listener for clicks, focus, dropdown item picks, popup dismissal,
 * date changes and person-picker events, and as the Runnable the date picker runs when it expands.
 */
public class TaskEditorFragment extends Fragment implements Runnable, TaskEditorPersonPickerLayout.OnTaskEditorPersonPickedListener, View.OnClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, EmailDateTimePickerLayout.OnDateTimeChangedListener {

    /**
     * Loader id passed to restartLoader whenever a new person is picked.
     */
    private static int LOADER_RELATED_PERSONS = 2;

    /**
     * Task being built. It starts as an empty task, is replaced by updateForEditingTask, is filled
     * in by the pickers and by saveOrUpdateTask, and is finally replaced by the server's response.
     */
    private TaskDTO mTask;
    private ScrollView mScrollView;
    private TaskEditorPersonPickerLayout mTaskEditorPersonPickerLayout;
    private EditText mMessageEditText;
    private FragmentManager mFragmentManager;
    private PersonDTO mPersonPicked;
    /**
     * Holds the selected person while the picker is in search mode, so
     * onSwitchToSelectedPersonView can put it back.
     */
    private PersonDTO mOldPersonPicked;
    private TaskEditorPopupWindow mDropdownPopupWindow;
    /**
     * Which list the shared popup shows: 0 none, 1 ELM entries, 2 assignees. onItemClick and
     * onDismiss branch on it, and onDismiss resets it to 0.
     */
    private int mDropdownListType;
    private TaskEditorEditableContentLayout mDateEditableContentLayout;
    private TaskEditorEditableContentLayout mELMEditableContentLayout;
    // List to display/pick on ELM editor
    private List<EntityListInfoDTO> mListsToPick = Collections.emptyList();
    // List to display/pick on assignee editor
    private List<UserPickerViewDTO> mAssigneesToPick = Collections.emptyList();
    private EmailDateTimePickerLayout mEmailDateTimePickerLayout;
    private String mCurrentUserName;
    private TaskEditorEditableContentLayout mAssigneeEditableContentLayout;
    private UserPickerViewDTO mAssigneePicked;
    /**
     * Organization of the picked list entry. A non-empty value enables the assignee field and is
     * sent with a new task.
     */
    private String mOrgId;

    /**
     * Lazily cached label for the "no relationship" choice; see getELMNoRelationship.
     */
    private String mELMNoRelationship;

    /**
     * Read in onCreateView and onStart to pick the title, seed the date picker and decide whether
     * the assignee field starts enabled.
     */
    private boolean mEditingExistingTask = false;
    private TaskEditorDialogListener mListener;

    private MenuItem mSaveActionMenuItem;

    /**
     * Date chosen in the picker. It is applied to mTask only at save time, so leaving the screen
     * discards it.
     */
    private Date mNewDueDate;

    /**
     * A null due date makes dueDatePicked in onStart substitute the default date.
     */
    public TaskEditorFragment() {
        mTask = new TaskDTO();
        mTask.setDateDue(null);
    }

    /**
     * Must be called before onCreateView, because the title, the picker's initial date (read from
     * taskDTO's due date) and the assignee enabled state are decided there and in onStart.
     */
    public void updateForEditingTask(TaskDTO taskDTO) {
        mTask = taskDTO;
        mEditingExistingTask = true;
    }

    /**
     * The listener receives the saved task, or null, after a save request completes.
     */
    public void setListener(TaskEditorDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TrackingClient.logPageView("AddEditFollowup");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept so goBack can pop the back stack after saving.
        mFragmentManager = getFragmentManager();
        handleFragmentArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A "person_id" argument replaces the task's person ids with a set holding just that id.
     * Missing arguments leave the task unchanged. This runs in onCreate, so onStart finds the id
     * and shows that person as picked.
     */
    private void handleFragmentArguments() {
        Bundle args = getArguments();

        if (args == null) {
            return;
        }

        if (args.containsKey("person_id")) {
            String personId = args.getString("person_id");
            mTask.setPersonIds(new HashSet<>(Collections.singletonList(personId)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_editor, container, false);

        getActivity().setTitle(mEditingExistingTask ? R.string.task_editor_title_edit : R.string.task_editor_title_new);

        mTaskEditorPersonPickerLayout = (TaskEditorPersonPickerLayout) rootView.findViewById(R.id.person_picker);
        mTaskEditorPersonPickerLayout.setListener(this);

        mELMEditableContentLayout = (TaskEditorEditableContentLayout) rootView.findViewById(R.id.elm_editable_content);
        mELMEditableContentLayout.setOnClickListener(this);

        // Salesforce organizations hide the ELM field and its label. The hidden view still exists,
        // so elmPicked can keep updating it.
        if(RIQDefaultSharedPreferences.getInstance(getActivity()).isSalesforceOrganization()){
            mELMEditableContentLayout.setVisibility(View.GONE);
            TextView readonlyELMLabel = (TextView) rootView.findViewById(R.id.elm_label);
            readonlyELMLabel.setVisibility(View.GONE);
        }

        mAssigneeEditableContentLayout = (TaskEditorEditableContentLayout) rootView
                .findViewById(R.id.assignee_editable_content);
        mAssigneeEditableContentLayout.setOnClickListener(this);

        mDateEditableContentLayout = (TaskEditorEditableContentLayout) rootView.findViewById(R.id.date_editable_content);
        mDateEditableContentLayout.setOnClickListener(this);

        mEmailDateTimePickerLayout = (EmailDateTimePickerLayout) rootView.findViewById(R.id.task_editor_date_picker);
        // Only the date part is shown: the time picker is set to GONE.
        mEmailDateTimePickerLayout.initialize("AddEditFollowup", getActivity().getSupportFragmentManager(), false);
        mEmailDateTimePickerLayout.setDateAndTimePickerVisibility(View.VISIBLE, View.GONE);
        mEmailDateTimePickerLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        mEmailDateTimePickerLayout.hideView(false);
        mEmailDateTimePickerLayout.setListener(this);
        mEmailDateTimePickerLayout.setSuggestedDateLayout(new SuggestedDateTimePickerLayoutTask(getActivity()));
        // Existing tasks start the picker at their stored due date.
        if (mEditingExistingTask) {
            mEmailDateTimePickerLayout.setInitialDate(mTask.getDateDue().getTime());
        }
        // when the picker expands, scroll the date field to the top of the scrollview
        mEmailDateTimePickerLayout.setExpandViewAnimationRunnable(this);

        mMessageEditText = (EditText) rootView.findViewById(R.id.message_view);
        mMessageEditText.setText(mTask.getMessage());
        mMessageEditText.setOnFocusChangeListener(this);
        mMessageEditText.setOnClickListener(this);

        // One popup serves both dropdowns. Type 0 means neither list is loaded into it yet.
        mDropdownPopupWindow = new TaskEditorPopupWindow(getActivity());
        mDropdownPopupWindow.setOnItemClickListener(this);
        mDropdownPopupWindow.setOnDismissListener(this);
        mDropdownListType = 0;

        mScrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Order matters: personPicked starts the async list fetch, and its result later runs
        // elmPicked, which calls assigneePicked(null, ...) again. The direct assigneePicked call
        // below sets the initial display. dueDatePicked writes a default date when the task has
        // none.
        personPicked(getPersonFromTask());
        mTaskEditorPersonPickerLayout.updateView();
        assigneePicked(getAssigneeFromTask(), mEditingExistingTask);
        dueDatePicked();
    }

    /*
         * Menu related callbacks
         */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps only this fragment's edit_task items in the menu.
        menu.clear();
        inflater.inflate(R.menu.edit_task, menu);
        mSaveActionMenuItem = menu.findItem(R.id.action_save);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Check if drawer is open. If open hide menu actions, show otherwise
        boolean isDrawerOpen = false;
        // The drawer check only applies when hosted by MainActivity. In any other host, save stays
        // visible.
        if (getActivity() instanceof MainActivity) {
            isDrawerOpen = ((MainActivity) getActivity()).isDrawerOpen();
        }
        // mSaveActionMenuItem comes from onCreateOptionsMenu, which the framework calls before
        // this method.
        mSaveActionMenuItem.setVisible(!isDrawerOpen);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // The item is handed over so the save request can disable it while in flight.
                saveOrUpdateTask(item);
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Runs before super so getView() still returns the view whose window the keyboard is
        // attached to.
        dismissKeyboard();
        super.onDestroyView();
    }

    /*
     * Helpers
     */
    public void personPicked(final PersonDTO personDTO) {
        // A null person leaves the current selection and the ELM and assignee state untouched.
        if (personDTO == null) {
            return;
        }

        mPersonPicked = personDTO;
        // Dropping the stash means a later switch back from search keeps this new person.
        mOldPersonPicked = null;
        mTaskEditorPersonPickerLayout.setSelectedPersonView(mPersonPicked);
        // Restarting discards any earlier load under the same id. The new loader is built from
        // mPersonPicked, which was set just above.
        getLoaderManager().restartLoader(LOADER_RELATED_PERSONS, null, mRelatedPersonsLoader);

        // Empties the list before the fetch, so hasListsToPick is false until results arrive.
        mListsToPick.clear();
        new AuthenticatedProgressDialogTask<List<EntityListInfoDTO>>(getActivity(), R.string.loading) {
            @Override
            protected List<EntityListInfoDTO> run(final String token) throws Exception {
                // Fetches the list entries this person is a member of.
                return NetworkUtil.getListInfoByPersonId(token, mPersonPicked.getId(), getActivity());
            }

            @Override
            protected void onSuccess(final List<EntityListInfoDTO> results) throws Exception {
                // The fragment may have been detached during the request, and touching its views
                // then is skipped.
                if (!TaskEditorFragment.this.isAdded()) {
                    return;
                }

                // A null result is treated as an empty list.
                mListsToPick = results != null ? results : Collections.<EntityListInfoDTO> emptyList();

                // A task with no lists or no ELM id gets "no relationship". Otherwise its ELM id
                // is matched against each entry's member id: for ELM id "m2" and entries with
                // member ids "m1" and "m2", the second entry is picked. No match also falls back
                // to "no relationship".
                if (!hasListsToPick() || TextUtils.isEmpty(mTask.getElmId())) {
                    elmPicked(null);
                } else {
                    // Pick ELM related to task
                    boolean hasMatchingElm = false;
                    if (results != null) {
                        for (EntityListInfoDTO entityListInfo : results) {
                            if (mTask.getElmId().equals(entityListInfo.getMemberId())) {
                                elmPicked(entityListInfo);
                                hasMatchingElm = true;
                                break;
                            }
                        }
                    }
                    if (!hasMatchingElm) {
                        elmPicked(null);
                    }
                }
            }
        }.start();
    }

    /**
     * A null assignee displays the current user's name, and the first such call also records that
     * user's profile id on the task. enabled controls whether the field can be tapped.
     */
    public void assigneePicked(UserPickerViewDTO assigneePicked, boolean enabled) {
        mAssigneePicked = assigneePicked;
        mAssigneeEditableContentLayout.setContentText(mAssigneePicked != null ? mAssigneePicked.getPrettyDescription() : getCurrentUserName());
        mAssigneeEditableContentLayout.setEnabled(enabled);
    }

    /**
     * Only the first call reads the account and writes the task's assigned profile id. Later calls
     * return the cached name and leave the task untouched.
     */
    private String getCurrentUserName() {
        if (mCurrentUserName == null) {
            mCurrentUserName = RIQAccount.getFullName(getActivity());
            mTask.setAssignedProfileId(RIQAccount.getProfileId(getActivity()));
        }

        return mCurrentUserName;
    }

    /**
     * A non-null entry copies its list id, member id and organization into the task and fragment.
     * Null clears all three and enables the field only when lists exist. Either way the assignee
     * is reset to null, editable only when an organization id is now set.
     */
    public void elmPicked(EntityListInfoDTO listInfo) {
        if (listInfo != null) {
            mTask.setListId(listInfo.getListId());
            mTask.setElmId(listInfo.getMemberId());
            mOrgId = listInfo.getOrganizationId();
            mELMEditableContentLayout.setContentText(getTitleByList(listInfo));
        } else {
            mTask.setElmId(null);
            mTask.setListId(null);
            mOrgId = null;
            mELMEditableContentLayout.setContentText(getELMNoRelationship());
            mELMEditableContentLayout.setEnabled(hasListsToPick());
        }

        assigneePicked(null, !TextUtils.isEmpty(mOrgId));
    }

    /**
     * Creates the related-persons loader for the picked person's id. It relies on mPersonPicked
     * being set before restartLoader is called.
     */
    private LoaderManager.LoaderCallbacks<Map<String, Set<PersonDTO>>> mRelatedPersonsLoader = new LoaderManager.LoaderCallbacks<Map<String, Set<PersonDTO>>>() {
        @Override
        public Loader<Map<String, Set<PersonDTO>>> onCreateLoader(int id, Bundle args) {
            return new RelatedPersonsLoader(getActivity(), Collections.singletonList(mPersonPicked.getId()));
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Set<PersonDTO>>> loader) {
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Set<PersonDTO>>> loader, Map<String, Set<PersonDTO>> relatedPersons) {
        }
    };

    /**
     * Without an organization id there is nothing to fetch, so the click does nothing.
     */
    private void loadAssigneesToPick() {
        if (TextUtils.isEmpty(mOrgId)) {
            return;
        }

        new AuthenticatedProgressDialogTask<List<UserPickerViewDTO>>(getActivity(), R.string.loading) {

            @Override
            protected List<UserPickerViewDTO> run(final String token) throws Exception {
                return NetworkUtil.getActiveCollaboratorsFromOrganization(token, mOrgId, getActivity());
            }

            @Override
            protected void onSuccess(final List<UserPickerViewDTO> result) throws Exception {
                // With no collaborators the field is disabled and mAssigneesToPick is emptied.
                // The dropdown is still asked to load, so the relationship check there still
                // runs.
                if (result == null || result.isEmpty()) {
                    mAssigneesToPick = Collections.emptyList();
                    mAssigneeEditableContentLayout.setEnabled(false);
                } else {
                    // Uses UserPickerViewDTO's natural ordering, so dropdown positions map
                    // directly onto this sorted list.
                    Collections.sort(result);
                    mAssigneesToPick = result;
                    mAssigneeEditableContentLayout.setEnabled(true);
                }

                loadAssigneeDropdownList();
            }
        }.start();
    }

    @Override
    public void onDateTimeChanged(final View view, final Calendar date) {
        if (view.getId() == R.id.task_editor_date_picker) {
            updateStatus(date);
            mNewDueDate = date.getTime();
        }
    }


    /**
     * trackingTag stays "unknown" for message clicks and for ELM clicks rejected because no person
     * is picked.
     */
    public void onClick(final View clickedView) {

        String trackingTag = "unknown";

        switch (clickedView.getId()) {
            case R.id.elm_editable_content:
                // prerequisite for elm selector:
                // person picked from the person picker
                if (!mEditingExistingTask && mPersonPicked == null) {
                    Toast.makeText(getActivity(), R.string.task_editor_error_pick_contact_required, Toast.LENGTH_SHORT).show();
                } else {
                    loadELMDropdownList();
                    // Mode 2 is set only if the dropdown actually opened. onDismiss switches it
                    // back to 1.
                    if (mDropdownPopupWindow.isShowing()) {
                        mELMEditableContentLayout.switchModeForVisualClue(2);
                    }
                    trackingTag = "btn_elm_picker";
                }

                // be sure to hide the picker
                mEmailDateTimePickerLayout.hideViewIfShown(true);
                break;
            case R.id.date_editable_content:
                showOrHideDatePicker();
                trackingTag = "btn_date_picker";
                break;
            case R.id.assignee_editable_content:
                // make API call to collaborators to get all the user name
                loadAssigneesToPick();
                if (mDropdownPopupWindow.isShowing()) {
                    mAssigneeEditableContentLayout.switchModeForVisualClue(2);
                }
                // be sure to hide the picker
                mEmailDateTimePickerLayout.hideViewIfShown(true);
                trackingTag = "btn_assignee_picker";
                break;
            case R.id.message_view:
                // be sure to hide the picker
                mEmailDateTimePickerLayout.hideViewIfShown(true);

                // Show the keyboard
                KeyboardUtil.showKeyboard(getActivity().getBaseContext(), mMessageEditText);
                break;
        }

        TrackingClient.logClick(trackingTag, "AddEditFollowup");
    }

    public void onFocusChange(final View v, final boolean hasFocus) {
        // Only gaining focus matters. Losing focus leaves the picker as it is.
        if (hasFocus) {
            // be sure to hide the picker
            mEmailDateTimePickerLayout.hideViewIfShown(true);
        }
    }

    /**
     * The ELM list has "no relationship" at position 0, so entries are shifted by one: position 3
     * picks mListsToPick.get(2). Assignee positions map directly.
     */
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (mDropdownListType == 1) {
            if (position == 0) {
                elmPicked(null);
            } else {
                elmPicked(mListsToPick.get(position - 1));
            }
        } else if (mDropdownListType == 2) {
            assigneePicked(mAssigneesToPick.get(position), true);
        }

        // Dismissing fires onDismiss, which restores the visual clue and resets the list type.
        mDropdownPopupWindow.dismiss();
    }

    public void onDismiss() {
        // visual clues need to be updated when the popup window is dismissed
        if (mDropdownListType == 1) {
            mELMEditableContentLayout.switchModeForVisualClue(1);
        } else if (mDropdownListType == 2) {
            mAssigneeEditableContentLayout.switchModeForVisualClue(1);
        }
        mDropdownListType = 0;
    }

    /**
     * Both fields are enabled first. elmPicked later narrows the assignee field to whether an
     * organization is linked.
     */
    public void onPersonPicked(PersonDTO person) {
        mELMEditableContentLayout.setEnabled(true);
        mAssigneeEditableContentLayout.setEnabled(true);
        personPicked(person);
    }

    @Override
    public void onSwitchToSearchView() {
        // The task's person ids are emptied here. saveOrUpdateTask rebuilds them from
        // mPersonPicked if a person is reselected or restored.
        mTask.getPersonIds().clear();

        mOldPersonPicked = mPersonPicked;
        mPersonPicked = null;

        // Both dependent fields stay disabled until a person is picked or the previous one is
        // restored.
        mELMEditableContentLayout.setEnabled(false);
        mAssigneeEditableContentLayout.setEnabled(false);
        mEmailDateTimePickerLayout.hideViewIfShown(true);
    }

    @Override
    public void onSwitchToSelectedPersonView() {
        // Only a person stashed by onSwitchToSearchView is restored. The enabled state of the
        // fields is not changed here.
        if (mOldPersonPicked != null) {
            mPersonPicked = mOldPersonPicked;
            mOldPersonPicked = null;
        }
    }

    private void saveOrUpdateTask(final MenuItem saveActionMenuItem) {
        // With no explicit pick, the task keeps its assigned profile id: the original one or the
        // current user's, set by getCurrentUserName.
        if (mAssigneePicked != null) {
            mTask.setAssignedProfileId(mAssigneePicked.getProfileId());
        }

        mTask.setMessage(mMessageEditText.getText().toString());

        if (mPersonPicked != null) {
            mTask.setPersonIds(new HashSet<>(Collections
                    .singletonList(mPersonPicked.getId())));
        }

        // A task needs either a person or a message. With neither, the request is not sent.
        if ((mTask.getPersonIds() == null || mTask.getPersonIds().isEmpty()) && TextUtils.isEmpty(mTask.getMessage())) {
            Toast.makeText(getActivity(), R.string.task_editor_blank_task_error, Toast.LENGTH_SHORT).show();
            return;
        }

        new AuthenticatedProgressDialogTask<TaskDTO>(getActivity(), R.string.saving) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Blocks a second submit until onFinally re-enables the item.
                saveActionMenuItem.setEnabled(false);
            }

            @Override
            protected TaskDTO run(final String token) throws Exception {
                // The due date sent comes from mNewDueDate when the picker set one. Otherwise the
                // date already on the task, or the default written by dueDatePicked, is kept.
                if (mNewDueDate != null) {
                    mTask.setDateDue(mNewDueDate);
                }

                if (!TextUtils.isEmpty(mTask.getId())) {
                    //task is being updated
                    TrackingClient.logClick("btn_taskeditsave", "AddEditFollowup");
                    if (mTask.getPersonIds() != null && !mTask.getPersonIds().isEmpty()) {
                        mTask.setTaskType("fup");
                    } else {
                        mTask.setTaskType("todo");
                    }

                    return TasksNetworkUtil.postEditTask(token, mTask, getActivity());
                } else {
                    //task is being saved for the first time
                    TrackingClient.logClick("btn_taskcreatesave", "AddEditFollowup");

                    if (mTask.getPersonIds() != null && !mTask.getPersonIds().isEmpty()) {
                        mTask.setTaskType("fup");
                    } else {
                        mTask.setTaskType("todo");
                    }
                    // mOrgId is null when no relationship is linked.
                    return TasksNetworkUtil.postCreateNewTask(token, mOrgId, mTask, getActivity());
                }
            }

            @Override
            protected void onSuccess(final TaskDTO task) throws Exception {
                // When the user has already left or paused the screen, the listener is not called
                // and no navigation happens.
                if (!TaskEditorFragment.this.isAdded() || !TaskEditorFragment.this.isResumed()) {
                    return;
                }

                mTask = task;

                // A null response shows an error, but the listener still receives null and the
                // screen still navigates back.
                if (mTask == null) {
                    Toast.makeText(getActivity(), R.string.task_editor_error_saving_task, Toast.LENGTH_SHORT).show();
                }

                if (mListener != null) {
                    mListener.onFinishFollowupEdit(mTask);
                }

                goBack();
            }

            // On failure the user stays on the screen, and onFinally re-enables save.
            @Override
            protected void onException(final Exception e) throws RuntimeException {
                super.onException(e);
                Toast.makeText(getActivity(), R.string.task_editor_error_saving_task, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                saveActionMenuItem.setEnabled(true);
                dismissProgress();
            }
        }.start();
    }

    private void showOrHideDatePicker() {
        // The clue is chosen from the visibility before toggling: a visible picker gets mode 1 as
        // it closes, a hidden one mode 2 as it opens.
        mDateEditableContentLayout.switchModeForVisualClue(mEmailDateTimePickerLayout.isVisible() ? 1
                : 2);
        mEmailDateTimePickerLayout.toggleView(true);
        dismissKeyboard();
    }

    /**
     * Populate the assignee dropdown list with collaborators. An empty result
     * shows no dropdown. A relationship must be linked when the person has
     * any lists to pick.
     */
    private void loadAssigneeDropdownList() {
        // mDropdownListType is set to 2 only when the popup is actually shown, so an error or an
        // empty list leaves it unchanged.
        if (TextUtils.isEmpty(mTask.getElmId()) && hasListsToPick()) {
            Toast.makeText(getActivity(), R.string.task_editor_error_link_relationship_required, Toast.LENGTH_SHORT).show();
        } else if (!mAssigneesToPick.isEmpty()) {
            List<String> list = new ArrayList<>();

            for (UserPickerViewDTO dto : mAssigneesToPick) {
                list.add(dto.getPrettyDescription());
            }

            mDropdownPopupWindow.reloadData(list);

            mDropdownListType = 2;
            mDropdownPopupWindow.showUnderAnchor(mAssigneeEditableContentLayout);
        }
    }

    /**
     * Populate the list of linked relationship with a person picked.
     */
    private void loadELMDropdownList() {
        if (!hasListsToPick()) {
            return;
        }

        List<String> list = new ArrayList<>();
        // This first row is the one onItemClick treats as position 0.
        list.add(getELMNoRelationship());

        for (EntityListInfoDTO dto : mListsToPick) {
            list.add(getTitleByList(dto));
        }

        mDropdownPopupWindow.reloadData(list);

        mDropdownListType = 1;
        mDropdownPopupWindow.showUnderAnchor(mELMEditableContentLayout);
    }

    /**
     * Returns the first person found from the ids specified in the followup.
     */
    private PersonDTO getPersonFromTask() {
        if (mTask.getPersonIds() != null && !mTask.getPersonIds().isEmpty()) {
            // The result's order comes from Contacts.getFromIds, and only its first element is
            // used.
            List<PersonDTO> personsDTO = Contacts.getFromIds(mTask.getPersonIds(), getActivity());

            if (personsDTO != null && !personsDTO.isEmpty()) {
                return personsDTO.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the first assignee found for the profile id assigned in the followup.
     */
    private UserPickerViewDTO getAssigneeFromTask() {
        if (!TextUtils.isEmpty(mTask.getAssignedProfileId())) {
            // Only the first match is used. With no match, assigneePicked shows the current user's
            // name instead.
            List<UserPickerViewDTO> assigneeDTO = UserPickerViews.fetchForProfileId(mTask.getAssignedProfileId(), getActivity());

            if (assigneeDTO != null && !assigneeDTO.isEmpty()) {
                return assigneeDTO.get(0);
            }
        }
        return null;
    }

    /**
     * Date picker related logic
     */
    private void dueDatePicked() {
        // An existing date is shown formatted. Otherwise the default timestamp is stored on the
        // task and the label reads "today", so save always has a due date.
        if (mTask.getDateDue() != null) {
            long dueDate = mTask.getDateDue().getTime();
            mDateEditableContentLayout.setContentText(getFormattedDate(dueDate));
        } else {
            long defaultDate = getTimestampForDefaultDatePicked();
            mTask.setDateDue(new Date(defaultDate));
            mDateEditableContentLayout.setContentText(R.string.task_editor_date_picker_today);
        }
    }

    /**
     * Null yields an empty title. Single-person lists show just the list name. Others combine the
     * member name, or a default name if it is empty, with the list name through a format string.
     */
    private String getTitleByList(EntityListInfoDTO listInfo) {
        if (listInfo == null) {
            return "";
        }
        if (listInfo.isSinglePerson()) {
            return listInfo.getListName();
        } else {
            String listMemberName = !TextUtils.isEmpty(listInfo.getMemberName()) ? listInfo.getMemberName() : getActivity().getString(
                    R.string.task_editor_default_member_name);
            return getString(R.string.task_editor_elm_title_with_member_name, listMemberName, listInfo.getListName());
        }
    }

    private boolean hasListsToPick() {
        return mListsToPick != null && !mListsToPick.isEmpty();
    }

    private String getELMNoRelationship() {
        if (mELMNoRelationship == null) {
            mELMNoRelationship = getString(R.string.task_editor_elm_picker_no_relationship);
        }
        return mELMNoRelationship;
    }

    /**
     * Pops the back stack when there are entries. Otherwise, inside MainActivity, it shows the
     * task list. In any other host nothing happens.
     */
    private void goBack() {
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showContentFragment(new TaskListFragment());
        }
    }

    private void dismissKeyboard() {
        KeyboardUtil.dismissKeyboard(getActivity(), getView());
    }

    @Override
    public void run() {
        mScrollView.smoothScrollTo(0, mDateEditableContentLayout.getTop());
    }

    private void updateStatus(Calendar date) {
        // A null date clears the label.
        if (date != null) {
            mDateEditableContentLayout.setContentText(getFormattedDate(date.getTimeInMillis()));
        } else {
            mDateEditableContentLayout.setContentText(null);
        }
    }

    /**
     * Builds a medium-style date formatter in the default locale on each call, so no formatter is
     * shared.
     */
    public static String getFormattedDate(long milliseconds) {
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return dateFormatter.format(new Date(milliseconds));
    }

    public static long getTimestampForDefaultDatePicked() {
        // Passes zero days to DateTimeUtil.addDays relative to the current time. dueDatePicked
        // labels the result "today".
        return DateTimeUtil.addDays(System.currentTimeMillis(), 0L);
    }

    /**
     * Implemented by whoever opens the editor, to receive the saved task, or null, once saving
     * finishes.
     */
    public interface TaskEditorDialogListener {
        void onFinishFollowupEdit(TaskDTO task);
    }
}
