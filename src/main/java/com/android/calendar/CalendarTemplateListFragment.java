/*
 * Shows the user's email templates in a list that a CursorLoader fills from EmailTemplates, and
 * forwards the user's choices to a listener. Tapping a template sends its HTML body for insertion,
 * a long press asks to edit it, and the add menu item asks for a new template. The listener is not
 * the host activity but the activity-scoped ViewModel whose class arrives in the arguments, so
 * this fragment and the activity share one instance.
 */
package com.android.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.compose.EmailTemplateListFragment;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.dto.client.EmailTemplateDTO;

/**
 * Picks one of the user's email templates as an event's description; templates can also be added
 * or edited from here. The listener is the activity's view model of the class given.
 */
public class CalendarTemplateListFragment<T extends ViewModel & CalendarTemplateListFragment.CalendarEmailTemplateListListener>
        extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface CalendarEmailTemplateListListener {
        void onAddEmailTemplate();

        void onEditEmailTemplate(EmailTemplateDTO template);

        void onInsertEmailTemplate(String htmlBody);

        void onShortcutAutocompleteEnabled(boolean enabled);
    }

    private static final String ARG_CLASS = "class";

    private CalendarEmailTemplateListListener mListener;
    private EmailTemplateListFragment.EmailTemplateAdapter mAdapter;

    /**
     * The listener's class travels as a Serializable argument, so the fragment can find the same
     * ViewModel again after it is recreated.
     */
    public static <T extends ViewModel & CalendarEmailTemplateListListener> CalendarTemplateListFragment<T> newInstance(Class<T> clazz) {
        CalendarTemplateListFragment<T> fragment = new CalendarTemplateListFragment<>();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLASS, clazz);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Unchecked cast: the argument must be the class passed to newInstance, which satisfies
        // both bounds of T.
        Class<T> clazz = (Class<T>) requireArguments().getSerializable(ARG_CLASS);
        // Scoped to the activity, so this returns the ViewModel instance the activity already uses
        // and creates it if it is absent.
        mListener = ViewModelProviders.of(requireActivity()).get(clazz);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_template_list, container, false);
        View autocomplete = view.findViewById(R.id.email_template_autocomplete_checked_text_view);
        // Hides the shared layout's autocomplete toggle when the layout has one.
        if (autocomplete != null) {
            autocomplete.setVisibility(View.GONE);
        }
        RecyclerView recyclerView = view.findViewById(R.id.email_template_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmailTemplateListFragment.EmailTemplateAdapter();
        mAdapter.setListener(new EmailTemplateListFragment.EmailTemplateAdapter.EmailTemplateAdapterListener() {
            @Override
            public void onEmailTemplateClick(EmailTemplateDTO template) {
                // Ignores clicks unless the fragment is resumed, so a tap during a transition does
                // not reach the listener.
                if (isResumed()) {
                    mListener.onInsertEmailTemplate(template.getBody());
                }
            }

            @Override
            public boolean onEmailTemplateLongClick(EmailTemplateDTO template) {
                if (!isResumed()) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                mListener.onEditEmailTemplate(template);
                return true;
            }
        });
        recyclerView.setAdapter(mAdapter);
        // Starts loader id 0 with this fragment as callbacks; onLoadFinished then refills the
        // adapter each time a cursor is delivered.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RIQFragmentHost) requireActivity()).getToolbarController()
                .setTitle(getString(R.string.compose_email_email_template_list_title));
        // Refreshes the templates on every resume; the CursorLoader picks up content changes and
        // calls onLoadFinished again.
        EmailTemplates.refreshData(requireActivity());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears the host's menu items first, so only the add-template action shows.
        menu.clear();
        inflater.inflate(R.menu.add_email_template, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_add_email_template) {
            mListener.onAddEmailTemplate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(requireActivity(), EmailTemplates.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Replaces the adapter's data with all rows read from the cursor.
        mAdapter.updateData(EmailTemplates.loadAll(cursor));
    }

    /**
     * Empty, because the adapter never receives the cursor itself, only the result of loadAll.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
