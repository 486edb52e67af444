/*
 * Builds single-choice dialogs for picking one value of a field and reports the chosen row's
 * stored value through FieldChangedInterface when OK is pressed. One constructor lists the field's
 * plain list, or else its sorted status options, in the standard choice list. The other inflates a
 * layout with an optional message and lists allowed users for Record fields. Both keep display
 * labels and stored values in parallel, with mValues indexed like the shown rows, and the click
 * listeners share mSelectedItem with PositiveButtonListener.
 */
package com.calvovik.android.crm.fielddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvovik.android.R;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.StatusOptionDTO;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnumFieldDialogBuilder extends AlertDialog.Builder {

    private FieldChangedInterface mCallback;
    private FieldDTO mField;
    /**
     * Index of the checked row; it stays 0 when the current value matches nothing, so the first
     * row starts checked.
     */
    private int mSelectedItem;
    /**
     * Index that matched the current value, or -1; OK compares mSelectedItem against it to decide
     * whether anything changed. Example: the current value matches nothing, the user taps OK at
     * once with row 0 checked, and 0 != -1 reports row 0's value.
     */
    private int mInitialSelectedItem = -1;
    /**
     * Stored values in the same order as the displayed labels; null when no option source had
     * entries.
     */
    private List<String> mValues;

    public EnumFieldDialogBuilder(FieldChangedInterface callback, FieldDTO field, String currentValue, Context context) {
        super(context);

        this.mCallback = callback;
        this.mField = field;

        // The plain list takes precedence; status options are used only when the list is null or
        // empty.
        if (this.mField.getList() != null && !this.mField.getList().isEmpty()) {
            String[] items = new String[this.mField.getList().size()];
            int index = 0;

            for (String value : this.mField.getList()) {
                items[index] = value;

                if (!TextUtils.isEmpty(currentValue)) {
                    // With duplicate entries the last match wins, since the loop keeps going after
                    // a hit.
                    if (currentValue.equals(value)) {
                        this.mSelectedItem = index;
                        this.mInitialSelectedItem = index;
                    }
                }

                index++;
            }

            // Labels and stored values are the same strings in this branch.
            this.mValues = this.mField.getList();

            setSingleChoiceItems(items, this.mSelectedItem, new SingleChoiceListener());
        } else if (this.mField.getStatusValues() != null && !field.getStatusValues().isEmpty()) {

            String[] items = new String[this.mField.getStatusValues().size()];
            this.mValues = new ArrayList<String>();
            int index = 0;

            // Labels come from option names while mValues keeps option ids, so the current value
            // is matched against ids.
            for (StatusOptionDTO option : field.getSortedStatusValues()) {
                items[index] = option.getName();
                this.mValues.add(option.getId());

                if (!TextUtils.isEmpty(currentValue)) {
                    if (currentValue.equals(option.getId())) {
                        this.mSelectedItem = index;
                        this.mInitialSelectedItem = index;
                    }
                }

                index++;
            }


            setSingleChoiceItems(items, this.mSelectedItem, new SingleChoiceListener());
        }

        setTitle(getContext().getResources().getString(R.string.set_field, this.mField.getName()));
        setPositiveButton(R.string.ok, new PositiveButtonListener());
    }

    public EnumFieldDialogBuilder(FieldChangedInterface callback, FieldDTO field, Collection<UserPickerViewDTO> allowedUsers, String currentValue, int messageResId, boolean showCancel, Context context) {
        super(context);

        this.mCallback = callback;
        this.mField = field;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent and attachToRoot false gives a detached view to hand to
        // setView.
        View view = inflater.inflate(R.layout.enum_message_dialog, null, false);
        setView(view);
        ListView listView = (ListView) view.findViewById(R.id.options_list);
        TextView messageView = (TextView) view.findViewById(R.id.message);

        // A message resource id of 0 means no message, so the text view is hidden.
        if (messageResId != 0)
            messageView.setText(messageResId);
        else
            messageView.setVisibility(View.GONE);

        // Users are listed only for Record fields with a non-empty user collection; otherwise the
        // list stays empty and mValues stays null.
        if (FieldDTO.FieldDataType.Record.equals(field.getFieldDataType()) && allowedUsers != null && !allowedUsers.isEmpty()) {

            String[] items = new String[allowedUsers.size()];
            this.mValues = new ArrayList<String>();
            int index = 0;

            for (UserPickerViewDTO value : allowedUsers) {
                items[index] = value.getName();

                // Each user's stored value is the user-profile record string built from the
                // profile id, the same form the current value is compared with.
                String valueRecord = FieldDTO.FieldRecordType.UserProfile.getRecordForId(value.getProfileId());
                this.mValues.add(valueRecord);

                if (!TextUtils.isEmpty(currentValue)) {
                    if (currentValue.equals(valueRecord)) {
                        this.mSelectedItem = index;
                        this.mInitialSelectedItem = index;
                    }
                }

                index++;
            }

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items));

            // Scrolls to and checks the starting row by hand, because this list is not built by
            // setSingleChoiceItems.
            listView.setSelection(this.mSelectedItem);
            listView.setItemChecked(this.mSelectedItem, true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only records the row; the value is reported when OK is pressed.
                    EnumFieldDialogBuilder.this.mSelectedItem = position;
                }
            });

        }

        setTitle(getContext().getResources().getString(R.string.set_field, this.mField.getName()));
        setPositiveButton(R.string.ok, new PositiveButtonListener());

        // A null listener lets Cancel simply dismiss the dialog.
        if (showCancel)
            setNegativeButton(R.string.cancel, null);
    }

    class SingleChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the row index, so it also indexes mValues.
            EnumFieldDialogBuilder.this.mSelectedItem = which;
        }
    }

    class PositiveButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // No options were shown, so there is nothing to pick from
            if (mValues != null && EnumFieldDialogBuilder.this.mInitialSelectedItem != EnumFieldDialogBuilder.this.mSelectedItem) {
                // Reports the stored value at the selected row, not its label.
                EnumFieldDialogBuilder.this.mCallback.onFieldChanged(EnumFieldDialogBuilder.this.mField, mValues.get(mSelectedItem));
            }
        }
    }
}
