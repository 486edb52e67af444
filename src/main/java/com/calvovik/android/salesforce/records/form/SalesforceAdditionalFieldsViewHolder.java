package com.calvovik.android.salesforce.records.form;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.android.mail.text.LinkStyleSpan;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;

/**
 * A view holder that displays the message indicating the number of additional fields available and
 * a link to display the additional fields.
 */
public class SalesforceAdditionalFieldsViewHolder extends SalesforceCreateRecordViewHolder
        implements View.OnClickListener {

    TextView mTextView;
    SalesforceAddRecordAdapter.Listener mListener;

    /**
     * Creates a new view holder for with the itemView provided.
     * @param itemView the view to display.
     */
    public SalesforceAdditionalFieldsViewHolder(View itemView) {
        super(itemView);
        // The layout root must itself be a TextView, or this cast fails.
        mTextView = (TextView)itemView;
        // Without a link movement method the clickable span in the text would not react to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Binds the data from the item to the corresponding views.
     * @param item the item that holds the data to display in the view.
     */
    @Override
    public void onBind(SalesforceAddRecordItem item, SalesforceAddRecordAdapter.Listener listener) {
        // Kept so the link's click can be sent on to the listener.
        mListener = listener;

        Context context = mTextView.getContext();
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // for example 3 gives the plural text for 3.
        SpannableStringBuilder addFields = new SpannableStringBuilder(context.getResources().getQuantityString(R.plurals.sfdc_n_additional_fields,
                    item.mAdditionalFieldCount,
                    item.mAdditionalFieldCount));

        addFields.append("\n");

        SpannableString showAllFields = new SpannableString(context.getString(R.string.sfdc_show_all_fields));
        // This holder is the span's click target, so a tap reaches onClick below.
        showAllFields.setSpan(new LinkStyleSpan(this), 0, showAllFields.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        addFields.append(showAllFields);

        mTextView.setText(addFields);
    }

    /**
     * Called when the user clicks in the link to show the additional fields to the user on the form.
     * @param v the view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Requires onBind to have run first, since mListener is only set there.
        mListener.onShowAllFields();
    }

    /**
     * Called when the holder view is recycled. Nothing needs to be released here.
     */
    @Override
    public void onUnbind() {

    }
}
