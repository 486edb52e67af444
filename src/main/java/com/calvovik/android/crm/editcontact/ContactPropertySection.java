/*
 * A vertical layout of EditText rows that hold the values of one property type, with the add
 * button always kept as the last child. The type is read from the view tag whenever it is needed.
 * setProperties replaces all rows, and getPropertyList reads the trimmed, non-blank values back.
 * setEnabled applies to the existing rows and the button, and rows added later copy the current
 * enabled state.
 */
package com.calvovik.android.crm.editcontact;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One editable section of the contact editor: a row per value of a single property type, plus an
 * add button for a new empty row. The type comes from the view's tag in the layout ("name",
 * "email", "phone", "address"); blank rows are left out of the edited list.
 */
public class ContactPropertySection extends LinearLayout {

    /**
     * Holds the value rows in display order, matching the child views except for the trailing add
     * button.
     */
    private final List<EditText> mRows = new ArrayList<>();
    private final Button mAddButton;

    public ContactPropertySection(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mAddButton = new Button(context);
        mAddButton.setText(R.string.add);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row starts empty and takes focus; if it is left blank, getPropertyList
                // drops it.
                addRow("").requestFocus();
            }
        });
        addView(mAddButton);
    }

    private EditableProperty.Type getType() {
        // The tag is upper-cased with Locale.US to match the enum constant, so a tag of "email"
        // maps to EMAIL.
        return EditableProperty.Type.valueOf(String.valueOf(getTag()).toUpperCase(Locale.US));
    }

    private EditText addRow(String value) {
        EditText row = new EditText(getContext());
        // The keyboard depends on the type: email and phone get their own input types, and every
        // other type gets text with capitalized words.
        switch (getType()) {
            case EMAIL:
                row.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case PHONE:
                row.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                row.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
        }
        row.setText(value);
        // A row added while the section is disabled stays disabled too.
        row.setEnabled(isEnabled());
        mRows.add(row);
        // Inserting at getChildCount() - 1 places the row just before the button; with two rows
        // plus the button (three children), the new row goes to index 2.
        addView(row, getChildCount() - 1);
        return row;
    }

    /**
     * Only the tracked rows are removed, so the button stays, and the new rows follow the order of
     * the given list.
     */
    public void setProperties(List<EditableProperty> properties) {
        for (EditText row : mRows) {
            removeView(row);
        }
        mRows.clear();
        for (EditableProperty property : properties) {
            addRow(property.getValue());
        }
    }

    /**
     * Each row's text is trimmed and blank rows are skipped, so a row holding only spaces yields
     * nothing. Every kept value gets the section's type.
     */
    public List<EditableProperty> getPropertyList() {
        List<EditableProperty> result = new ArrayList<>(mRows.size());
        EditableProperty.Type type = getType();
        for (EditText row : mRows) {
            String value = row.getText().toString().trim();
            if (!TextUtils.isEmpty(value)) {
                result.add(new EditableProperty(type, value));
            }
        }
        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (EditText row : mRows) {
            row.setEnabled(enabled);
        }
        mAddButton.setEnabled(enabled);
    }
}
