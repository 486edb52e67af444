/*
 * Adds a person or an account as a member of one entity list. When created, it loads the list's
 * organization id and member type from the EntityLists content provider. That type decides whether
 * typed text searches people or companies, and whether the type spinner is shown. Each text change
 * starts a background search that fills one shared result list, ending with a synthetic row whose
 * id is "-1" to create a new record. Choosing a person checks for an existing membership, asks
 * before adding a duplicate, creates the member, reports it to the target fragment and pops back.
 * Choosing or creating an account switches to a selected-account view, which opens a person-picker
 * instance of this fragment; the picker hands its person back through the activity's fragment
 * result, read in onResume.
 */
package com.calvovik.android.crm.entitylist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.editcontact.AddContactFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.data.providers.EntityLists;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.dto.client.CompanyContactDTO;
import com.calvovik.dto.client.CompanyDTO;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.PropertyDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own loader callback, so a single loader id both fetches the list row and is
 * restarted from doSearch when the list details are still missing.
 */
public class AddRelationshipFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

  /**
   * One loader id is used for init, restart and destroy, because only the list row is ever loaded.
   */
  private static final int CUSTOMERS_LOADER_ID = 0;

  private SearchView mSearchPerson;
  private ListView mResultsList;
  private Spinner mTypeSpinner;
  /**
   * This is the target fragment cast in onCreateView. It can be null, so handleCreatePersonResult
   * checks it before calling.
   */
  private AddContactListener mCallback;
  /**
   * Change notification is turned off in onCreate, so every filler calls notifyDataSetChanged
   * itself after clearing and adding.
   */
  private PersonAdapter mPersonAdapter;
  /**
   * Created once in accountSelected with the "-1" add-contact row first. Persons returned from the
   * picker are appended in onResume.
   */
  private PersonAdapter mSelectedContactsAdapter;
  private AccountAdapter mAccountAdapter;
  /**
   * Holds the latest search task so doSearch can cancel it before starting the next one.
   */
  private AsyncTask<Void, Void, Void> mSearchTask;
  /**
   * Written on the background thread of the search task and read in its onPostExecute. Null means
   * a blank query or no answer.
   */
  private List<CompanyDTO> mAccountResults;
  private List<PersonDTO> mPersonResults;
  /**
   * Set to the new company contact id when an account is created, then to the company id in
   * accountSelected. updateQueryHint reads only whether it is empty.
   */
  private String mAccountId;
  /**
   * Filled by onLoadFinished. While it is null, doSearch restarts the loader instead of searching.
   */
  private String mOrgId;
  /**
   * Last text given to doSearch, replayed when the spinner selection changes.
   */
  private String mQuery;
  private TextView mSelectedAccountName;
  private ImageView mSelectedAccountIcon;
  private ListView mSelectedContacts;
  private LinearLayout mSelectedAccountLayout;
  private ProgressBar mProgressBar;
  private TextView mAccountTitle;
  private TextView mContactsTitle;
  private View mAccountDivider;
  private View mContactsDivider;
  /**
   * Holds "CONTACT" or "ACCOUNT" once known. It is null until the loader finishes or picker mode
   * sets it, and doSearch waits on that null.
   */
  private String mMemberType;
  /**
   * Non-null once an account has been chosen or created. onResume re-applies the selection from
   * it, and the spinner listener then skips searching.
   */
  private CompanyDTO mCompany;
  /**
   * True for the nested instance opened from the selected-account view to pick a person for that
   * account.
   */
  private boolean mIsPersonPicker;
  private String mListId;
  /**
   * The member that picked persons are attached to. Creating an account member replaces it with
   * the new member's id.
   */
  private String mListMemberId;
  private String mAddressBookId;
  private String mItemName;

  /**
   * Packs the arguments into a Bundle read back in onCreate. The address book id is stored only
   * when non-null, so onCreate then falls back to its null default.
   */
  public static AddRelationshipFragment newInstance(String listId, String listMemberId, boolean isPersonPicker, String addressBookId, String itemName) {
    AddRelationshipFragment fragment = new AddRelationshipFragment();
    Bundle args = new Bundle();
    args.putString("list_id", listId);
    args.putString("list_member_id", listMemberId);
    args.putBoolean("person_picker", isPersonPicker);
    args.putString("item_name", itemName);
    if (addressBookId != null) {
      args.putString("address_book_id", addressBookId);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds the normal mode: not a person picker, and with no address book id, which onLoadFinished
   * later takes from preferences.
   */
  public static AddRelationshipFragment newInstance(String mListId, String mListMemberId, String itemName) {
    return newInstance(mListId, mListMemberId, false, null, itemName);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      mListId = args.getString("list_id");
      mListMemberId = args.getString("list_member_id");
      mIsPersonPicker = args.getBoolean("person_picker", false);
      mAddressBookId = args.getString("address_book_id", null);
      mItemName = args.getString("item_name", null);
    }
    mPersonAdapter = new PersonAdapter(getActivity());
    mAccountAdapter = new AccountAdapter(getActivity());
    mPersonAdapter.setNotifyOnChange(false);
  }

  @Override
  public void onResume() {
    // Gather data from FragmentResult
    super.onResume();
    if (mCompany != null) {
      accountSelected(mCompany);
    }
    if (!mIsPersonPicker) {
      // The cast assumes the host activity is MainActivity and that any fragment result present
      // here is a PersonDTO.
      PersonDTO personDTO = (PersonDTO) ((MainActivity)getActivity()).getFragmentResult();
      if (personDTO != null) {
        if (mSelectedContactsAdapter != null) {
          mSelectedContactsAdapter.add(personDTO);
        }
        // The row is added before the network task starts so it shows at once. The task runs even
        // when the selected-contacts adapter does not exist yet.
        new EntityListMemberContactsChangeTask(getActivity(), personDTO, mListId, mListMemberId, 0,  getActivity().getString(R.string.adding_contact_to_account_member)).start();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // A target that is not an AddContactListener throws ClassCastException here; a missing target
    // leaves mCallback null.
    mCallback = (AddContactListener) getTargetFragment();
    TrackingClient.logPageView("AddRelationshipFragment");

    getActivity().setTitle(getString(R.string.add_item_name, mItemName));

    View v = inflater.inflate(R.layout.fragment_add_relationship, container, false);

    mSearchPerson = (SearchView) v.findViewById(R.id.search_person);
    mResultsList = (ListView) v.findViewById(R.id.person_list);
    mTypeSpinner = (Spinner) v.findViewById(R.id.type_spinner);
    mSelectedAccountName = (TextView) v.findViewById(R.id.selected_account_name);
    mSelectedAccountIcon = (ImageView) v.findViewById(R.id.selected_account_icon);
    mSelectedAccountLayout = (LinearLayout) v.findViewById(R.id.selected_account);
    mAccountTitle = (TextView) v.findViewById(R.id.account_title);
    mAccountDivider = v.findViewById(R.id.account_divider);
    mContactsTitle = (TextView) v.findViewById(R.id.contact_title);
    mContactsDivider = v.findViewById(R.id.contact_divider);
    mSelectedContacts = (ListView) v.findViewById(R.id.selected_contacts);
    mProgressBar = (ProgressBar) v.findViewById(R.id.add_relationship_progress);

    // The spinner stays disabled unless onLoadFinished finds a list with no member type.
    mTypeSpinner.setEnabled(false);

    // Iconified by default but opened at once, so the field is ready for typing on arrival.
    mSearchPerson.setIconifiedByDefault(true);
    mSearchPerson.setIconified(false);
    mSearchPerson.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String newText) {
        // Every keystroke runs a search; submit does nothing more because results already follow
        // the text.
        doSearch(newText);
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        return true;
      }
    });

    mSearchPerson.setOnCloseListener(new SearchView.OnCloseListener() {

      @Override
      public boolean onClose() {
        // Returning true consumes the close request, so the search field stays open.
        return true;
      }
    });

    // Don't show the keyboard if we're there because they already chose an account and they're looking for a contact
    if (mCompany != null) {
      mSearchPerson.clearFocus();
    }

    mResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disable this module so they can't make multiple selections
        mResultsList.setEnabled(false);
        // A person row is handled as a person. Every other row is treated as
        // a CompanyDTO.
        if (mResultsList.getItemAtPosition(position) instanceof PersonDTO) {
          TrackingClient.logClick("list_item_person", "AddRelationshipFragment");
          final PersonDTO p = (PersonDTO) mResultsList.getItemAtPosition(position);
          // A row without an id does nothing.
          if (TextUtils.isEmpty(p.getId())) {
            return;
          }
          final String personId = p.getId();
          // The "-1" row opens the contact editor with the typed text. In picker mode it passes no
          // list id.
          if ("-1".equals(personId)) {
             // Add people
            ((MainActivity)getActivity()).showContentFragment(AddContactFragment.newInstance(mSearchPerson.getQuery().toString(),
                mAddressBookId, mIsPersonPicker ? null : mListId));
          } else {
            // In picker mode the person goes back to the calling instance as the fragment result.
            // A change task is started with it, and the picker pops off the back stack.
            if (mIsPersonPicker) {
              ((MainActivity)getActivity()).setFragmentResult(p);
              new EntityListMemberContactsChangeTask(getActivity(), p, mListId, mListMemberId, 0,
                  getString(R.string.adding_contact_progress)).start();
              getFragmentManager().popBackStack();
            } else {
              final Activity activity = getActivity();
              // In normal mode the person's existing list memberships are checked on a background
              // thread before a member is created.
              new AuthenticatedProgressDialogTask<Boolean>(activity, getString(R.string.adding_name, mItemName)) {

                EntityListMemberDTO contactMember;

                @Override
                protected Boolean run(String authToken) throws Exception {
                  // A null answer also yields false, so it leads to the same confirmation dialog
                  // as a duplicate.
                  List<EntityListInfoDTO> memberInfos = NetworkUtil.getListInfoByPersonId(RIQAccount.getAuthToken(activity), personId, getActivity());
                  if (memberInfos == null) {
                    return false;
                  }
                  for (EntityListInfoDTO memberInfo : memberInfos) {
                    // Any membership in this same list counts as a duplicate and stops before
                    // creating anything.
                    if (memberInfo.getListId().equals(mListId)) {
                      // Duplicate.  This is not allowed unless the user confirms
                      // it
                      return false;
                    }
                  }
                  // Filled only on the no-duplicate path and read by onSuccess when the result is
                  // true.
                  contactMember = EntityListsNetworkUtil.createListMember(RIQAccount.getAuthToken(getActivity()),
                      mListId, personId, null, null, null, getActivity());
                  return true;
                }

                @Override
                protected void onSuccess(Boolean result) throws Exception {
                  // Make sure the fragment is still there
                  if (!isAdded() || !isResumed()) {
                    return;
                  }

                  // False opens a confirmation. Create goes to createPersonRelationship, which
                  // makes the member without checking membership again.
                  if (!result) {
                    new AlertDialog.Builder(getActivity())
                    .setTitle(activity.getString(R.string.duplicate_item_name, mItemName))
                    .setMessage(
                        activity.getString(R.string.duplicate_item_name_are_you_sure, mItemName))
                    .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Finish adding the relationship
                        createPersonRelationship(personId);
                      }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Both cancel and dismiss re-enable the list that was disabled on click.
                        mResultsList.setEnabled(true);
                      }

                    }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {

                      @Override
                      public void onDismiss(DialogInterface dialog) {
                        mResultsList.setEnabled(true);
                      }

                    });
                  } else {
                    // A null member here makes handleCreatePersonResult show the failure toast and
                    // still pop back.
                    handleCreatePersonResult(contactMember);
                  }
                }

              }.start();
            }
          }
        } else {
          TrackingClient.logClick("list_item_company", "AddRelationshipFragment");
          final CompanyDTO c = (CompanyDTO) mResultsList.getItemAtPosition(position);
          if (TextUtils.isEmpty(c.getId())) {
            return;
          }
          // Add Account icon was clicked
          if ("-1".equals(c.getId())) {
            // A query that is empty after trimming, for example "   ", cannot name an account. It
            // shows a toast and re-enables the list.
            if (TextUtils.isEmpty(mSearchPerson.getQuery().toString().trim())) {
              Toast.makeText(getActivity(), R.string.account_name_only_contains_spaces, Toast.LENGTH_SHORT).show();
              mResultsList.setEnabled(true);
              return;
            }
            // Post a new company contact with the name in the text box
            new AuthenticatedProgressDialogTask<Boolean>(getActivity(), R.string.creating_account) {

              private CompanyContactDTO newCompany;

              @Override
              protected Boolean run(String authToken) throws Exception {
                // Create this account for organization lookup
                List<CompanyContactDTO> srcCompanies = new ArrayList<CompanyContactDTO>(1);
                // One company contact is posted with the typed text, untrimmed, as its name.
                newCompany = new CompanyContactDTO();
                newCompany.setName(mSearchPerson.getQuery().toString());
                srcCompanies.add(newCompany);
                List<CompanyContactDTO> newContacts = NetworkUtil.postCompanyContacts(authToken, srcCompanies, mAddressBookId, getActivity());
                // Exactly one returned contact is required; any other count or null returns false.
                if (newContacts != null && newContacts.size() == 1) {
                  // Add them to the list and to this entity
                  mCompany = newContacts.get(0).getCompany();
                  mAccountId = newContacts.get(0).getId();
                  String accountId = mCompany.getId();
                  String accountName = mCompany.getName();
                  // An account member takes no person id: it takes the company id, the company
                  // contact id and the company name.
                  EntityListMemberDTO contactMember = EntityListsNetworkUtil.createListMember(
                      RIQAccount.getAuthToken(getActivity()),
                      mListId,
                      null,
                      accountId,
                      mAccountId,
                      accountName,
                      getActivity());
                  if (contactMember != null) {
                    mListMemberId = contactMember.getId();
                  }
                  // The result reports whether mListMemberId holds an id after the call.
                  return mListMemberId != null;
                }
                return false;
              }

              @Override
              protected void onSuccess(Boolean result) throws Exception {
                int message;
                if (result) {
                  message = R.string.account_created_and_added;
                  // On success the screen switches to the selected-account view for the new
                  // company.
                  accountSelected(mCompany);
                } else {
                  mResultsList.setEnabled(true);
                  message = R.string.account_create_failed;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
              }

            }.start();

          } else {
            // Account ids link this organization to existing address-book accounts. Without one,
            // there is nothing to check for duplicates.
            List<String> accountIds = c.getAccountIds();
            // Check to see if they have a foreign ID.  If not, then proceed directly
            // to create the relationship
            if (accountIds == null || accountIds.isEmpty()) {
              createAccountRelationship(c);
            } else {
              // Only the first linked account is checked for an existing member.
              final String accountId = accountIds.get(0);
              final Activity activity = getActivity();
              new AuthenticatedProgressDialogTask<Boolean>(activity, R.string.adding_account) {
                @Override
                protected Boolean run(String authToken) throws Exception {
                  // True means no member of this list uses that account yet.
                  return EntityListsNetworkUtil.getMemberbyAccountid(RIQAccount.getAuthToken(activity), mListId, accountId, activity).isEmpty();
                }

                @Override
                protected void onSuccess(Boolean result) throws Exception {
                  // Make sure the fragment is still there
                  if (!isAdded() || !isResumed()) {
                    return;
                  }

                  // An existing member for the account asks for confirmation before a second one
                  // is created.
                  if (!result) {
                    new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.duplicate_item_name, mItemName))
                    .setMessage(
                        activity.getString(R.string.duplicate_item_name_are_you_sure, mItemName))
                        .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            createAccountRelationship(c);
                          }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            mResultsList.setEnabled(true);
                          }

                        }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {

                          @Override
                          public void onDismiss(DialogInterface dialog) {
                            mResultsList.setEnabled(true);
                          }

                        });
                  } else {
                      // No existing member, so the account member is created at once.
                      createAccountRelationship(c);
                  }
                    }
                  }.start();
            }
          }
        }

      }

    });

    // The spinner entries come from R.array.member_types. onLoadFinished treats position 0 as
    // account and position 1 as contact.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        getActivity(), R.array.member_types, android.R.layout.simple_spinner_item);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    mTypeSpinner.setAdapter(adapter);
    mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String entityType = (String)parent.getItemAtPosition(position);
        // Only an entry whose text is exactly "Contact" selects contacts; any other entry selects
        // accounts.
        if (entityType.equals("Contact")) {
          TrackingClient.logClick("spinner_item_person", "AddRelationshipFragment");
          mMemberType = "CONTACT";
        } else {
          TrackingClient.logClick("spinner_item_company", "AddRelationshipFragment");
          mMemberType = "ACCOUNT";
        }
        updateQueryHint();
        // Re-run the current search for the chosen type unless an account is already selected
        if (mCompany != null) {
          return;
        }
        doSearch(mQuery);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // Picker mode skips the initial load. Its first search finds mOrgId null, so doSearch restarts
    // the loader, and onLoadFinished keeps the CONTACT type.
    if (mIsPersonPicker) {
      mMemberType = "CONTACT";
      updateQueryHint();
      // Hide this since they're selecting a person
      mTypeSpinner.setVisibility(View.GONE);
    } else {
      getLoaderManager().initLoader(CUSTOMERS_LOADER_ID, null, this);
    }

    return v;
  }

  /**
   * Ensures the company has an address-book account, creates the list member for it, and switches
   * to the selected-account view on success.
   */
  private void createAccountRelationship(final CompanyDTO c) {
    new AuthenticatedProgressDialogTask<Boolean>(getActivity(), R.string.adding_account) {
      @Override
      protected Boolean run(String authToken) throws Exception {
        // Create the mapping
        String organizationId = c.getId();
        String accountId;
        String name;
        // Check to see if they already have an account mapped.
        if (c.getAccountIds() != null && c.getAccountIds().size() >= 1) {
          accountId = c.getAccountIds().get(0);
          name = c.getName();
        } else {
          // Add this account to the address book
          List<CompanyContactDTO> companyContacts = new ArrayList<CompanyContactDTO>(1);
          CompanyContactDTO companyContact = new CompanyContactDTO();
          companyContact.setName(c.getName());
          companyContact.setCompanyId(organizationId);
          companyContacts.add(companyContact);
          List<CompanyContactDTO> newContacts = NetworkUtil.postCompanyContacts(authToken, companyContacts, mAddressBookId, getActivity());
          // Exactly one returned contact counts as success; anything else ends with false and the
          // failure toast.
          if (newContacts != null && newContacts.size() == 1) {
            accountId = newContacts.get(0).getId();
            name = c.getName();
          } else {
            return false;
          }
        }

        EntityListMemberDTO contactMember = EntityListsNetworkUtil.createListMember(RIQAccount.getAuthToken(getActivity()),
            mListId,
            null,
            organizationId,
            accountId,
            name,
            getActivity());
        if (contactMember == null) {
          return false;
        }
        // The new member id replaces the incoming one, so persons picked afterwards attach to this
        // account member.
        mListMemberId = contactMember.getId();
        return mListMemberId != null;
      }

      @Override
      protected void onSuccess(Boolean result) throws Exception {
        int message;
        if (result) {
          message = R.string.account_added;
          accountSelected(c);
        } else {
          mResultsList.setEnabled(true);
          message = R.string.account_add_failed;
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
      }

    }.start();
  }

  /**
   * Reports one person-member creation, then always pops this fragment, whether it succeeded or
   * failed.
   */
  private void handleCreatePersonResult(EntityListMemberDTO newContact) {
    if (newContact != null) {
      Toast.makeText(getActivity(), getString(R.string.item_name_added, mItemName), Toast.LENGTH_LONG).show();
      // The current time is stamped as the last event on the returned member before it is handed
      // to the callback.
      newContact.setLastEventDate(System.currentTimeMillis());
      if (mCallback != null) {
        mCallback.onPersonRelationshipAdded(newContact);
      }
    } else {
      Toast.makeText(getActivity(), getString(R.string.adding_item_name_failed, mItemName), Toast.LENGTH_LONG).show();
    }
    getFragmentManager().popBackStack();
  }

  /**
   * Creates the person member without the duplicate check. It is reached only after the user
   * confirms the duplicate dialog.
   */
  private void createPersonRelationship(final String personId) {
    new AuthenticatedProgressDialogTask<EntityListMemberDTO>(getActivity(), getString(R.string.adding_name, mItemName)) {
      @Override
      protected EntityListMemberDTO run(String authToken) throws Exception {
        return EntityListsNetworkUtil.createListMember(RIQAccount.getAuthToken(getActivity()),
            mListId, personId, null, null, null,
            getActivity());
      }

      @Override
      protected void onSuccess(EntityListMemberDTO result) throws Exception {
        // Make sure the fragment is still there
        if (!isAdded() || !isResumed()) {
          return;
        }

        handleCreatePersonResult(result);
      }

    }.start();
  }

  /**
   * Cached on each row view with setTag, so reused rows skip the findViewById lookups.
   */
  private class ViewHolder {
    private TextView text1;
    private ImageView icon;
  }

  /**
   * Switches the screen from searching to showing one chosen account with its list of contacts. It
   * runs both after an account member is created and again from onResume while mCompany is set.
   */
  private void accountSelected(CompanyDTO company) {
      mCompany = company;
      // A non-empty mAccountId from here on
      // changes the query hint.
      mAccountId = company.getId();
      // Disable account editing
      mTypeSpinner.setEnabled(false);
      // Make the account name and icon visible
      mSelectedAccountName.setText(company.getName());
      mSelectedAccountName.setVisibility(View.VISIBLE);
      // The company logo is loaded by web URL, with the group icon as the default image.
      PicassoHelper.loadRoundedCorner(getActivity(), NetworkUtil.getWebUrl(
          company.getLogoUrl()), R.drawable.ic_social_group, mSelectedAccountIcon);
      mSelectedAccountIcon.setVisibility(View.VISIBLE);
      // Remove the Account autocomplete adapter and replace it with a Person one
      mAccountAdapter.clear();
      mAccountAdapter.notifyDataSetChanged();
      // Remove any previous searches
      mPersonAdapter.clear();
      mPersonAdapter.notifyDataSetChanged();
      // The results list gets the person adapter so any later results are person rows.
      mResultsList.setAdapter(mPersonAdapter);
      mSearchPerson.setQuery("", false);
      updateQueryHint();
      // Set up the selected contacts list at the bottom and enable the Add Contact buttons
      if (mSelectedContactsAdapter == null) {
        mSelectedContactsAdapter = new PersonAdapter(getActivity());
        PersonDTO addContactRow = new PersonDTO();
        addContactRow.setId("-1");
        addContactRow.addProperty(PropertyDTO.PropertyType.NAME.toString(), getString(R.string.add_contact_to_account));
        mSelectedContactsAdapter.add(addContactRow);
      }
      mSelectedContacts.setAdapter(mSelectedContactsAdapter);
      // Only the "-1" row responds. It opens a picker instance bound to the current mListMemberId
      // and the same address book.
      mSelectedContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          PersonDTO person = (PersonDTO) parent.getItemAtPosition(position);
          if ("-1".equals(person.getId())) {
            TrackingClient.logClick("list_item_add_person", "AddRelationshipFragment");
            AddRelationshipFragment fragment = AddRelationshipFragment.newInstance(
                mListId, mListMemberId, true, mAddressBookId, mItemName);
            ((MainActivity)getActivity()).showContentFragment(fragment);
          }
        }
      });
      // Show things that are the same whether or not they've already selected an account
      mSelectedContacts.setVisibility(View.VISIBLE);
      mContactsTitle.setVisibility(View.VISIBLE);
      mContactsDivider.setVisibility(View.VISIBLE);
      mSelectedAccountLayout.setVisibility(View.VISIBLE);
      mAccountTitle.setVisibility(View.VISIBLE);
      mAccountDivider.setVisibility(View.VISIBLE);
      // The list was disabled when a row was clicked; it is enabled again here.
      mResultsList.setEnabled(true);
      // Hide the things visible only when you're deciding who to add
      mSearchPerson.setVisibility(View.INVISIBLE);
      mTypeSpinner.setVisibility(View.INVISIBLE);
      mResultsList.setVisibility(View.INVISIBLE);
  }

  /**
   * Call when we're leaving the fragment
   */
  @Override
  public void onDestroyView() {
    // Hides the keyboard that the open search field may have shown, using the view before it is
    // torn down.
    KeyboardUtil.dismissKeyboard(getActivity(), getView());
    // Clean up
    getLoaderManager().destroyLoader(CUSTOMERS_LOADER_ID);
    super.onDestroyView();
  }

  /**
   * Implemented by the target fragment, which receives each person member this screen creates.
   */
  public static interface AddContactListener {
    public void onPersonRelationshipAdded(EntityListMemberDTO contact);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity(), EntityLists.CONTENT_URI, new String[]{
        "organization_id",
        "item_type"},
        "riq_id = ?",
        new String[]{mListId}, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // An empty cursor changes nothing and keeps the loader, so the next search restarts it.
    if (data.moveToFirst()) {
      // Get description
      int orgIdIndex = data.getColumnIndex("organization_id");
      int listTypeIndex = data.getColumnIndex("item_type");
      // If either column is missing, the method returns without setting the organization id, so
      // searches keep waiting.
      if (orgIdIndex == -1 || listTypeIndex == -1) {
        return;
      }
      mOrgId = data.getString(orgIdIndex);
      // The address book always comes from preferences here, replacing any value passed in the
      // arguments.
      mAddressBookId = RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationAddressBookId();
      // Picker mode keeps its forced CONTACT type whatever type the list has.
      if (!mIsPersonPicker) {
        mMemberType = StringUtil.nullToEmpty(data.getString(listTypeIndex));
      }
      // For a list of type "CONTACT", the spinner moves to position 1 and is hidden. For "ACCOUNT"
      // it moves to 0 and is hidden. Any other value, such as an empty string, enables the spinner
      // with accounts selected.
      switch (mMemberType) {
      case "CONTACT":
        mTypeSpinner.setSelection(1);
        updateQueryHint();
        // Hide this since we don't allow changes of the entity type
        mTypeSpinner.setVisibility(View.GONE);
        break;
      case "ACCOUNT":
        mTypeSpinner.setSelection(0);
        updateQueryHint();
        // Hide this since we don't allow changes of the entity type
        mTypeSpinner.setVisibility(View.GONE);
        break;
      default:
        // The list has no member type, so we'll allow
        // people to add anything
        mTypeSpinner.setEnabled(true);
        mTypeSpinner.setSelection(0);
        mMemberType = "ACCOUNT";
        break;
      }
      // Delete the loader so it doesn't get called automatically when the view is recreated
      getLoaderManager().destroyLoader(CUSTOMERS_LOADER_ID);
    }
  }

  /**
   * Picks one of three hints. A CONTACT type gives "find contact". Otherwise an empty mAccountId
   * gives "find account", and a set one gives "find contact for account".
   */
  private void updateQueryHint() {
    if ("CONTACT".equals(mMemberType)) {
      mSearchPerson.setQueryHint(getResources().getString(R.string.find_contact));
    } else if (TextUtils.isEmpty(mAccountId)) {
      mSearchPerson.setQueryHint(getResources().getString(R.string.find_account));
    } else {
      mSearchPerson.setQueryHint(getResources().getString(R.string.find_contact_for_account));
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Do nothing
  }

  /**
   * Starts a background search for the given text, once the list's organization id, address book
   * and member type are all known.
   */
  private void doSearch(final String newText) {
    // The text is stored even when the search is deferred, so a later spinner change can replay
    // it.
    mQuery = newText;
    if (mOrgId == null || mAddressBookId == null || mMemberType == null) {
      // Restart the loader and keep trying
      getLoaderManager().restartLoader(CUSTOMERS_LOADER_ID, null, this);
      return;
    }

    // The type is read once so the background search and the UI update agree, even if the spinner
    // changes meanwhile.
    final boolean contactsOnly = "CONTACT".equals(mMemberType);

    final String myQuery = newText; // Getting the widget inside of the async
    // task is a bad idea
    // Cancel any outstanding searches so they don't clobber the new one
    if (mSearchTask != null) {
      // cancel(true) interrupts the task's sleep. The empty catch then falls through to the
      // isCancelled check, which ends that task.
      mSearchTask.cancel(true);
      mSearchTask = null;
    }
    mSearchTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        // Wait an extra 25 ms to see if the user stopped typing.
        // This will prevent other tasks from starting at the same time and allows the one who was cancelled or didn't finish
        // a chance to do so
        try {
          Thread.sleep(25);
        } catch (InterruptedException e) {
        }
        if (isCancelled()) {
          return null;
        }
        if (mAddressBookId == null) {
          return null;
        }
        // A blank query clears both result lists without a network call. Example: "  " searches
        // nothing, yet onPostExecute still adds the "-1" row, because the raw text is not empty.
        if (newText == null || newText.trim().equals("")) {
          mPersonResults = null;
          mAccountResults = null;
          return null;
        }
        if (contactsOnly) {
          // At most 10 matches are requested, from people or companies depending on the type.
          mPersonResults = NetworkUtil.searchPerson(RIQAccount.getAuthToken(getActivity()),
              newText,
              mAddressBookId,
              10,
              getActivity());
        } else {
          // Get just the accounts based on the search
          mAccountResults = NetworkUtil.searchCompany(RIQAccount.getAuthToken(getActivity()),
              newText,
              mAddressBookId,
              10,
              getActivity());
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Only make UI changes if we're still there
        if (!isAdded()) {
          return;
        }
        // Hide the progress bar and show the results
        mProgressBar.setVisibility(View.GONE);
        mResultsList.setVisibility(View.VISIBLE);
        // Don't show the latest results if they're not actually done searching
        if (!mSearchPerson.getQuery().toString().equals(myQuery)) {
          return;
        }
        if (contactsOnly) {

          mPersonAdapter.clear();
          if (mPersonResults != null) {
            mPersonAdapter.addAll(mPersonResults);
          }

          // The create-new row always comes last, after any matches, and carries the typed text in
          // its label.
          if (!TextUtils.isEmpty(newText)) {
            PersonDTO addPersonId = new PersonDTO();
            addPersonId.setId("-1");
            addPersonId.addProperty(PropertyDTO.PropertyType.NAME.toString(), getString(R.string.add_contact_name, newText));
            mPersonAdapter.add(addPersonId);
          }

          mResultsList.setAdapter(mPersonAdapter);
          mPersonAdapter.notifyDataSetChanged();
        } else {
          mAccountAdapter.clear();
          if (mAccountResults != null) {
            mAccountAdapter.addAll(mAccountResults);
          }

          if (!TextUtils.isEmpty(newText)) {
            CompanyDTO addCompanyCompany = new CompanyDTO();
            addCompanyCompany.setId("-1");
            addCompanyCompany.setName(getString(R.string.add_account_name, newText));
            mAccountAdapter.add(addCompanyCompany);
          }

          mResultsList.setAdapter(mAccountAdapter);
          mAccountAdapter.notifyDataSetChanged();
        }
      }

    };

    // Show the progress bar and hide the list
    mProgressBar.setVisibility(View.VISIBLE);
    mResultsList.setVisibility(View.GONE);

    // The thread-pool executor lets a new search run while an older one is still finishing,
    // instead of queuing behind it.
    mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Shows company rows with name and logo. The "-1" row gets the add icon instead of a logo.
   */
  private class AccountAdapter extends ArrayAdapter<CompanyDTO> {

    public AccountAdapter(Context context) {
      super(context, R.layout.grouped_stream_member_header);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      final CompanyDTO c = getItem(position);
      ViewHolder holder;
      if (v == null) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        v = inflater.inflate(R.layout.grouped_stream_member_header, parent, false);
        holder = new ViewHolder();
        holder.icon = (ImageView) v.findViewById(R.id.member_icon);
        holder.text1 = (TextView) v.findViewById(R.id.person_list_name);
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }
      holder.text1.setText(c.getName());
      if ("-1".equals(c.getId())) {
        // It's the Add Account button
        PicassoHelper.loadRoundedCorner(getActivity(), null, R.drawable.riq_add_contact_account, holder.icon);
      } else {
        PicassoHelper.loadRoundedCorner(getActivity(), NetworkUtil.getWebUrl(c.getLogoUrl()), R.drawable.ic_social_group, holder.icon);
      }

      return v;
    }
  }

  /**
   * Shows person rows with the pretty description and the largest image. The "-1" row gets the add
   * icon.
   */
  private class PersonAdapter extends ArrayAdapter<PersonDTO> {

    public PersonAdapter(Context context) {
      super(context, R.layout.grouped_stream_member_header);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      final PersonDTO p = getItem(position);
      ViewHolder holder;
      if (v == null) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        v = inflater.inflate(R.layout.grouped_stream_member_header, parent, false);
        holder = new ViewHolder();
        holder.icon = (ImageView) v.findViewById(R.id.member_icon);
        holder.text1 = (TextView) v.findViewById(R.id.person_list_name);
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }
      holder.text1.setText(p.getPrettyDescription());
      if ("-1".equals(p.getId())) {
        // It's the Add Contact button
        PicassoHelper.loadRoundedCorner(getActivity(), null, R.drawable.riq_add_contact_account, holder.icon);
      } else {
        PicassoHelper.loadRoundedCorner(getActivity(), NetworkUtil.getWebUrl(PersonDTOUtil.getLargestImageUrl(p)), R.drawable.ic_contact_picture, holder.icon);
      }
      return v;
    }
  }

}
