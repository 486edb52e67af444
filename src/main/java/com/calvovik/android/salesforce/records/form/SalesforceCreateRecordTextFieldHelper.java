package com.calvovik.android.salesforce.records.form;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.utils.SalesforceNumberInputFormatter;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmPickListValueDTO;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A helper class for the create record form layout
 * that is responsible for displaying the fields that use an edit text
 * to receive the input data from the user.
 *
 * This helper class is used by other classes that extend the {@link SalesforceCreateRecordViewHolder}
 * class.
 */
public class SalesforceCreateRecordTextFieldHelper implements View.OnFocusChangeListener, TextWatcher {

    private TextInputLayout mTextInputLayout;
    private EditText mEditText;
    private ImageSpan mRequiredImageSpan;
    private DateFormat mDateFormat;
    private DateFormat mDateTimeFormat;
    private DecimalFormat mNumberFormat;
    private int mDefaultColor;
    private int mFocusedColor;
    private int mPaddingLarge;
    private PasswordTransformationMethod mPasswordTransformationMethod;
    private TextView mHintTextView;
    private ImageView mTypeIcon;
    private SalesforceNumberInputFormatter mSalesforceNumberInputFormatter;

    SalesforceAddRecordItem mItem;
    private CharSequence mHintCharSequence;
    private CustomTypefaceSpan mTypefaceRegularSpan;
    private Context mContext;
    private boolean mUseNumberInputFormatter;

    /**
     * Creates a new helper class that binds the data for a text field row.
     * @param textInputLayout the text input layout used to display the field information.
     * @param editText the edit text used by the user to enter the field information.
     * @param hintTextView the text view used to display the field label when the edit text has
     *                     is focus or has text.
     * @param typeIcon the icon used to display the type of the field or the click action that the
     *                 user needs to do to insert the field information.
     */
    public SalesforceCreateRecordTextFieldHelper(TextInputLayout textInputLayout,
                                                 EditText editText,
                                                 TextView hintTextView,
                                                 ImageView typeIcon) {
        mTextInputLayout = textInputLayout;
        mEditText = editText;
        mHintTextView = hintTextView;
        mTypeIcon = typeIcon;
        mContext = editText.getContext();
        // One required-mark span is made per helper and reused on every bind.
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_required_mark_padded_6_valencia);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mRequiredImageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        mFocusedColor = ContextCompat.getColor(mContext, R.color.color_primary);
        mDefaultColor = ContextCompat.getColor(mContext, R.color.kasmir);
        mPaddingLarge = mContext.getResources().getDimensionPixelSize(R.dimen.padding_large);

        final TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(mContext);
        Typeface typefaceRegular = typefaceUtil.getTypeface(mContext.getString(R.string.font_primary_regular));
        editText.setTypeface(typefaceUtil.getTypeface(mContext.getString(R.string.font_primary_bold)));
        mTypefaceRegularSpan = new CustomTypefaceSpan(typefaceRegular);
        mSalesforceNumberInputFormatter = new SalesforceNumberInputFormatter(mContext, mEditText);
        // The shared date format is cloned before its time zone changes, so other users of it are
        // not affected.
        mDateFormat = (SimpleDateFormat) StringUtil.getDateFormat(mContext).clone();
        // Date-only values are shown in UTC so the calendar day does not move with the device time
        // zone.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateTimeFormat = StringUtil.getDateTimeFormat(mContext);
        mNumberFormat = StringUtil.getSalesforceNumberFormat(mContext);
    }

    /**
     * Stores the hint character sequence to be used when the edit text needs to display it
     * depending on whether the edit text has focus.
     * @param hint the hint character sequence to store.
     */
    private void setHint(CharSequence hint) {
        mHintCharSequence = hint;
        // The hint is kept as well, because onFocusChange clears and restores it.
        mEditText.setHint(hint);
    }

    /**
     * Returns the single instance of the password transformation method to be used by the edit texts
     * for some of the text views.
     * @return the instance of the password transformation method.
     */
    private PasswordTransformationMethod getPasswordTransformationMethod() {
        if (mPasswordTransformationMethod == null) {
            mPasswordTransformationMethod = new PasswordTransformationMethod();
        }

        return mPasswordTransformationMethod;
    }


    /**
     * Binds the data from the item to the corresponding views.
     * @param item the item that holds the data to display in the view.
     * @param onClickListener the listener that could be used to display dialogs or perform actions for
     *                 every the views on the row that requires it.
     */
    public void onBind(SalesforceAddRecordItem item, View.OnClickListener onClickListener) {
        mItem = item;
        // Reset on every bind, since a recycled row may have held a number field before.
        mUseNumberInputFormatter = false;
        boolean editable = true;
        String value;
        int inputType;
        int icon = 0;
        PasswordTransformationMethod transformationMethod = null;
        final CustomTypefaceSpan fontToApply;

        // Each type sets the keyboard type, the shown value, an optional font span, an optional
        // icon and whether the user can type in the field.
        switch (item.mEntityField.getType()) {
            case "encryptedstring":
                inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                value = item.mFieldText;
                fontToApply = null;
                // The password transformation masks encrypted values as dots.
                transformationMethod = getPasswordTransformationMethod();
                break;
            case "email":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                value = item.mFieldText;
                fontToApply = null;
                break;
            case "textarea":
                inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                value = item.mFieldText;
                fontToApply = null;
                break;
            case "url":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                value = item.mFieldText;
                fontToApply = null;
                break;
            case "int":
                mUseNumberInputFormatter = true;
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                // Null stays null so the field shows its hint instead of a number.
                value = item.mFieldInteger != null ? mNumberFormat.format(item.mFieldInteger) : null;
                fontToApply = null;
                break;
            case "percent":
            case "currency":
            case "double":
                mUseNumberInputFormatter = true;
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                value = item.mFieldDouble != null ? mNumberFormat.format(item.mFieldDouble) : null;
                fontToApply = null;
                break;
            case "date":
                inputType = InputType.TYPE_CLASS_TEXT;
                value = item.mFieldDateTime != null ? mDateFormat.format(item.mFieldDateTime.getTime()) : null;
                fontToApply = null;
                icon = R.drawable.ic_calendar_number_24_cadet_blue;
                // Date and picklist rows are picked through a dialog, so typing is turned off and
                // clicks go to the listener.
                editable = false;
                break;
            case "datetime":
                inputType = InputType.TYPE_CLASS_TEXT;
                value = item.mFieldDateTime != null ? mDateTimeFormat.format(item.mFieldDateTime.getTime()) : null;
                fontToApply = null;
                icon = R.drawable.ic_calendar_number_24_cadet_blue;
                editable = false;
                break;
            case "picklist":
                inputType = InputType.TYPE_CLASS_TEXT;
                // An empty option list shows a message in the regular font instead of a value.
                if (item.mEntityField.getPickListValues().isEmpty()) {
                    value = mContext.getString(R.string.salesforce_picklist_no_options);
                    fontToApply = mTypefaceRegularSpan;
                } else {
                    CrmPickListValueDTO selectedValue = item.getSelectedPickListValue();
                    if (selectedValue != null) {
                        value = selectedValue.getName();
                        fontToApply = null;
                    } else {
                        value = mContext.getString(R.string.sfdc_none);
                        fontToApply = mTypefaceRegularSpan;
                    }
                }
                icon = R.drawable.ic_arrow_down_solid_16_cadet_blue;
                editable = false;
                break;
            case "person":
                inputType = InputType.TYPE_CLASS_TEXT;
                fontToApply = null;
                icon = R.drawable.ic_arrow_down_solid_16_cadet_blue;
                editable = false;

                CrmDataDTO person = item.mPerson;
                if (person != null) {
                    // Falls back to the email when the person has no name.
                    value = TextUtils.isEmpty(item.mPerson.getName())
                            ? item.mPerson.getEmail()
                            : item.mPerson.getName();
                } else {
                    value = null;
                }
                break;
            case "combobox":
            case "phone":
            case "string":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                value = item.mFieldText;
                fontToApply = null;
                break;
            default:
                // An unknown field type stops the bind here rather than drawing a blank row.
                throw new IllegalArgumentException("Unsupported field type: " + item.mEntityField.getType());
        }

        mEditText.setInputType(inputType);
        mEditText.setFocusable(editable);
        mEditText.setTransformationMethod(transformationMethod);
        // An icon value of 0 hides the icon.
        mTypeIcon.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
        mTypeIcon.setImageResource(icon);
        if (fontToApply == null) {
            mEditText.setText(value);
        }
        else {
            // A font span is only set when one was chosen; those values are always non-null
            // message strings.
            SpannableString spannableValue = new SpannableString(value);
            spannableValue.setSpan(fontToApply, 0, spannableValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mEditText.setText(spannableValue);
        }

        SpannableStringBuilder label = new SpannableStringBuilder();
        int start = 0;
        if (item.mEntityField.isRequiredForPageLayout()) {
            label.append("*");
            // The star is replaced on screen by the required-mark image.
            label.setSpan(mRequiredImageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = 1;

        }
        label.append(item.mEntityField.getLabel());
        // Only the label text after the mark gets the regular font.
        label.setSpan(mTypefaceRegularSpan, start, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setHint(label);
        if (editable) {
            // Text and focus listeners are only added for typed fields; dialog fields get click
            // listeners instead.
            mEditText.setOnFocusChangeListener(this);
            mEditText.addTextChangedListener(this);
        } else {
            mEditText.setOnClickListener(onClickListener);
            mTypeIcon.setOnClickListener(onClickListener);
        }

        // Runs the focus handler once to set up the hint, padding and error for the current state.
        onFocusChange(mEditText, mEditText.hasFocus());
        if (mEditText.hasFocus()) {
            // Places the cursor to the end of the text to allow the user to continue
            // typing from the last position.
            mEditText.setSelection(mEditText.length());
        }
    }

    /**
     * Clears the helper's views so they are ready to be recycled.
     * Used by the classes that extend {@link SalesforceCreateRecordViewHolder} to
     * help to make sure that all views have been cleared.
     */
    public void onUnbind() {
        // Removes the text watcher before clearing the text, so the clear is not saved into the
        // old item.
        mEditText.removeTextChangedListener(this);
        mEditText.setOnFocusChangeListener(null);
        mEditText.setText(null);
        mEditText.setTransformationMethod(null);
        mEditText.setOnClickListener(null);
        // Undoes the setFocusable(false) that read-only fields set during bind.
        mEditText.setFocusableInTouchMode(true);
        mTypeIcon.setOnClickListener(null);
        mTextInputLayout.setError(null);
        mTextInputLayout.setErrorEnabled(false);
    }
    
    private void setError(String errorMessage) {
        SpannableString error = null;
        if (!TextUtils.isEmpty(errorMessage)) {
            error = new SpannableString(errorMessage);
            error.setSpan(mTypefaceRegularSpan, 0, error.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTextInputLayout.setError(error);
        // Turning error display off also frees the space the error line took.
        if (error == null) {
            mTextInputLayout.setErrorEnabled(false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String text = ((EditText) v).getText().toString();
        boolean hasText = !TextUtils.isEmpty(text);
        // The label moves to the top text view whenever there is focus or text, and the padding
        // moves with it.
        if (hasFocus || hasText) {
            mHintTextView.setText(mHintCharSequence);
            mTextInputLayout.setPaddingRelative(0, mPaddingLarge, 0, 0);

        } else {
            mHintTextView.setText(null);
            mTextInputLayout.setPaddingRelative(0, 0, 0, mPaddingLarge);
        }

        mHintTextView.setTextColor(hasFocus ? mFocusedColor : mDefaultColor);
        mEditText.setHint(hasFocus || hasText ? null : mHintCharSequence);
        // Validation runs on every focus change so the error shown matches the current value.
        mItem.validateInput(mContext, false);
        setError(mItem.getErrorMessage(mContext));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!mUseNumberInputFormatter) {
            // Plain text is saved as text; number fields save only the parsed value.
            mItem.saveTextInput(s.toString(), null);
        } else {
            // Removes this text watcher while formatting so the formatter's own edits
            // don't trigger this callback again.
            mEditText.removeTextChangedListener(this);
            // The formatter may rewrite the text; the number is read back from it afterwards.
            mSalesforceNumberInputFormatter.formatNumberInput(s);
            mItem.saveTextInput(null, mSalesforceNumberInputFormatter.getLastValue());
            mEditText.addTextChangedListener(this);
        }

        // Clears the empty-field error once the user has entered some text.
        if (!TextUtils.isEmpty(s) && mItem.mShouldShowEmptyError) {
            mItem.mShouldShowEmptyError = false;
            setError(null);
        }
    }
}
