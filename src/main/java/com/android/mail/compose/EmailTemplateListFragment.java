/*
 * Shows the stored email templates in a RecyclerView and reports what the user picks to a host
 * that implements Listener. Options passed to newInstance travel in the fragment arguments and are
 * read into fields in onCreate. onCreateView builds the autocomplete toggle and the list, then
 * starts a CursorLoader over the templates content URI. Its onLoadFinished turns the rows into
 * DTOs and hands them to the adapter, which sorts them by body. A tap splices the template body
 * into the saved description between the insert start and end positions and passes the whole text
 * up. A long press asks the host to edit the template, and each resume requests a refresh of
 * template data.
 */
package com.android.mail.compose;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.ui.RIQCheckedTextView;
import com.calvovik.dto.client.EmailTemplateDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Collections;
import java.util.List;

public class EmailTemplateListFragment extends Fragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Package-private so it can be assigned before attach; onAttach takes the context as listener
     * only while this is still null.
     */
    Listener mListener;
    private EmailTemplateAdapter mRecyclerViewAdapter;
    /**
     * Toggle whose checked state is the shortcut autocomplete setting; onClick reads the state
     * back from this view.
     */
    private RIQCheckedTextView mAutoCompleteCheckedTextView;
    /**
     * Defaults to true and keeps that value when the arguments lack the key.
     */
    private boolean mShortcutAutocompleteEnabled = true;
    private boolean mLongPressToEditEnabled = true;
    /**
     * Root of the inflated layout, kept so hideLongPressToEditTextView can find child views.
     */
    private View mView;

    /** email body insert position: start (inclusive) */
    private int mInsertStartPosition;

    /** email body insert position: end (exclusive) */
    private int mInsertEndPosition;

    private static final String BUNDLE_SHORTCUT_AUTOCOMPLETE_ENABLED = "shortcut_autocomplete_enabled";

    private static final String BUNDLE_LONG_PRESS_TO_EDIT_ENABLED = "long_press_to_edit_enabled";

    private static final String BUNDLE_INSERT_START = "insert_start";

    private static final String BUNDLE_INSERT_END = "insert_end";

    private static final String BUNDLE_DESCRIPTION_BODY = "description_body";

    /**
     * Email body text that a tapped template is inserted into; stays null when no description was
     * passed.
     */
    private String mDescription;

    /**
     * Host callbacks; onAttach requires the attaching context to implement this unless a listener
     * was already set.
     */
    public interface Listener {
        void onAddEmailTemplate();

        void onEditEmailTemplate(EmailTemplateDTO emailTemplateDTO);

        void onInsertEmailTemplate(String body);

        void onShortcutAutocompleteEnabled(boolean enabled);
    }

    /**
     * Long-press editing on, an insert range of 0 to 0 and no description, so a tap sends the bare
     * template body.
     */
    public static EmailTemplateListFragment newInstance(boolean shortcutAutocompleteEnabled) {
        return newInstance(
                shortcutAutocompleteEnabled,
                /* longPressToEditEnabled= */ true,
                /* insertStartPosition= */ 0,
                /* insertEndPosition= */ 0,
                null);
    }

    /**
     * All options go into the arguments Bundle, which survives fragment recreation, and onCreate
     * reads them back into fields.
     */
    public static EmailTemplateListFragment newInstance(boolean shortcutAutocompleteEnabled,
                                                        boolean longPressToEditEnabled,
                                                        int insertStartPosition,
                                                        int insertEndPosition,
                                                        String description) {
        EmailTemplateListFragment fragment = new EmailTemplateListFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_SHORTCUT_AUTOCOMPLETE_ENABLED, shortcutAutocompleteEnabled);
        args.putBoolean(BUNDLE_LONG_PRESS_TO_EDIT_ENABLED, longPressToEditEnabled);
        args.putInt(BUNDLE_INSERT_START, insertStartPosition);
        args.putInt(BUNDLE_INSERT_END, insertEndPosition);
        args.putString(BUNDLE_DESCRIPTION_BODY, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener assigned before attach wins; otherwise a host that does not implement
        // Listener fails fast with a RuntimeException.
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the add-template action.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Without arguments every field keeps its default: insert positions 0, description null,
        // both flags true.
        if (args == null) {
            return;
        }
        if (args.containsKey(BUNDLE_INSERT_START)) {
            mInsertStartPosition = args.getInt(BUNDLE_INSERT_START);
        }
        if (args.containsKey(BUNDLE_INSERT_END)) {
            mInsertEndPosition = args.getInt(BUNDLE_INSERT_END);
        }

        if (args.containsKey(BUNDLE_DESCRIPTION_BODY)) {
            mDescription = args.getString(BUNDLE_DESCRIPTION_BODY);
        }

        if (args.containsKey(BUNDLE_SHORTCUT_AUTOCOMPLETE_ENABLED)) {
            mShortcutAutocompleteEnabled =
                    args.getBoolean(BUNDLE_SHORTCUT_AUTOCOMPLETE_ENABLED, true);
        }

        if (args.containsKey(BUNDLE_LONG_PRESS_TO_EDIT_ENABLED)) {
            mLongPressToEditEnabled =
                    args.getBoolean(BUNDLE_LONG_PRESS_TO_EDIT_ENABLED, true);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("EmailTemplateListFragment");
        View view = inflater.inflate(R.layout.fragment_email_template_list, container, false);
        mView = view;

        mAutoCompleteCheckedTextView = view.findViewById(R.id.email_template_autocomplete_checked_text_view);
        // Shows the stored setting before the click listener is attached.
        mAutoCompleteCheckedTextView.setChecked(mShortcutAutocompleteEnabled);
        mAutoCompleteCheckedTextView.setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.email_template_recycler_view);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewAdapter = new EmailTemplateAdapter();
        mRecyclerViewAdapter.setListener(new EmailTemplateAdapter.EmailTemplateAdapterListener() {
            @Override
            public void onEmailTemplateClick(EmailTemplateDTO emailTemplate) {
                // Taps arriving while the fragment is detached or not resumed are dropped, so the
                // host is never called mid-transition.
                if (!isAdded() || !isResumed()) return;

                // Only a non-negative range with start not after end leads to an insert; any other
                // range ignores the tap and logs nothing.
                if (mInsertStartPosition >= 0 &&
                        mInsertEndPosition >= 0 &&
                        mInsertStartPosition <= mInsertEndPosition) {
                    if (!TextUtils.isEmpty(mDescription)) {
                        // Both positions must lie within the description, otherwise the tap is
                        // ignored silently.
                        if (mInsertStartPosition > mDescription.length()
                                || mInsertEndPosition > mDescription.length()) {
                            return;
                        }

                        int start = Math.max(mInsertStartPosition, 0);
                        int end = Math.max(mInsertEndPosition, 0);

                        String firstPart = mDescription.substring(0, start);
                        String secondPart =
                                mDescription.substring(end, mDescription.length());

                        // Example: description "Hi Bob, thanks" with start 3 and end 6 gives "Hi "
                        // + body + ", thanks", so the body replaces "Bob"; the host gets the full
                        // new text, not just the body.
                        String s = firstPart + emailTemplate.getBody() + secondPart;
                        mListener.onInsertEmailTemplate(s);
                    } else {
                        // With a null or empty description the body alone is sent, whatever
                        // positions passed the range check.
                        mListener.onInsertEmailTemplate(emailTemplate.getBody());
                    }
                    TrackingClient.logEvent(
                            "insert_email_template_item_from_list",
                            "EmailTemplateListFragment"/* pageName */);
                }
            }

            @Override
            public boolean onEmailTemplateLongClick(EmailTemplateDTO emailTemplate) {
                // The long press is consumed only while the fragment is active; returning false
                // leaves the event unhandled.
                if (isAdded() && isResumed()) {
                    TrackingClient.logEvent(
                            "edit_email_template_item_from_list",
                            "EmailTemplateListFragment"/* pageName */);
                    mListener.onEditEmailTemplate(emailTemplate);
                    return true;
                }
                return false;
            }
        });
        recyclerView.setAdapter(mRecyclerViewAdapter);

        // With editing off, both the tips text and the autocomplete toggle are hidden.
        if (!mLongPressToEditEnabled) {
            hideLongPressToEditTextView();
        }
        // Loader id 0; initLoader reuses an existing loader after recreation and delivers its data
        // through onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.compose_email_email_template_list_title);
        // Runs on every resume, so returning from an add or edit screen asks for fresh data again.
        EmailTemplates.refreshData(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items contributed elsewhere, leaving only the add-template action.
        menu.clear();
        inflater.inflate(R.menu.add_email_template, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_email_template) {
            TrackingClient.logClick("action_add_email_template", "EmailTemplateListFragment"/* pageName */);
            // With no listener the click is still logged, but false is returned so the item is not
            // consumed.
            if (mListener != null) {
                mListener.onAddEmailTemplate();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks after detach are ignored, so the host is never called while the fragment is not
        // added.
        if (!isAdded()) return;

        if (v.getId() == R.id.email_template_autocomplete_checked_text_view) {
            // The field follows the view's checked state rather than being flipped here, and the
            // host is told the new value.
            mShortcutAutocompleteEnabled = mAutoCompleteCheckedTextView.isChecked();
            TrackingClient.logEvent(
                    "email_template_shortcut_autocomplete_switch_" + (mShortcutAutocompleteEnabled ? "on" : "off"),
                    "EmailTemplateListFragment"/* pageName */);

            if (mListener != null) {
                mListener.onShortcutAutocompleteEnabled(mShortcutAutocompleteEnabled);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        // Queries every row and column with default order; sorting happens later in the adapter.
        return new CursorLoader(getActivity(), EmailTemplates.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is converted to DTOs here; updateData treats a null list as empty.
        List<EmailTemplateDTO> emailTemplates = EmailTemplates.loadAll(cursor);
        mRecyclerViewAdapter.updateData(emailTemplates);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // do nothing
    }

    /**
     * Implements an {@link RecyclerView.Adapter} for a list of {@link EmailTemplateDTO}s.
     */
    public static class EmailTemplateAdapter
            extends RecyclerView.Adapter<EmailTemplateAdapter.ViewHolder> {

        /**
         * Receives taps and long presses from rows; the long-press return value tells the view
         * whether the event was consumed.
         */
        public interface EmailTemplateAdapterListener {
            void onEmailTemplateClick(EmailTemplateDTO emailTemplateDTO);

            boolean onEmailTemplateLongClick(EmailTemplateDTO emailTemplate);
        }

        /**
         * Never null: the constructor sets an empty list and updateData replaces null with an
         * empty list.
         */
        private List<EmailTemplateDTO> mEmailTemplates;

        private EmailTemplateAdapterListener mListener;

        /**
         * Initializes the adapter with an empty data set.
         */
        public EmailTemplateAdapter() {
            mEmailTemplates = Collections.emptyList();
        }

        public void setListener(EmailTemplateAdapterListener listener) {
            mListener = listener;
        }

        /**
         * Updates the email templates shown in the list.
         */
        public void updateData(List<EmailTemplateDTO> emailTemplates) {
            // A null list would break getItemCount and onBindViewHolder, so it becomes empty.
            if (emailTemplates == null) {
                emailTemplates = Collections.emptyList();
            }
            mEmailTemplates = emailTemplates;

            // sort the templates by body.
            EmailTemplates.sortTemplatesByBody(mEmailTemplates);
            // The whole list may be replaced and reordered, so every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.email_template_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setEmailTemplate(mEmailTemplates.get(position));
        }

        @Override
        public int getItemCount() {
            return mEmailTemplates.size();
        }

        /**
         * Inner class, so clicks read the adapter's current list and listener at click time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener {
            public final TextView mBodyTextView;
            public final TextView mShortcutTextView;

            public ViewHolder(View itemView) {
                super(itemView);

                mBodyTextView = itemView.findViewById(R.id.email_template_body);
                mShortcutTextView = itemView.findViewById(R.id.email_template_shortcut);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            public void setEmailTemplate(EmailTemplateDTO emailTemplate) {
                mBodyTextView.setText(emailTemplate.getBody());
                String shortcut = EmailTemplates.getShortcutFromTemplate(emailTemplate);
                mShortcutTextView.setText(shortcut);
            }

            @Override
            public void onClick(View view) {
                // Position is looked up at click time; NO_POSITION means the row is pending
                // removal from the adapter.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;  // it is in a transient state, it is going to be deleted soon.
                }

                EmailTemplateDTO emailTemplat = mEmailTemplates.get(position);
                // Null entries in the list are ignored rather than passed to the listener.
                if (emailTemplat == null) {
                    return;
                }

                if (mListener != null) {
                    mListener.onEmailTemplateClick(emailTemplat);
                }
            }

            @Override
            public boolean onLongClick(View view) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                EmailTemplateDTO emailTemplate = mEmailTemplates.get(position);
                if (emailTemplate == null) {
                    return false;
                }

                // Returns false when there is no listener, so an unhandled long press is not
                // consumed.
                return mListener != null && mListener.onEmailTemplateLongClick(emailTemplate);
            }
        }
    }

    /**
     * Does nothing before onCreateView has stored mView.
     */
    private void hideLongPressToEditTextView() {
        if (mView != null) {
            setVisibilityCommon(mView, R.id.email_template_manager_tips, View.GONE);
            setVisibilityCommon(mView, R.id.email_template_autocomplete_checked_text_view, View.GONE);
        }
    }

    /**
     * Missing child views are skipped, so layouts lacking either view still work.
     */
    private void setVisibilityCommon(View view, int viewId, int visibility) {
        View childView = view.findViewById(viewId);
        if (childView != null) {
            childView.setVisibility(visibility);
        }
    }
}
