/*
 * Collects a name, an optional email and an optional phone, checks them, and creates the contact
 * on the server in a background task with a progress dialog. newInstance stores the name, address
 * book id and list id as arguments, and onCreateView and save read them back. After the contact is
 * created it is added to the list when a list id was given; otherwise the hosting MainActivity
 * receives it as the fragment result. On success the fragment pops itself off the back stack
 * either way.
 */
package com.calvovik.android.crm.editcontact;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Collections;
import java.util.List;

/**
 * Form for a new contact, opened from the add-relationship search with the query as the name.
 * The contact is created in the given address book. With a list id it is also added to that list
 * as a member; without one (person picker) it is handed back as the fragment result.
 */
public class AddContactFragment extends Fragment {

    /**
     * Any argument may be null, and a null list id selects the fragment-result path in save.
     */
    public static AddContactFragment newInstance(String name, String addressBookId, String listId) {
        AddContactFragment fragment = new AddContactFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("address_book_id", addressBookId);
        args.putString("list_id", listId);
        fragment.setArguments(args);
        return fragment;
    }

    private EditText mNameView;
    private EditText mEmailView;
    private EditText mPhoneView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("AddContactFragment");
        getActivity().setTitle(R.string.add_contact_title);

        View v = inflater.inflate(R.layout.fragment_add_contact, container, false);
        mNameView = (EditText) v.findViewById(R.id.add_contact_name);
        mEmailView = (EditText) v.findViewById(R.id.add_contact_email);
        mPhoneView = (EditText) v.findViewById(R.id.add_contact_phone);
        // Only the name is prefilled from the arguments; email and phone start empty.
        mNameView.setText(getArguments().getString("name"));
        v.findViewById(R.id.add_contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        return v;
    }

    private void save() {
        String name = mNameView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        String phone = mPhoneView.getText().toString().trim();
        // The name is required, and because it is trimmed first, a name of only spaces counts as
        // empty.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.at_least_one_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Email is optional, but any non-empty value must match Patterns.EMAIL_ADDRESS. The phone
        // number is not checked at all.
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), getString(R.string.invalid_email, email),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Only non-empty fields become properties, so blank email or phone values are never sent.
        final PersonDTO person = new PersonDTO();
        person.setAddressBookId(getArguments().getString("address_book_id"));
        person.addProperty("name", name);
        if (!TextUtils.isEmpty(email)) {
            person.addProperty("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            person.addProperty("phone", phone);
        }
        // The list id and activity are captured in final locals before the task starts, because
        // the anonymous task uses them later.
        final String listId = getArguments().getString("list_id");
        final FragmentActivity activity = getActivity();

        new AuthenticatedProgressDialogTask<PersonDTO>(activity, R.string.adding_contact_progress) {
            @Override
            protected PersonDTO run(String authToken) throws Exception {
                // A one-element list is posted, and the first returned person is taken as the
                // created contact with its server id. A null or empty response makes the result
                // null, which onSuccess reports as a failure.
                List<PersonDTO> created = NetworkUtil.postContacts(authToken,
                        Collections.singletonList(person), true, mContext);
                if (created == null || created.isEmpty()) {
                    return null;
                }
                PersonDTO newPerson = created.get(0);
                // If adding the list member returns null, the whole result is null and shown as a
                // failure, even though the contact was already created by then.
                if (listId != null && EntityListsNetworkUtil.createListMember(authToken, listId,
                        newPerson.getId(), null, null, null, activity) == null) {
                    return null;
                }
                return newPerson;
            }

            @Override
            protected void onSuccess(PersonDTO result) throws Exception {
                super.onSuccess(result);
                // If the fragment is no longer attached when the request ends, no toast is shown
                // and the back stack is not touched.
                if (!isAdded()) {
                    return;
                }
                if (result == null) {
                    Toast.makeText(activity, R.string.add_contact_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the person-picker path, which has no list id, passes the new person back
                // through MainActivity.
                if (listId == null) {
                    ((MainActivity) activity).setFragmentResult(result);
                }
                getFragmentManager().popBackStack();
            }
        }.start();
    }
}
