/*
 * Loads the user's tasks with a TaskLoader keyed by the profile id and the organization type,
 * keeps those that have a due date in an array adapter, and draws each row as the message above
 * the formatted due date. Tapping a row builds a TaskEditorFragment for that task and asks the
 * hosting MainActivity to show it, so this fragment needs MainActivity as its host.
 */
package com.calvovik.android.crm.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.taskeditor.TaskEditorFragment;
import com.calvovik.android.data.loader.TaskLoader;
import com.calvovik.android.data.model.SalesforceFollowUpTasksDTO;
import com.calvovik.dto.client.TaskDTO;
import com.calvovik.tracking.TrackingClient;

/**
 * The user's tasks and follow-ups, each with its due date. A tap opens the task in the editor;
 * the editor comes back here when it has no screen to pop to.
 */
public class TaskListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<SalesforceFollowUpTasksDTO> {

    private ArrayAdapter<TaskDTO> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("TaskListFragment");
        getActivity().setTitle(R.string.tasks);

        View v = inflater.inflate(R.layout.fragment_task_list, container, false);
        ListView list = (ListView) v.findViewById(R.id.task_list);
        list.setEmptyView(v.findViewById(R.id.task_list_empty));
        // The two-line system layout supplies text1 and text2. The base adapter fills text1 with
        // toString, which getView then overwrites with the message.
        mAdapter = new ArrayAdapter<TaskDTO>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The due date goes to the editor's formatter as milliseconds through getTime. A
                // null date gives an empty second line, although onLoadFinished keeps only dated
                // tasks.
                TaskDTO task = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(task.getMessage());
                ((TextView) row.findViewById(android.R.id.text2)).setText(task.getDateDue() == null
                        ? "" : TaskEditorFragment.getFormattedDate(task.getDateDue().getTime()));
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped task is handed to the editor before it is shown, and the cast fails
                // with a ClassCastException in any host other than MainActivity.
                TaskEditorFragment editor = new TaskEditorFragment();
                editor.updateForEditingTask(mAdapter.getItem(position));
                ((MainActivity) getActivity()).showContentFragment(editor);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0. When the view is created again, the existing loader and its last result are
        // reused instead of loading again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<SalesforceFollowUpTasksDTO> onCreateLoader(int id, Bundle args) {
        // The profile id and organization type are read only when the loader is created, so later
        // changes to them do not reach an existing loader.
        return new TaskLoader(getActivity(), RIQAccount.getProfileId(getActivity()),
                RIQDefaultSharedPreferences.getInstance(getActivity()).isSalesforceOrganization());
    }

    @Override
    public void onLoadFinished(Loader<SalesforceFollowUpTasksDTO> loader,
            SalesforceFollowUpTasksDTO result) {
        // Clearing first means a reload replaces the list instead of appending to it, and a null
        // task list leaves it empty.
        mAdapter.clear();
        if (result.getTasks() == null) {
            return;
        }
        // Tasks without a due date cannot be opened in the editor, which reads the date.
        for (TaskDTO task : result.getTasks()) {
            if (task.getDateDue() != null) {
                mAdapter.add(task);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SalesforceFollowUpTasksDTO> loader) {
        // The adapter holds tasks from the old result, so it is emptied when the loader drops its
        // data.
        mAdapter.clear();
    }
}
