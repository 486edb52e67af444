/*
 * Shows the persons attached to one entity list member as a list, with an optional tappable header
 * for a company contact above it. onCreate reads the ids and header text from the arguments that
 * the factory method packs. onCreateView then builds the header, the adapter and two local
 * broadcast receivers and starts loader 2. onLoadFinished copies that loader's cursor into
 * mPersonList, which PersonListAdapter renders below a fixed section header row. onResume restarts
 * the loader and either sends a pending PersonDTO result off in a change task or asks
 * EntityListMemberPersons to refresh. An edit-mode flag, kept across recreation through the saved
 * state, switches the menu icon, the row indicator icon and what a row tap does: open the person,
 * or confirm and remove them.
 */
package com.calvovik.android.crm.entitylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entity.CompanyContactFragment;
import com.calvovik.android.crm.entity.PersonFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.EntityListMemberPersons;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callback for the member's contacts and as the click listener for the
 * company contact header.
 */
public class EntityListMemberContactsFragment extends Fragment
                                              implements LoaderManager.LoaderCallbacks<Cursor>,
                                                         View.OnClickListener
{

    /**
     * Obtained from the host in onActivityCreated; used to open the add-relationship and person
     * screens.
     */
    private RIQFragmentController mFragmentController;
    /**
     * Created in onCreateView; toggleEditMode, onLoadFinished and onLoaderReset all call
     * notifyDataSetChanged on it, so they depend on the view having been created first.
     */
    private PersonListAdapter mAdapter = null;
    private View mContactHeader = null;
    /**
     * Found in onCreateOptionsMenu; setMenuItemEditIcon and onPrepareOptionsMenu dereference it,
     * so the menu must exist before either runs.
     */
    private MenuItem mMenuItemEdit;
    /**
     * Drawable resource id drawn at the end of every contact row; recomputed from mInEditMode by
     * setListClickabilityIndicatorIcon and read again by getContactView on each bind.
     */
    private int mClickabilityIndicatorIcon;
    /**
     * When true, tapping a contact row asks to delete it instead of opening it; saved and restored
     * under "sik_in_edit_mode".
     */
    private boolean mInEditMode = false;

    /**
     * Backing data for the adapter, rebuilt from scratch on each load and cleared in
     * onDestroyView; element i is shown at list position i + 1 because position 0 is the section
     * header.
     */
    private final List<PersonDTO> mPersonList = new ArrayList<PersonDTO>();
    private String mCompanyContactId;
    /**
     * Passed to every change task and refresh together with mEntityListMemberId.
     */
    private String mEntityListId;
    private String mCompanyContactName;
    private String mCompanyContactImage;
    /**
     * Selects the rows in the loader query, and also identifies the member for change tasks and
     * refreshes.
     */
    private String mEntityListMemberId;
    /**
     * Restarts loader 2 on "com.calvovik.android.requestservice" broadcasts; registered in
     * onCreateView, unregistered and nulled in onDestroyView.
     */
    private BroadcastReceiver mRequestServiceReceiver;
    /**
     * Requests an EntityListMemberPersons refresh on "com.calvovik.android.crm.entitylist"
     * broadcasts; follows the same register and unregister lifecycle as mRequestServiceReceiver.
     */
    private BroadcastReceiver mEntityListReceiver;


    /**
     * Packs the five values into the argument bundle under the same keys onCreate reads back; a
     * mismatched key would leave the matching field null.
     */
    public static EntityListMemberContactsFragment newInstanceFromPersonIds(
            String companyContactId,
            String companyContactName,
            String companyContactImage,
            String entityListId,
            String entityListMemberId)
    {
        EntityListMemberContactsFragment f = new EntityListMemberContactsFragment();

        Bundle args = new Bundle();
        args.putString("riqcompanycontact_id", companyContactId);
        args.putString("riqcompanycontact_name", companyContactName);
        args.putString("riqcompanycontact_image", companyContactImage);
        args.putString("riqentitylist_id", entityListId);
        args.putString("riqentitylistmember_id", entityListMemberId);
        f.setArguments(args);

        return f;
    }

    /**
     * Caches the edit item and sets its icon immediately, so a fragment recreated while in edit
     * mode shows the check icon rather than the compose icon.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.account_contacts, menu);
        mMenuItemEdit = menu.findItem(R.id.action_edit);
        setMenuItemEditIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides the edit action while the activity's drawer is open; the cast requires the host to be
     * a MainActivity.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            boolean isDrawerOpen = activity.isDrawerOpen();
            mMenuItemEdit.setVisible(!isDrawerOpen);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Check icon while editing, meaning tap to finish; compose icon otherwise.
     */
    public void setMenuItemEditIcon()
    {
        mMenuItemEdit.setIcon(mInEditMode ?
                R.drawable.ic_check_wht_24dp :
                R.drawable.ic_compose_edit_28_white);
    }

    /**
     * Delete icon while editing, right arrow otherwise; this only stores the id, and rows pick it
     * up on their next bind.
     */
    public void setListClickabilityIndicatorIcon()
    {
        mClickabilityIndicatorIcon = mInEditMode ?
                R.drawable.riq_ic_delete_list_contact :
                R.drawable.riq_arrow_right;
    }

    /**
     * The menu and row icons are updated before the adapter is notified, so the rows it rebinds
     * already see the new indicator.
     */
    public void toggleEditMode()
    {
        mInEditMode = !mInEditMode;
        setMenuItemEditIcon();
        setListClickabilityIndicatorIcon();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_add:

                // Opens AddRelationshipFragment for this list and member, labelled as a point of
                // contact, through the fragment controller.
                TrackingClient.logClick("menu_action_add_relationship", "MemberContacts");
                AddRelationshipFragment addRelationshipDialogFragment =
                        AddRelationshipFragment.newInstance(
                                mEntityListId,
                                mEntityListMemberId, true, null, getString(R.string.point_of_contact));

                mFragmentController.showContentFragment(addRelationshipDialogFragment, true, -1);
                return true;

            case R.id.action_edit:

                // The event name is picked before toggling, so it names the transition:
                // "edit_start" when entering edit mode, "edit_done" when leaving it.
                TrackingClient.logClick(
                        mInEditMode ? "menu_action_edit_done" : "menu_action_edit_start",
                        "MemberContacts");
                toggleEditMode();
                return true;

            default:
                // Returning false leaves items this fragment does not handle to other handlers.
                return false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(R.string.account_info);

        // Restart rather than init, so the query runs again every time the fragment returns to the
        // foreground.
        getLoaderManager().restartLoader(2, null, this);

        // A PersonDTO handed back through the host activity, if any; when present it is sent in a
        // mode 0 change task, and the refresh waits for that task's success.
        PersonDTO mResultPerson = (PersonDTO) ((MainActivity) getActivity()).getFragmentResult();
        if (mResultPerson != null)
        {
            // mode 0 adds the contact to the list member
            new EntityListMemberContactsChangeTask(getActivity(),
                                                   mResultPerson,
                                                   mEntityListId,
                                                   mEntityListMemberId,
                                                   0,
                                                   getActivity().getString(R.string.adding_contact_to_account_member))
            {
                @Override
                protected void onSuccess(Boolean success) throws Exception
                {
                    // The superclass success handling runs first, then the member's persons are
                    // refreshed for the same list and member ids.
                    super.onSuccess(success);
                    EntityListMemberPersons.refreshData(
                            EntityListMemberContactsFragment.this.getActivity().getApplicationContext(),
                            EntityListMemberContactsFragment.this.mEntityListId,
                            EntityListMemberContactsFragment.this.mEntityListMemberId);
                }
            }.start();
        }
        else
        {
            // With no pending result, the refresh is requested directly.
            EntityListMemberPersons.refreshData(
                    getActivity().getApplicationContext(),
                    mEntityListId,
                    mEntityListMemberId);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Releases what onCreateView set up: the loader, the cached rows, then both receivers. The
        // null checks also cover the case where onCreateView returned early and never registered
        // them.
        getLoaderManager().destroyLoader(2);
        mPersonList.clear();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        if (mRequestServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mRequestServiceReceiver);
            mRequestServiceReceiver = null;
        }
        if (mEntityListReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mEntityListReceiver);
            mEntityListReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement RIQFragmentHost, or this cast throws
        // ClassCastException.
        mFragmentController = ((RIQFragmentHost) getActivity()).getFragmentController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        // Without arguments every id stays null and edit mode stays false; the saved edit flag is
        // restored only when arguments are present.
        if (extras != null && ! extras.isEmpty())
        {
            mInEditMode = false;
            if (savedInstanceState != null)
            {
                mInEditMode = savedInstanceState.getBoolean("sik_in_edit_mode");
            }
            mCompanyContactId = extras.getString("riqcompanycontact_id");
            mCompanyContactName = extras.getString("riqcompanycontact_name");
            mCompanyContactImage = extras.getString("riqcompanycontact_image");
            mEntityListId = extras.getString("riqentitylist_id");
            mEntityListMemberId = extras.getString("riqentitylistmember_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Pairs with the restore in onCreate, so edit mode survives recreation.
        outState.putBoolean("sik_in_edit_mode", mInEditMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Logged before the container check, so a page view is recorded even when no view is
        // built.
        TrackingClient.logPageView("MemberContacts");

        // With no container nothing is inflated, no receivers are registered and the loader is not
        // started.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_entity_list_member_contacts, container, false);

        // Points of contact header
        mContactHeader = view.findViewById(R.id.contact_header);
        // A null or empty company contact id hides the header; otherwise it is filled in and made
        // clickable.
        if (TextUtils.isEmpty(mCompanyContactId))
        {
            mContactHeader.setVisibility(View.GONE);
        }
        else
        {
            updateHeader();
        }

        // List of points of contact
        ListView contactList = (ListView) view.findViewById(R.id.contact_list);
        // Computed before the adapter exists so the first binding already uses the icon for the
        // restored edit mode.
        setListClickabilityIndicatorIcon();
        mAdapter = new PersonListAdapter();
        contactList.setAdapter(mAdapter);
        // The adapter is both data source and click listener, so both share its position-to-person
        // mapping.
        contactList.setOnItemClickListener(mAdapter);

        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter m_IntentFilter = new IntentFilter("com.calvovik.android.requestservice");
        mLocalBroadcastManager.registerReceiver(mRequestServiceReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // isAdded guards against a broadcast that arrives after the fragment has been
                // detached.
                if (isAdded())
                {

                    getLoaderManager().restartLoader(2, null, EntityListMemberContactsFragment.this);

                }
            }
        }, m_IntentFilter);

        m_IntentFilter = new IntentFilter("com.calvovik.android.crm.entitylist");
        mLocalBroadcastManager.registerReceiver(mEntityListReceiver = new BroadcastReceiver()
                                                {
                                                    @Override
                                                    public void onReceive(Context context, Intent intent)
                                                    {
                                                        // Same isAdded guard; while added, getActivity is
                                                        // non-null for the refresh call.
                                                        if (isAdded())
                                                        {
                                                            EntityListMemberPersons.refreshData(
                                                                    EntityListMemberContactsFragment.this.getActivity(),
                                                                    mEntityListId,
                                                                    mEntityListMemberId);
                                                        }
                                                    }
                                                }
                , m_IntentFilter);

        // initLoader reuses an existing loader with id 2 if there is one; otherwise it creates one
        // through onCreateLoader.
        getLoaderManager().initLoader(2, null, this);

        return view;
    }

    /**
     * Fills the header with the name and a rounded icon loaded from the image path turned into a
     * web URL, with the group drawable as placeholder. It hides the phone row and routes header
     * clicks to onClick.
     */
    private void updateHeader() {

        TextView nameTextView = (TextView) mContactHeader.findViewById(R.id.name);
        nameTextView.setText(mCompanyContactName);

        ImageView contactIcon = (ImageView) mContactHeader.findViewById(R.id.contact_icon);
        PicassoHelper.loadRoundedCorner(getActivity(), NetworkUtil.getWebUrl(mCompanyContactImage),
                R.drawable.ic_social_group, contactIcon);

        mContactHeader.findViewById(R.id.phone).setVisibility(View.GONE);

        mContactHeader.setOnClickListener(this);
    }

    /**
     * Only the header registers this fragment as its click listener, so every click here opens the
     * company contact; it goes through MainActivity rather than mFragmentController.
     */
    @Override
    public void onClick(View view)
    {
        TrackingClient.logClick("section_contact_header", "MemberContacts");
        CompanyContactFragment companyContactFragment =
                CompanyContactFragment.newInstance(mCompanyContactId);
        ((MainActivity)getActivity()).showContentFragment(companyContactFragment, true);
    }

    /*
     * Creates the loader for the contacts of the list member. Only loader id 2
     * is supported.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle)
    {
        if (loaderID != 2)
        {
            throw new IllegalArgumentException("unknown loader id " + loaderID);
        }

        // A null projection asks the provider for all of its columns.
        String[] projection = null;
        // Filters the provider's member-contacts rows by list member id, passed as a bound
        // selection argument.
        String where = "list_member_entities.riqlistmember_id = ?";
        String[] argsArray = new String[]{mEntityListMemberId};
        // Rows arrive sorted by name, and onLoadFinished keeps that order in mPersonList.
        String order = "name ASC";

        return new CursorLoader(
                getActivity(), Contacts.CONTENT_URI_PSEUDO_ENTITY_LIST_MEMBER_CONTACTS,
                projection, where, argsArray, order);
    }

    /*
     * Rebuilds the person list from the loaded cursor and refreshes the adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor keeps the previous rows and skips the adapter refresh.
        if (cursor == null) {
            return;
        }

        if (loader.getId() == 2) {
            // Cleared first so a reload replaces rather than appends; with an empty cursor
            // moveToFirst returns false and only the header row remains.
            mPersonList.clear();

            if (cursor.moveToFirst())
            {
                // Column indices are looked up once before the loop rather than for each row.
                final int colId = cursor.getColumnIndex("riqid");
                final int colSmallImage = cursor.getColumnIndex("img_small");
                final int colMedImage = cursor.getColumnIndex("img_med");
                final int colLgImage = cursor.getColumnIndex("img_large");
                final int colName = cursor.getColumnIndex("name");
                final int colEmail = cursor.getColumnIndex("email");
                final int colPhone = cursor.getColumnIndex("phone");

                do
                {
                    PersonDTO person = new PersonDTO();
                    person.setId(cursor.getString(colId));
                    person.setImgSmallUrl(cursor.getString(colSmallImage));
                    person.setImgMedUrl(cursor.getString(colMedImage));
                    person.setImgLgUrl(cursor.getString(colLgImage));
                    // Name, email and phone are stored as generic properties; getPrettyDescription
                    // is later used for the row text and the delete prompt.
                    person.addProperty("name", cursor.getString(colName));
                    person.addProperty("email", cursor.getString(colEmail));
                    person.addProperty("phone", cursor.getString(colPhone));
                    mPersonList.add(person);

                }
                while (cursor.moveToNext());
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only notifies the adapter; mPersonList keeps its last contents until the next load or
        // onDestroyView.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cached child views of a contact row, kept as the row's tag so a recycled row skips
     * findViewById.
     */
    private class ViewHolder
    {
        public ImageView mImageView;
        public TextView mNameView;
        public ImageView mClickabilityIndicator;
    }

    /**
     * Position 0 is always the section header, and any position p of 1 or more shows
     * mPersonList.get(p - 1).
     */
    private class PersonListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater mLayoutInflater;

        public PersonListAdapter()
        {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // One extra row for the header: three persons give four rows, with positions 1 to 3
            // mapping to list indexes 0 to 2.
            return mPersonList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            switch (getItemViewType(position))
            {
                case 1:
                    // Header
                    return getString(R.string.points_of_contact);
                case 2:
                    // Contact
                    return mPersonList.get(position - 1);
                default:
                    break;
            }
            // Reached only for a view type other than 1 or 2.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return position == 0 ? 1 : 2;
        }


        /**
         * Inflates a new divider every time; header views are never reused.
         */
        private View getHeaderView(int position, ViewGroup parent) {

            final String name = (String) getItem(position);

            View view = mLayoutInflater.inflate(R.layout.property_list_divider, parent, false);
            TextView labelView = (TextView) view.findViewById(R.id.divider_title);

            labelView.setText(name);
            return view;
        }

        public View getContactView(ViewGroup parent, View contentView, int position)
        {
            ViewHolder holder = null;

            // Header rows carry no tag, so a recycled view without a ViewHolder is dropped and a
            // fresh contact row is inflated.
            if (contentView != null && contentView.getTag() != null) {
                holder = (ViewHolder)contentView.getTag();
            }
            else
            {
                contentView = mLayoutInflater.inflate(R.layout.person_list_item, parent, false);

                holder = new ViewHolder();
                holder.mImageView = (ImageView) contentView.findViewById(R.id.person_list_image);
                holder.mNameView = (TextView) contentView.findViewById(R.id.person_list_name);
                holder.mClickabilityIndicator = (ImageView) contentView.findViewById(R.id.property_click_indicator);

                contentView.setTag(holder);
            }

            PersonDTO person = (PersonDTO) getItem(position);

            // Set on every bind, so rows recycled across an edit-mode toggle show the current
            // icon.
            holder.mClickabilityIndicator.setImageResource(mClickabilityIndicatorIcon);

            holder.mNameView.setText(person.getPrettyDescription());

            // The largest available image URL is converted to a web URL, with the contact picture
            // drawable as placeholder.
            String url = PersonDTOUtil.getLargestImageUrl(person);
            PicassoHelper.loadRoundedCorner(getActivity(),
                    NetworkUtil.getWebUrl(url),
                    R.drawable.ic_contact_picture, holder.mImageView);

            return contentView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Row type 1 gets a new divider; every other row goes through the recycling contact
            // path.
            if (getItemViewType(position) == 1)
            {
                return getHeaderView(position, parent);
            }
            else
            {
                return getContactView(parent, convertView,  position);
            }
        }

        /**
         * Yes calls deleteClickedPerson; No has no listener and only dismisses the dialog.
         */
        private void showDeleteYesNoDialog(final PersonDTO clickedPerson)
        {
            AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity(), R.style.RIQAppThemedAlertDialogTheme)
                            .setTitle(R.string.delete_contact_yesno_title)
                            .setMessage(
                                    getString(
                                            R.string.delete_contact_yesno_question,
                                            clickedPerson.getPrettyDescription()))
                            .setPositiveButton(
                                    R.string.reply_choice_yes,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int i)
                                        {
                                            deleteClickedPerson(clickedPerson);
                                        }
                                    })
                            .setNegativeButton(R.string.no, null)
                            .create();
            alertDialog.show();
        }

        /**
         * Mirrors the add path in onResume, using mode 1 and the deleting progress message; the
         * task is started only after the user confirms.
         */
        private void deleteClickedPerson(PersonDTO clickedPerson)
        {
            // mode 1 removes the contact from the list member
            EntityListMemberContactsChangeTask task =
                    new EntityListMemberContactsChangeTask(
                            getActivity(),
                            clickedPerson,
                            mEntityListId,
                            mEntityListMemberId,
                            1,
                            getString(R.string.deleting_contact_progress))
                    {
                        @Override
                        protected void onSuccess(Boolean success) throws Exception
                        {
                            // As after an add: the refresh reloads the list without the contact.
                            super.onSuccess(success);
                            EntityListMemberPersons.refreshData(mContext, mEntityListId, mEntityListMemberId);
                        }
                    };
            task.start();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Taps on the section header row are ignored.
            if (getItemViewType(position) == 1)
            {
                return;
            }

            PersonDTO clickedPerson = (PersonDTO) getItem(position);

            // In edit mode the tap asks for delete confirmation; otherwise it opens PersonFragment
            // for the person's id through the fragment controller.
            if (mInEditMode)
            {
                showDeleteYesNoDialog(clickedPerson);
            }
            else
            {
                PersonFragment pf = PersonFragment.newInstance(clickedPerson.getId());
                mFragmentController.showContentFragment(pf, true, -1);
            }

        }
    }
}
