/*
 * Shows one list member's fields as name and value rows and lets the user edit them. Loader 2
 * reads the list's field definitions into mFieldOrder, along with the Owner field id and its user
 * picker entries. When it finishes it restarts loader 1, which reads this member's stored values
 * into mFieldValues. The adapter renders each row from both structures. Tapping a row passes
 * access and editability checks, then opens an editor chosen by field type, and editors report
 * edits through onFieldChanged, which saves over the network, writes the local row and reloads the
 * values. A field-value broadcast restarts loader 2, so the whole chain runs again, and
 * mDialogBeingShown keeps a second editor from opening over the first.
 */
package com.calvovik.android.crm.entitylist;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.fielddialogs.DatePickerDialogFragment;
import com.calvovik.android.crm.fielddialogs.EnumFieldDialogBuilder;
import com.calvovik.android.crm.fielddialogs.FieldChangedInterface;
import com.calvovik.android.crm.fielddialogs.MultiEnumDialogFragment;
import com.calvovik.android.crm.fielddialogs.NumericFieldDialogBuilder;
import com.calvovik.android.crm.fielddialogs.TextFieldDialogBuilder;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.model.Field;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.EntityListFieldValues;
import com.calvovik.android.data.providers.EntityListFields;
import com.calvovik.android.data.providers.EntityListStatusOptions;
import com.calvovik.android.data.providers.EntityLists;
import com.calvovik.android.data.providers.UserPickerViews;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.dto.client.storage.AssetViewDTO;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.dto.client.utils.StringUtil;
import com.calvovik.tracking.TrackingClient;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EntityListMemberFieldsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FieldChangedInterface,
        DialogInterface.OnDismissListener
{
    /**
     * The ids go into the arguments bundle under "list_id" and "member_id". onCreateView reads
     * them back with the same keys, so any change to the keys must be made in both places.
     */
    public static EntityListMemberFieldsFragment newInstanceFromMember(String listId, String memberId)
    {
        EntityListMemberFieldsFragment fragment = new EntityListMemberFieldsFragment();
        Bundle args = new Bundle();
        args.putString("list_id", listId);
        args.putString("member_id", memberId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in onCreateView and backed directly by mFieldOrder, so refilling that list and
     * calling notifyDataSetChanged is enough to redraw the rows.
     */
    private FieldListAdapter mAdapter;
    /**
     * Maps a field id to this member's raw stored value string. Loader 1 refills it, and getView
     * and onItemClick look values up in it by Field id.
     */
    private final Map<String, String> mFieldValues = new HashMap<>();
    /**
     * Field definitions in cursor order, with no duplicates. This list is the adapter's backing
     * list, so a row position in the adapter is an index into it.
     */
    private final List<Field> mFieldOrder = new ArrayList<>();

    /**
     * Both hold the user picker entries of the Owner field. The list is handed to the user-picking
     * editors, and the map, keyed by profile id, turns stored user references into display names.
     */
    private List<UserPickerViewDTO> mCollabList;
    private Map<String, UserPickerViewDTO> mCollabMap;

    private String mListId;
    private String mMemberId;
    private String mOwnerFieldId;  // the id of the Owner field
    /**
     * Profile id of the member's owner, with any leading "up:" removed, or null when there is no
     * owner value. onItemClick compares it with the signed-in profile when row locking is on.
     */
    private String mOwnerId;

    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Default-locale formats, built once and reused for every row instead of being created in
     * getView.
     */
    private final DateFormat mDateOnlyFormat = DateFormat.getDateInstance();
    private final DateFormat mDateTimeFormat = DateFormat.getDateTimeInstance();

    /**
     * Set once in onCreateView, so "days ago" and "days until" counts are measured from when the
     * view was created, not from each redraw.
     */
    private long mNow;
    /**
     * Set just before an editor is shown and cleared by onDismiss or onResume. While it is true,
     * onItemClick ignores taps so a fast double tap cannot open two editors.
     */
    private boolean mDialogBeingShown = false;
    /**
     * Holds only editors shown as plain Dialogs, so onDestroyView can dismiss one that is still
     * open. Editors shown through a FragmentTransaction are not stored here.
     */
    private Dialog mLastShownDialog;

    /**
     * Starts an authenticated task, shown with a progress dialog, that downloads each (id, name)
     * pair through NetworkUtil. A null or empty list returns before any task starts, and the
     * result is ignored on success.
     */
    private static void downloadAssetViewsSafe(final List<Pair<String, String>> assetViews, final Context context)
    {
        if (assetViews == null || assetViews.isEmpty()) {
            return;
        }

        new AuthenticatedProgressDialogTask<Void>(context, R.string.elm_fields_starting_download) {
            @Override
            protected Void run(final String authToken) throws Exception {
                NetworkUtil.downloadAssetViews(authToken, assetViews, context);
                return null;
            }

            @Override
            protected void onSuccess(final Void result) throws Exception {
            }
        }.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The ids are read in onCreateView, which has already run at this point. If either id is
        // missing, the user only sees a toast, and the loaders still query with whatever the ids
        // hold.
        if (TextUtils.isEmpty(mListId) || TextUtils.isEmpty(mMemberId)) {
            Toast.makeText(getActivity(), R.string.elm_fields_missing_list_information_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same manager registers the receiver in onCreateView and unregisters it in
        // onDestroyView.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container the fragment has no view. It returns before reading the arguments,
        // creating the adapter, starting loaders or registering the receiver, so none of that
        // setup happens.
        if (container == null) return null;

        View root = inflater.inflate(R.layout.fragment_entity_list_member_fields, container, false);
        ListView lv = (ListView) root.findViewById(R.id.list_member_fields);
        mAdapter = new FieldListAdapter(getActivity(), mFieldOrder);
        lv.setAdapter(mAdapter);
        // The adapter is also the click listener, so it can map a clicked position to the same
        // Field it rendered.
        lv.setOnItemClickListener(mAdapter);

        // Read before initLoader, because onCreateLoader passes mListId and mMemberId as query
        // selection arguments.
        mListId = getArguments().getString("list_id");
        mMemberId = getArguments().getString("member_id");
        mCollabMap = new HashMap<>();
        mCollabList = new ArrayList<>();

        // Only the definitions loader starts here. Loader 1 is started from onLoadFinished once
        // definitions are in, so mOwnerFieldId is known before owner values are read.
        getLoaderManager().initLoader(2, null, this);

        // Any field-value broadcast restarts the definitions loader, and that reloads the values
        // through the chain in onLoadFinished. The isAdded check avoids using the loader manager
        // after the fragment is detached.
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (isAdded()) {
                    getLoaderManager().restartLoader(2, null, EntityListMemberFieldsFragment.this);
                }
            }
        };

        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, EntityListFieldValues.getBroadcastIntentFilter());

        // Reference time for the day counts in getView.
        mNow = System.currentTimeMillis();
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the tap guard on every resume, so taps are accepted again after the fragment
        // returns to the foreground.
        mDialogBeingShown = false;
        // Both refreshes run outside this fragment. New values reach the screen through the
        // receiver registered in onCreateView, which restarts the loaders.
        EntityLists.refreshSingleListData(getContext(), mListId);
        EntityListFieldValues.refreshData(getActivity(), mListId, mMemberId);
    }

    @Override
    public void onDestroyView()
    {
        // Loader 2 is torn down here and loader 1 in onPause. The receiver is unregistered with
        // the same manager it was registered with.
        getLoaderManager().destroyLoader(2);
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        // Dismisses an open plain Dialog editor so it is not left showing after the fragment's
        // view is gone.
        if (mLastShownDialog != null && mLastShownDialog.isShowing()) {
            mLastShownDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        // Id 2 queries field definitions for the list, and id 1 queries field values for this list
        // and member. Any other id throws, and these two ids must match the ones used in
        // initLoader, restartLoader and onLoadFinished.
        switch (loaderId) {
            case 2:
                return new CursorLoader(getActivity(), EntityListFields.CONTENT_URI, null,
                        "(list_fields.riqlist_id = ?)",
                        new String[] {mListId}, null);
            case 1:
                return new CursorLoader(getActivity(), EntityListFieldValues.CONTENT_URI, null,
                        "(list_field_values.riqlist_id = ? AND riqmember_id = ? )",
                        new String[] {mListId, mMemberId}, null);
            default:
                throw new IllegalArgumentException("unknown loader id " + loaderId);
        }
    }

    @Override
    public void onPause()
    {
        // Loader 1 is not restarted on resume. Values come back only when loader 2 finishes again
        // or when a save restarts loader 1.
        getLoaderManager().destroyLoader(1);
        super.onPause();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // The same callback serves both loaders, so it branches on the loader id. The adapter is
        // notified after either one finishes.
        switch (cursorLoader.getId()) {
            case 1:
                // An empty values cursor leaves mFieldValues unchanged, so earlier values stay on
                // screen.
                if (cursor.moveToFirst()) {
                    final int fieldIdIndex = cursor.getColumnIndex("riqlistfield_id");
                    final int valueIndex = cursor.getColumnIndex("value");

                    // reset the map so it only holds this member's values
                    mFieldValues.clear();
                    do {
                        String fieldId = cursor.getString(fieldIdIndex);
                        String value = cursor.getString(valueIndex);
                        // Relies on loader 2 having already set mOwnerFieldId, which the loader
                        // order in onCreateView and onLoadFinished provides.
                        if (fieldId != null && fieldId.equals(mOwnerFieldId)) {
                            // track the owner of this member
                            if (!TextUtils.isEmpty(value) && !"up:".equals(mOwnerFieldId)) {
                                // Strips the record prefix so the id can be compared with the
                                // account's profile id. For example "up:42" becomes "42".
                                mOwnerId = value.replaceAll("^up:","");
                            } else {
                                mOwnerId = null;
                            }
                        }
                        // Every row is stored, the owner row included, so the owner value is also
                        // rendered like any other field.
                        mFieldValues.put(fieldId, value);
                    } while (cursor.moveToNext());
                }
                break;
            case 2:
                // The definition lists and collaborator maps are cleared only when the cursor has
                // rows. An empty result keeps the earlier definitions.
                if (cursor.moveToFirst()) {
                    mFieldOrder.clear();
                    mCollabMap.clear();
                    mCollabList.clear();
                    final int fieldIdIndex = cursor.getColumnIndex("riq_id");
                    final int nameIndex = cursor.getColumnIndex("name");
                    final int fieldDataTypeIndex = cursor.getColumnIndex("data_type");
                    final int fieldTypeIndex = cursor.getColumnIndex("field_type");
                    final int enumListIndex = cursor.getColumnIndex("enum_list");
                    final int itemTypeIdIndex = cursor.getColumnIndex("item_type_id");
                    final int isMetricEditableIndex = cursor.getColumnIndex("is_metric_editable");
                    final int formatIndex = cursor.getColumnIndex("format");
                    final int dateFormatIndex = cursor.getColumnIndex("date_format");
                    final int isCurrencyIndex = cursor.getColumnIndex("is_currency");
                    final int currencyFormatIndex = cursor.getColumnIndex("currency_format");

                    do {
                        final Field field = new Field();
                        final FieldDTO.FieldType fieldType;
                        try {
                            // A field_type that is not a FieldType constant is logged, reported if
                            // the fragment is attached, and skipped. In a do-while, continue jumps
                            // to the moveToNext condition, so the loop still advances to the next
                            // row.
                            fieldType = FieldDTO.FieldType.valueOf(cursor.getString(fieldTypeIndex));
                        } catch (IllegalArgumentException exc) {
                            Log.e("ELMStreamFragment", "Error setting field type", exc);
                            if (isAdded()) CrashLogger.reportException(exc);
                            continue;
                        }
                        field.setFieldType(fieldType);
                        field.setId(cursor.getString(fieldIdIndex));
                        field.setName(cursor.getString(nameIndex));
                        field.setFieldDataType(FieldDTO.FieldDataType.valueOf(cursor.getString(fieldDataTypeIndex)));
                        field.setItemTypeId(cursor.getString(itemTypeIdIndex));
                        field.setMetricEditable(cursor.getInt(isMetricEditableIndex) != 0);
                        field.setFormat(cursor.getString(formatIndex));
                        field.setDateFormat(cursor.getString(dateFormatIndex));
                        field.setCurrency(cursor.getInt(isCurrencyIndex) != 0);
                        field.setCurrencyFormat(cursor.getString(currencyFormatIndex));

                        // expandEnumList turns the stored option string into the field's list.
                        // hasList is true for any non-empty string and decides both how MultiText
                        // is rendered and which editor opens.
                        String enumListString = cursor.getString(enumListIndex);
                        field.setList(EntityListFields.expandEnumList(enumListString));
                        field.setHasList(!TextUtils.isEmpty(enumListString));

                        // Uses Field equality, so a row equal to one already in the list is not
                        // added a second time.
                        if (!mFieldOrder.contains(field)) {
                            mFieldOrder.add(field);
                        }

                        // Status option lookups are loaded per field. getView uses them to show an
                        // option's name instead of the stored key.
                        if (field.getFieldType() == FieldDTO.FieldType.Status) {
                            field.setStatusValues(EntityListStatusOptions.fetchForList(mListId, field.getId(), getActivity()));
                        }

                        // Every user picker entry for the Owner field goes into both mCollabMap
                        // and mCollabList, which were emptied at the start of this pass.
                        if (field.getFieldType() == FieldDTO.FieldType.Owner) {
                            // Owner is a special field; make sure we track it
                            mOwnerFieldId = field.getId();
                            for (UserPickerViewDTO userPickerViewDTO :
                                    UserPickerViews.fetchForList(mListId, field.getId(), getActivity())) {
                                mCollabMap.put(userPickerViewDTO.getProfileId(), userPickerViewDTO);
                                mCollabList.add(userPickerViewDTO);
                            }
                        }
                    } while (cursor.moveToNext());
                    // Destroying loader 2 after a full load stops it from redelivering. Later
                    // definition reloads come only through the broadcast receiver's restartLoader.
                    getLoaderManager().destroyLoader(2);
                }
                // Runs even when no definitions came back, so values are always requested after
                // the definitions pass.
                getLoaderManager().restartLoader(1, null, this);
                break;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Both callbacks copy what they need out of the cursor into fields, so no cursor reference is
     * kept and there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
    }

    /**
     * An inner class, so getView and onItemClick read the fragment's maps, lists and formats
     * directly.
     */
    class FieldListAdapter extends ArrayAdapter<Field> implements AdapterView.OnItemClickListener
    {
        public FieldListAdapter(Activity activity, List<Field> fieldOrders)
        {
            super(activity, R.layout.field_list_item, fieldOrders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when the ListView supplies one and inflates a new row only
            // when needed.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getActivity()).inflate(R.layout.field_list_item, parent, false);
            }

            TextView nameLabel = (TextView) row.findViewById(android.R.id.text1);
            TextView valueLabel = (TextView) row.findViewById(android.R.id.text2);

            FieldDTO field = mFieldOrder.get(position);
            // A field with no stored value is treated as the empty string, both here and in
            // onItemClick.
            String value = mFieldValues.get(field.getId());
            if (value == null) {
                value = "";
            }
            nameLabel.setText(field.getName());

            // if the field is a status, replace the stored value with its label
            if (field.getFieldType() == FieldDTO.FieldType.Status && field.getStatusValues() != null) {
                // Shows the matching status option's name, keyed by the stored value. A value with
                // no matching option is shown raw.
                if (!TextUtils.isEmpty(value) && field.getStatusValues().get(value) != null) {
                    valueLabel.setText(field.getStatusValues().get(value).getName());
                } else {
                    valueLabel.setText(value);
                }
            } else if (field.getFieldDataType().equals(FieldDTO.FieldDataType.Date)) {
                if (TextUtils.isEmpty(value)) {
                    valueLabel.setText("");
                } else {
                    if (field.getDateFormat() != null && field.getDateFormat().equals("daysAgo")) {
                        valueLabel.setText(DateTimeUtil.daysDiff(mNow, Long.parseLong(value)) + " days ago");
                    } else if (field.getDateFormat() != null && field.getDateFormat().equals("daysUntil")) {
                        valueLabel.setText(DateTimeUtil.daysDiff(mNow, Long.parseLong(value)) + " days until");
                    } else if (field.getFieldType() != null && field.getFieldType().name().equals("Custom")) {
                        Date d = new Date(Long.parseLong(value));
                        valueLabel.setText(mDateOnlyFormat.format(d));
                    }
                    else if (!TextUtils.isEmpty(field.getDateFormat())) {
                        SimpleDateFormat df = null;
                        try {
                            // An invalid pattern leaves df null, so the value falls back to
                            // mDateTimeFormat instead of failing the row.
                            df = new SimpleDateFormat(field.getDateFormat(), Locale.US);
                        } catch (IllegalArgumentException exc) {
                            // fall back to general datetime format
                            Log.w("ELMStreamFragment", "Not a valid SimpleDateFormat: " + field.getDateFormat());
                        }
                        Date d = new Date(Long.parseLong(value));
                        if (df != null) {
                            valueLabel.setText(df.format(d));
                        } else {
                            valueLabel.setText(mDateTimeFormat.format(d));
                        }
                    } else {
                        valueLabel.setText(mDateTimeFormat.format(new Date(Long.parseLong(value))));
                    }
                }
            } else if (field.getFieldType() == FieldDTO.FieldType.File) {
                if (TextUtils.isEmpty(value)) {
                    valueLabel.setText("");
                } else {
                    StringBuilder assetDisplayBuilder = new StringBuilder();
                    Type assetViewListType = TypeToken.getParameterized(List.class, AssetViewDTO.class).getType();
                    boolean firstAsset = true;
                    try {
                        List<AssetViewDTO> assetList = NetworkUtil.sGson.fromJson(value, assetViewListType);
                        if (assetList != null) {
                            for (AssetViewDTO asset : assetList) {
                                if (!firstAsset) {
                                    assetDisplayBuilder.append(", ");
                                }
                                assetDisplayBuilder.append(asset.getAssetName());
                                firstAsset = false;
                            }
                        }
                    } catch (JsonParseException exc) {
                        Log.e("ELMStreamFragment", "Error reading assets", exc);
                    }
                    valueLabel.setText(assetDisplayBuilder);
                }
            } else if (field.isHasList() && field.getFieldDataType().equals(FieldDTO.FieldDataType.MultiText)) {
                // replace the || separator with commas
                String newValue = !TextUtils.isEmpty(value) ? value.replace("||", ",") : value;
                // For example "red||blue" shows as "red,blue", with no space after the comma,
                // unlike the ", " used for multi-user fields.
                valueLabel.setText(newValue);
            } else if (field.getFieldDataType().equals(FieldDTO.FieldDataType.Record)) {
                // Owner and User records show the collaborator's name when the profile id taken
                // from the value is in mCollabMap. "up:null" shows blank, and any other value is
                // shown as stored.
                if (field.getFieldType().equals(FieldDTO.FieldType.Owner) || field.getFieldType().equals(FieldDTO.FieldType.User)) {
                    if (!TextUtils.isEmpty(value) && mCollabMap != null &&
                            mCollabMap.get(FieldDTO.FieldRecordType.UserProfile.getIdFromRecord(value)) != null) {
                        valueLabel.setText(mCollabMap.get(FieldDTO.FieldRecordType.UserProfile.getIdFromRecord(value)).getName());
                    } else if (value.equals("up:null")) {
                        valueLabel.setText("");
                    } else {
                        valueLabel.setText(value);
                    }
                } else if (field.getFieldType().equals(FieldDTO.FieldType.Person)) {
                    // A value such as "pe:7@Contact" shows "Contact". split keeps only the text
                    // between the first and second "@", so "pe:1@a@b" shows "a". "pe:null" shows
                    // blank.
                    if (value.matches("pe:\\S*@.*")) {
                        valueLabel.setText(value.split("@", -1)[1]);
                    } else if (value.equals("pe:null")) {
                        valueLabel.setText("");
                    } else {
                        valueLabel.setText(value);
                    }
                } else {
                    valueLabel.setText(value);
                }
            } else if (field.getFieldDataType().equals(FieldDTO.FieldDataType.MultiRecord) && (field.getFieldType().equals(FieldDTO.FieldType.Owner) || field.getFieldType().equals(FieldDTO.FieldType.User))) {
                if (!TextUtils.isEmpty(value) && mCollabMap != null) {
                    // Splits on the literal "||", replaces each entry whose profile id is in
                    // mCollabMap with that user's name, and joins the result with ", ". Entries
                    // that cannot be resolved stay as stored.
                    String[] itemValues = value.split("\\|\\|");
                    for (int i = 0; i < itemValues.length; i++) {
                        if (!TextUtils.isEmpty(itemValues[i]) && mCollabMap.get(FieldDTO.FieldRecordType.UserProfile.getIdFromRecord(itemValues[i])) != null) {
                            itemValues[i] = mCollabMap.get(FieldDTO.FieldRecordType.UserProfile.getIdFromRecord(itemValues[i])).getName();
                        }
                    }
                    value = StringUtil.implodeArray(itemValues, ", ");
                    valueLabel.setText(value);
                } else {
                    valueLabel.setText(value);
                }
            } else if (field.getFieldType() == FieldDTO.FieldType.Custom &&
                    field.getFieldDataType() == FieldDTO.FieldDataType.Numeric) {
                // Formatting applies only when both the pattern and the value are non-empty. For
                // currency fields, the "$" in the pattern is replaced by the symbol for the
                // field's currency code.
                String format = field.getFormat();
                if (!TextUtils.isEmpty(format) && !TextUtils.isEmpty(value)) {
                    if (field.isCurrency() && !TextUtils.isEmpty(field.getCurrencyFormat())) {
                        final Currency currency = Currency.getInstance(field.getCurrencyFormat());
                        if (currency != null) {
                            format = format.replace("$", currency.getSymbol());
                        }
                    }
                    try {
                        DecimalFormat formatter = new DecimalFormat(format);
                        // Resetting the multiplier after construction keeps percent or per-mille
                        // patterns from scaling the stored number. For example, "0%" shows 5 as
                        // "5%", not "500%".
                        formatter.setMultiplier(1);
                        // Double.valueOf throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so a non-numeric value falls into the catch
                        // and is shown raw, just like an invalid pattern.
                        valueLabel.setText(formatter.format(Double.valueOf(value)));
                    } catch (IllegalArgumentException exc) {
                        valueLabel.setText(value);
                    }
                } else {
                    valueLabel.setText(value);
                }
            } else {
                valueLabel.setText(value);
            }
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
        {
            // The click is logged before any check, so refused and ignored taps are counted too.
            TrackingClient.logClick("list_item_field", "MemberFields");
            if (mDialogBeingShown) {
                return;
            }

            // With row locking on, a non-admin may edit only when the member has an owner and that
            // owner is the signed-in profile. A member with no owner can be edited only by an
            // admin.
            if (RIQDefaultSharedPreferences.getInstance(getActivity()).isListRowLockingEnabled() &&
                    !RIQDefaultSharedPreferences.getInstance(getActivity()).isOrganizationAdmin()) {
                if (mOwnerId == null)  {
                    Toast.makeText(getActivity(), R.string.only_admin_can_edit_field, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!RIQAccount.getProfileId(getActivity()).equals(mOwnerId)) {
                    Toast.makeText(getActivity(), R.string.field_owned_by_someone_else, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            Field field = mFieldOrder.get(position);
            // The editable flag is checked for every field type before any editor is chosen.
            if (!field.isMetricEditable()) {
                Toast.makeText(getActivity(), R.string.field_not_editable, Toast.LENGTH_SHORT).show();
                return;
            }

            String value = mFieldValues.get(field.getId());
            if (value == null) {
                value = "";
            }
            String itemTypeId = field.getItemTypeId();
            // An item type of the form "list.<id>" naming a different list is refused without a
            // message. For example "list.abc" proceeds only when mListId is "abc".
            if (!TextUtils.isEmpty(itemTypeId) && itemTypeId.startsWith("list.")) {
                String listId = itemTypeId.replace("list.", "");
                if (!listId.equals(mListId)) {
                    // refuse to show the dialog.
                    return;
                }
            }

            // Metric and Calendar fields are refused silently, after the editable check has
            // already passed.
            if (field.getFieldType() == FieldDTO.FieldType.Metric || field.getFieldType() == FieldDTO.FieldType.Calendar) {
                // can't edit this
                return;
            }

            // A MultiText field with options gets the multi-select editor. Fields with no options
            // that are not Status are handled by type below. All remaining fields, meaning those
            // with options or of Status type, get the single-choice editor at the end.
            if (field.isHasList() && field.getFieldDataType().equals(FieldDTO.FieldDataType.MultiText)) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                MultiEnumDialogFragment dialog = MultiEnumDialogFragment.newInstance(field, value);
                // This fragment is the target with request code 1 and also the dismiss listener,
                // so closing the editor clears mDialogBeingShown.
                dialog.setTargetFragment(EntityListMemberFieldsFragment.this, 1);
                dialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                mDialogBeingShown = true;
                dialog.show(ft, "dialog");
            } else if (!field.isHasList() && field.getFieldType() != FieldDTO.FieldType.Status) {
                // File fields open no editor and leave the tap guard unset. One asset downloads at
                // once, several show a picker of names where the chosen index is downloaded, and
                // an empty array does nothing.
                if (field.getFieldType() == FieldDTO.FieldType.File) {
                    if (!TextUtils.isEmpty(value)) {
                        Type assetViewListType = TypeToken.getParameterized(List.class, AssetViewDTO.class).getType();
                        try {
                            final List<AssetViewDTO> assetList = NetworkUtil.sGson.fromJson(value, assetViewListType);
                            if (assetList != null && !assetList.isEmpty()) {
                                if (assetList.size() == 1) {
                                    downloadAssetViewsSafe(Collections.singletonList(new Pair<>(assetList.get(0).getStringId(), assetList.get(0).getAssetName())), getActivity());
                                } else {
                                    String[] assetNames = new String[assetList.size()];
                                    for (int i = 0; i < assetList.size(); ++i) {
                                        assetNames[i] = assetList.get(i).getAssetName();
                                    }
                                    new AlertDialog.Builder(getActivity()).setItems(assetNames, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            downloadAssetViewsSafe(Collections.singletonList(new Pair<>(assetList.get(which).getStringId(), assetList.get(which).getAssetName())), getActivity());
                                        }
                                    }).show();
                                }
                            }
                        } catch (JsonParseException exc) {
                            Log.e("ELMStreamFragment", "Error reading assets", exc);
                        }
                    }
                } else if (field.getFieldDataType().equals(FieldDTO.FieldDataType.Record) &&
                        (field.getFieldType().equals(FieldDTO.FieldType.Owner) || field.getFieldType().equals(FieldDTO.FieldType.User))) {
                    final boolean confirmKeepWithYou;
                    final int confirmKeepWithYouMsgId;
                    // A non-admin under row locking who changes the Owner is asked to confirm
                    // first. After the change, mOwnerId would no longer match their profile, and
                    // the check at the top of onItemClick would block their later edits.
                    if (field.getFieldType().equals(FieldDTO.FieldType.Owner) &&
                            RIQDefaultSharedPreferences.getInstance(getContext()).isListRowLockingEnabled() &&
                            !RIQDefaultSharedPreferences.getInstance(getActivity()).isOrganizationAdmin()) {
                        confirmKeepWithYou = true;
                        confirmKeepWithYouMsgId = R.string.changing_owners_will_remove_edit;
                    } else {
                        confirmKeepWithYou = false;
                        confirmKeepWithYouMsgId = 0;
                    }
                    // Offers mCollabList as the choices, the Owner field's user picker entries
                    // gathered by loader 2.
                    Dialog singleEnumDialog =
                            new EnumFieldDialogBuilder(
                                    EntityListMemberFieldsFragment.this, field, mCollabList, value, confirmKeepWithYouMsgId,
                                    confirmKeepWithYou, getActivity())
                                    .create();
                    singleEnumDialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    singleEnumDialog.show();
                    singleEnumDialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    mLastShownDialog = singleEnumDialog;
                } else if (field.getFieldDataType().equals(FieldDTO.FieldDataType.MultiRecord) &&
                        (field.getFieldType().equals(FieldDTO.FieldType.Owner) || field.getFieldType().equals(FieldDTO.FieldType.User))) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // This overload also takes mCollabList, so multi-user fields pick from the
                    // same collaborators the rows resolve names against.
                    MultiEnumDialogFragment dialog = MultiEnumDialogFragment.newInstance(field, value, mCollabList);
                    dialog.setTargetFragment(EntityListMemberFieldsFragment.this, 1);
                    dialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    dialog.show(ft, "dialog");
                } else if (field.getFieldDataType() == FieldDTO.FieldDataType.Date) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Receives the raw stored value, which is epoch milliseconds for dates, or ""
                    // when unset.
                    DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(field, value);
                    dialog.setTargetFragment(EntityListMemberFieldsFragment.this, 1);
                    dialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    dialog.show(ft, "dialog");
                } else if (field.getFieldDataType() == FieldDTO.FieldDataType.Text) {
                    // Text and Contact fields share the free-text editor. Data types not matched
                    // by any branch open nothing, and the tap guard stays unset for them.
                    Dialog textDialog = new TextFieldDialogBuilder(EntityListMemberFieldsFragment.this,
                            field, value, getActivity()).create();
                    textDialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    textDialog.show();
                    mLastShownDialog = textDialog;
                } else if (field.getFieldDataType() == FieldDTO.FieldDataType.Numeric) {
                    // The numeric editor gets the raw stored string, not the formatted text shown
                    // in the row.
                    Dialog numericDialog =
                            new NumericFieldDialogBuilder(EntityListMemberFieldsFragment.this,
                                    field, value, getActivity())
                                    .create();
                    numericDialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    numericDialog.show();
                    mLastShownDialog = numericDialog;
                } else if(field.getFieldDataType() == FieldDTO.FieldDataType.Contact){
                    Dialog textDialog = new TextFieldDialogBuilder(EntityListMemberFieldsFragment.this,
                            field, value, getActivity()).create();
                    textDialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                    mDialogBeingShown = true;
                    textDialog.show();
                    mLastShownDialog = textDialog;
                }
            } else {
                // Uses the builder overload without collaborators, for fields that have their own
                // option list or are of Status type.
                Dialog singleEnumDialog =
                        new EnumFieldDialogBuilder(EntityListMemberFieldsFragment.this, field, value, getActivity()).create();
                singleEnumDialog.setOnDismissListener(EntityListMemberFieldsFragment.this);
                mDialogBeingShown = true;
                singleEnumDialog.show();
                mLastShownDialog = singleEnumDialog;
            }
        }
    }

    /**
     * Called by the editors with the new value. The server is updated first, and the local
     * provider row is written only when the network call returns true, so a failed save leaves
     * local data unchanged.
     */
    @Override
    public void onFieldChanged(final FieldDTO field, final String value)
    {
        new AuthenticatedProgressDialogTask<Boolean>(getActivity(), R.string.saving) {
            @Override
            protected Boolean run(final String authToken) throws Exception {
                return EntityListsNetworkUtil.setFieldValue(authToken, mListId, mMemberId, field, value, getActivity());
            }

            @Override
            protected void onSuccess(final Boolean success) throws Exception {
                if (success) {
                    ContentValues cv = new ContentValues();
                    cv.put("value", value);
                    // Updates the single row identified by list, member and field.
                    int result = getActivity().getContentResolver().update(EntityListFieldValues.CONTENT_URI,
                            cv, "riqlist_id = ? AND riqmember_id = ? AND riqlistfield_id = ?",
                            new String[]{mListId, mMemberId, field.getId()});
                    // A count other than one, such as zero when the member had no stored value for
                    // this field yet, leads to an insert that carries the three key columns along
                    // with the value.
                    if (result == 1) {
                        Toast.makeText(getActivity(), R.string.field_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        cv.put("riqlist_id", mListId);
                        cv.put("riqmember_id", mMemberId);
                        cv.put("riqlistfield_id", field.getId());
                        Uri rowUri = getActivity().getContentResolver().insert(EntityListFieldValues.CONTENT_URI, cv);
                        // A null insert result skips the toast, but the event is still logged and
                        // the values are still reloaded.
                        if (rowUri != null) {
                            Toast.makeText(getActivity(), R.string.field_saved, Toast.LENGTH_SHORT).show();
                        }
                    }
                    TrackingClient.logEvent("field_changed");
                    // Loader 1 was destroyed after its last load or in onPause, so it is restarted
                    // to read the saved value back into mFieldValues and redraw the rows.
                    getLoaderManager().restartLoader(1, null, EntityListMemberFieldsFragment.this);
                } else {
                    Toast.makeText(getActivity(), R.string.error_saving_field, Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        // Every editor that sets the tap guard registers this fragment as its dismiss listener, so
        // closing any of them re-enables taps.
        mDialogBeingShown = false;
    }

}
