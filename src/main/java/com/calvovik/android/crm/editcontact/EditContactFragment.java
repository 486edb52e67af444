/*
 * Shows one contact's name, email, phone and address values in editable sections and sends the
 * user's edits to the server. Two cursor loaders fill the screen: one reads the header name and
 * image, and the other reads the typed property rows, which are kept as baseline lists and handed
 * to the sections. On save, the section contents are validated and compared against the baselines
 * to build sets of properties to add and delete, wrapped in a change object for this contact. A
 * background task previews the change on the server. It then either posts the change and re-syncs
 * the contact locally, or, when the preview differs from what was entered, locks the sections and
 * shows the previewed values for confirmation.
 */
package com.calvovik.android.crm.editcontact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.PersonChangeDTO;
import com.calvovik.dto.client.PersonChangeResultDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.PropertyDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Registers itself as an action bar listener so back and up presses reach it; both only show an
 * unsaved-changes warning.
 */
public class EditContactFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MainActivity.ActionBarListener {
    /**
     * Stores the id under the same "contact_id" key that onCreate reads; a fragment created
     * without arguments leaves mContactId null.
     */
    public static EditContactFragment newInstance(String contactId) {
        EditContactFragment fragment = new EditContactFragment();
        Bundle args = new Bundle();
        args.putString("contact_id", contactId);
        fragment.setArguments(args);
        return fragment;
    }

    private TextView mNameView;
    private ImageView mIconView;

    private ScrollView mEditScrollView;
    private View mConfirmContactMessage;
    private ContactPropertySection mNameSection;
    private ContactPropertySection mEmailSection;
    private ContactPropertySection mPhoneSection;
    private ContactPropertySection mAddressSection;

    /**
     * Baseline values from the last properties load; save compares the sections against these
     * lists, so they decide what counts as added or deleted.
     */
    private ArrayList<EditableProperty> mNamePropertyList;
    private ArrayList<EditableProperty> mEmailPropertyList;
    private ArrayList<EditableProperty> mPhonePropertyList;
    private ArrayList<EditableProperty> mAddressPropertyList;

    private String mContactId;
    private MenuItem mMenuItemSave;
    /**
     * When non-null, the next save task skips the preview and posts the edit directly, clearing
     * this field before posting.
     */
    private PersonChangeDTO mPersonChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, which is where the save action comes
        // from.
        setHasOptionsMenu(true);

        getActivity().setTitle(R.string.edit_contact);

        if (getArguments() != null) {
            mContactId = getArguments().getString("contact_id");
        }

        mNamePropertyList = new ArrayList<>();
        mEmailPropertyList = new ArrayList<>();
        mPhonePropertyList = new ArrayList<>();
        mAddressPropertyList = new ArrayList<>();

        // Initialize the loader with a special ID.
        getLoaderManager().initLoader(1, null, this);
        // Loader 1 fills the header name and image, and loader 0 fills the editable property rows;
        // onCreateLoader and onLoadFinished both dispatch on these two ids.
        getLoaderManager().initLoader(0, null, this);

        ((MainActivity) getActivity()).addActionBarListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_contact, menu);
        // Kept so onPrepareOptionsMenu can toggle its visibility; that method assumes this has
        // already run.
        mMenuItemSave = menu.findItem(R.id.action_save);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean isDrawerOpen = false;
        Activity activity = getActivity();
        if (activity != null) {
            isDrawerOpen = ((MainActivity) activity).isDrawerOpen();
        }
        // Hides save while the navigation drawer is open; with no activity attached the drawer
        // counts as closed, so save stays visible.
        mMenuItemSave.setVisible(!isDrawerOpen);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save validates and starts its task synchronously; validation failures and the no-change
        // case only show a toast.
        if (item.getItemId() == R.id.action_save) {
            TrackingClient.logClick("menu_action_save", "EditContactFragment");
            save();
            return false;
        }

        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TrackingClient.logPageView("EditContactFragment");

        View rootView = inflater.inflate(R.layout.fragment_edit_contact, container, false);

        mEditScrollView = (ScrollView) rootView.findViewById(R.id.edit_scrollview);
        mNameView = (TextView) rootView.findViewById(R.id.person_list_name);
        mIconView = (ImageView) rootView.findViewById(R.id.member_icon);
        mConfirmContactMessage = rootView.findViewById(R.id.confirm_contact_message);

        mNameSection = (ContactPropertySection) rootView.findViewById(R.id.name_section);
        mEmailSection = (ContactPropertySection) rootView.findViewById(R.id.email_section);
        mPhoneSection = (ContactPropertySection) rootView.findViewById(R.id.phone_section);
        mAddressSection = (ContactPropertySection) rootView.findViewById(R.id.address_section);

        // Cleared so no stale text shows until loader 1 delivers the contact's name.
        mNameView.setText("");

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the soft keyboard left open by the edit fields, but only when some view holds
        // focus, because its window token is needed.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
            );
        }

        ((MainActivity) getActivity()).removeActionBarListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        // Id 0 queries the contact's property rows, limited to the four editable types, and id 1
        // queries the contact row for name and medium image; both filter on mContactId, and any
        // other id throws.
        CursorLoader cursorLoader = null;
        switch (id) {
            case 0:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ContactProperties.CONTENT_URI,
                        new String[]{
                                "type",
                                "value",
                        },
                        "riq_personid = ? AND type IN ('name', 'email', 'phone', 'address')",
                        new String[]{
                                mContactId,
                        },
                        null
                );
                break;
            case 1:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        Contacts.CONTENT_URI,
                        new String[]{
                                "name",
                                "img_med"
                        },
                        "riqid = ?",
                        new String[]{mContactId},
                        null
                );
                break;
            default:
                throw new IllegalArgumentException("unknown loader id " + id);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor returns before the baselines are cleared, so the sections keep whatever
        // they last showed.
        if (!cursor.moveToFirst()) {
            return;
        }
        if (loader.getId() == 0) {
            // The baselines are rebuilt from scratch on each load, so a reload replaces the old
            // entries instead of appending to them.
            mNamePropertyList.clear();
            mEmailPropertyList.clear();
            mPhonePropertyList.clear();
            mAddressPropertyList.clear();

            int typeColumnIndex = cursor.getColumnIndex("type");
            int valueColumnIndex = cursor.getColumnIndex("value");
            do {
                // The stored type string is upper-cased with a fixed locale to match the enum
                // constant names, so "email" becomes EMAIL.
                final EditableProperty.Type type = EditableProperty
                        .Type.valueOf(cursor.getString(typeColumnIndex).toUpperCase(Locale.US));
                final String value = cursor.getString(valueColumnIndex);
                // Rows without a value are skipped, so they never enter a baseline or the later
                // delta.
                if (value == null || type == null) {
                    continue;
                }
                // TITLE and COMPANY have no case here; the query already restricts rows to the
                // four types handled.
                switch (type) {
                    case NAME:
                        mNamePropertyList.add(new EditableProperty(type, value));
                        break;
                    case EMAIL:
                        mEmailPropertyList.add(new EditableProperty(type, value));
                        break;
                    case PHONE:
                        mPhonePropertyList.add(new EditableProperty(type, value));
                        break;
                    case ADDRESS:
                        mAddressPropertyList.add(new EditableProperty(type, value));
                        break;
                }
            } while (cursor.moveToNext());

            // Sections are populated only after the whole cursor has been read into the baselines.
            mNameSection.setProperties(mNamePropertyList);
            mEmailSection.setProperties(mEmailPropertyList);
            mPhoneSection.setProperties(mPhonePropertyList);
            mAddressSection.setProperties(mAddressPropertyList);

        } else if (loader.getId() == 1) {
            // Only the first row of the contact query is read.
            int nameColumnIndex = cursor.getColumnIndex("name");
            int imageColumnIndex = cursor.getColumnIndex("img_med");

            // Get the results from the person data
            String name = cursor.getString(nameColumnIndex);
            String imageUrl = cursor.getString(imageColumnIndex);

            // Show a placeholder when the name is empty
            if (TextUtils.isEmpty(name)) {
                mNameView.setText(R.string.missing_name);
            } else {
                mNameView.setText(name);
            }

            // Turns the stored image path into a URL through NetworkUtil and loads it into the
            // icon with rounded corners, passing the default contact drawable along with it.
            PicassoHelper.loadRoundedCorner(
                    getActivity(),
                    NetworkUtil.getWebUrl(imageUrl),
                    R.drawable.ic_contact_picture,
                    mIconView
            );
        }
    }

    /**
     * Validates the section contents, compares them with the loaded baselines and starts the
     * preview/edit task; every early return leaves the screen unchanged apart from a toast.
     */
    private void save() {
        final HashSet<PropertyDTO> propertyAdds = new HashSet<>();
        final HashSet<PropertyDTO> propertyDeletes = new HashSet<>();

        // Get the edited properties
        final List<EditableProperty> newNames = mNameSection.getPropertyList();
        final List<EditableProperty> newEmails = mEmailSection.getPropertyList();
        final List<EditableProperty> newPhones = mPhoneSection.getPropertyList();
        final List<EditableProperty> newAddresses = mAddressSection.getPropertyList();

        // Emails are checked first, and the first value that fails the pattern aborts the whole
        // save, with that value shown in the toast; an empty email row also fails and blocks
        // saving.
        for (EditableProperty item : newEmails) {
            final String email = item.getValue();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(getActivity(),
                        getString(R.string.invalid_email, email),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The contact must keep at least one name; this is checked on the edited list, not the
        // baseline.
        if (newNames.size() < 1) {
            Toast.makeText(getActivity(),
                    R.string.at_least_one_name,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Compute the delta of every editable property section.
        computePropertyListDelta(
                mNamePropertyList, newNames, propertyAdds, propertyDeletes
        );
        computePropertyListDelta(
                mEmailPropertyList, newEmails, propertyAdds, propertyDeletes
        );
        computePropertyListDelta(
                mPhonePropertyList, newPhones, propertyAdds, propertyDeletes
        );
        computePropertyListDelta(
                mAddressPropertyList, newAddresses, propertyAdds, propertyDeletes
        );

        // Build the PersonChangeDTO
        PersonChangeDTO personChange = new PersonChangeDTO();
        // The change targets exactly one person, the contact being edited.
        Set<String> personIds = new HashSet<>(1);
        personIds.add(mContactId);
        personChange.setPersonIds(personIds);
        personChange.setPropertiesToAdd(propertyAdds);
        personChange.setPropertiesToDelete(propertyDeletes);

        // Reordering values within a section produces no adds or deletes and counts as no change,
        // because the delta compares membership, not position; such a form never reaches the
        // network.
        if (propertyAdds.size() == 0 && propertyDeletes.size() == 0) {
            // No properties were changed, skip saving.
            Toast.makeText(
                    getActivity(),
                    R.string.no_changes_to_save,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The task returns 0 when the edit was posted and the contact re-synced, 1 when the server
        // preview differs from what the user entered, and 2 on any failure; onSuccess maps these
        // codes to the toast and the UI state.
        new AuthenticatedProgressDialogTask<Integer>(getActivity(), R.string.editing_contact) {
            // Previewed values captured in run and shown by onSuccess when the result is 1.
            List<EditableProperty> mResultingNames;
            List<EditableProperty> mResultingEmails;
            List<EditableProperty> mResultingPhones;
            List<EditableProperty> mResultingAddresses;

            @Override
            protected Integer run(String segmentKey) throws Exception {
                // User has already confirmed once, post the edit directly
                if (null != mPersonChange) {
                    // Cleared before posting, so if this post fails the next save goes through the
                    // preview again.
                    mPersonChange = null;
                    PersonChangeResultDTO result = NetworkUtil.postContactsEdit(
                            segmentKey,
                            mContactId,
                            personChange,
                            mContext);
                    if (result == null) {
                        // Edit action failed
                        return 2;
                    }
                    ArrayList<String> personIds = new ArrayList<>(1);
                    personIds.add(mContactId);
                    // Pulls this contact back into the local store from a since-id of 0, so local
                    // data reflects the server's version of the edit.
                    SyncAdapter.syncRIQContactsByIdToLocal(segmentKey,
                            0L, // Sinceid
                            personIds,
                            null,
                            mContext
                    );
                    return 0;
                }
                // User hasn't confirmed, get the person back from preview edit
                PersonChangeResultDTO editToConsider = NetworkUtil.postContactsPreviewEdit(
                        segmentKey,
                        mContactId,
                        personChange,
                        mContext);

                if (editToConsider == null) {
                    // Edit action failed
                    return 2;
                }


                if (editToConsider.getRelatedPersons() == null ||
                        editToConsider.getRelatedPersons().size() < 1) {
                    // No person came back from the preview.
                    return 2;
                }

                // We will only need to run this once as we are only asking for edits to
                // one person a time
                PersonDTO personToConfirm = editToConsider.getRelatedPersons().iterator().next();
                // Each property type is taken from the previewed person and converted back to
                // EditableProperty, so it can be compared with the section lists using
                // EditableProperty.equals.
                List<PropertyDTO> confirmedNames =
                        personToConfirm.getProperties(PropertyDTO.PropertyType.NAME.toString());
                List<PropertyDTO> confirmedEmails =
                        personToConfirm.getProperties(PropertyDTO.PropertyType.EMAIL.toString());
                List<PropertyDTO> confirmedPhones =
                        personToConfirm.getProperties(PropertyDTO.PropertyType.PHONE.toString());
                List<PropertyDTO> confirmedAddresses =
                        personToConfirm.getProperties(PropertyDTO.PropertyType.ADDRESS.toString());
                // The comparison below uses List.equals, which depends on order: if the server
                // returns the same emails in a different order, the result is 1 and the user must
                // confirm.
                mResultingNames = listDtoToEditable(confirmedNames);
                mResultingEmails = listDtoToEditable(confirmedEmails);
                mResultingPhones = listDtoToEditable(confirmedPhones);
                mResultingAddresses = listDtoToEditable(confirmedAddresses);

                // Check if what we sent is what comes back.
                if (!mResultingNames.equals(newNames) ||
                        !mResultingEmails.equals(newEmails) ||
                        !mResultingPhones.equals(newPhones) ||
                        !mResultingAddresses.equals(newAddresses)) {
                    // The previewed result differs, the user has to confirm it.
                    return 1;
                } else {
                    // The preview matched the input, so the real edit is posted without asking the
                    // user, through the same post-and-sync path as the branch above.
                    mPersonChange = null;
                    PersonChangeResultDTO result = NetworkUtil.postContactsEdit(
                            segmentKey,
                            mContactId,
                            personChange,
                            mContext);
                    if (result == null) {
                        // Edit action failed
                        return 2;
                    } else {
                        ArrayList<String> personIds = new ArrayList<>(1);
                        personIds.add(mContactId);
                        SyncAdapter.syncRIQContactsByIdToLocal(segmentKey,
                                0L, // Sinceid
                                personIds,
                                null,
                                mContext
                        );
                        return 0;
                    }
                }
            }

            // The UI is only touched while the fragment is still attached and resumed; otherwise
            // the result is dropped without a toast.
            @Override
            protected void onSuccess(Integer success) {
                // Keep track of if we need to dismiss the section and show
                // a different error message
                if (isAdded() && isResumed()) {
                    // The default message covers result 2 and any other unexpected value.
                    int stringId = R.string.edit_contact_failed;
                    switch (success) {
                        case 0:
                            // Edit succeeded with no changes
                            stringId = R.string.edit_contact_success;
                            // Leaves the edit screen after a successful post.
                            getFragmentManager().popBackStack();
                            break;
                        case 1:
                            KeyboardUtil.dismissKeyboard(getActivity(),
                                    getActivity().getWindow().getCurrentFocus());
                            // Edit succeeded with modifications
                            stringId = R.string.edit_contact_requires_confirmation;
                            // Shows the confirmation banner and scrolls to the top so it is
                            // visible.
                            mConfirmContactMessage.setVisibility(View.VISIBLE);
                            mEditScrollView.fullScroll(View.FOCUS_UP);
                            // Lock editing until the user confirms
                            mNameSection.setEnabled(false);
                            mEmailSection.setEnabled(false);
                            mPhoneSection.setEnabled(false);
                            mAddressSection.setEnabled(false);
                            // Populate the edit fields with the edited result
                            mNameSection.setProperties(mResultingNames);
                            mEmailSection.setProperties(mResultingEmails);
                            mPhoneSection.setProperties(mResultingPhones);
                            mAddressSection.setProperties(mResultingAddresses);
                            break;
                        case 2:
                            break;
                    }
                    Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
                }
            }
        }.start();

    }

    /**
     * Maps server properties to EditableProperty in list order by upper-casing each key into an
     * enum name; for example, key "phone" with value "555" becomes (PHONE, "555"). A key that is
     * not an enum constant makes valueOf throw IllegalArgumentException.
     */
    private List<EditableProperty> listDtoToEditable(List<PropertyDTO> list) {
        ArrayList<EditableProperty> result = new ArrayList<>(list.size());
        for (PropertyDTO item : list) {
            result.add(new EditableProperty(
                    EditableProperty.Type.valueOf(item.getKey().toUpperCase(Locale.US)),
                    item.getValue()
            ));
        }
        return result;
    }

    /**
     * Adds to propertyDeletes each baseline entry missing from the new list, and to propertyAdds
     * each new entry missing from the baseline, lower-casing the enum type back into the stored
     * key form. For example, baseline phones [A, B] and edited [B, C] give delete ("phone", A) and
     * add ("phone", C), while B appears in neither. An edited value is therefore sent as a delete
     * of the old value plus an add of the new one. The two sets are shared across all four calls,
     * so they collect every section's changes.
     */
    private void computePropertyListDelta(
            List<EditableProperty> oldProperties,
            List<EditableProperty> newProperties,
            HashSet<PropertyDTO> propertyAdds,
            HashSet<PropertyDTO> propertyDeletes) {
        for (EditableProperty oldProperty : oldProperties) {
            if (!newProperties.contains(oldProperty)) {
                propertyDeletes.add(new PropertyDTO(
                        String.valueOf(oldProperty.getType()).toLowerCase(Locale.US),
                        oldProperty.getValue()
                ));
            }
        }

        for (EditableProperty newProperty : newProperties) {
            if (!oldProperties.contains(newProperty)) {
                propertyAdds.add(new PropertyDTO(
                        String.valueOf(newProperty.getType()).toLowerCase(Locale.US),
                        newProperty.getValue()
                ));
            }
        }
    }

    /**
     * Nothing to release, because the fragment copies cursor values out in onLoadFinished and
     * keeps no cursor reference.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Back is handled exactly like up.
     */
    @Override
    public boolean onBackPressed() {
        return onUpPressed();
    }

    @Override
    public boolean onUpPressed() {
        // Only warns that the edits are discarded; nothing is saved and false is returned.
        Toast.makeText(getActivity(), R.string.changes_not_saved, Toast.LENGTH_SHORT).show();
        return false;
    }
}
