/*
 * Renders reference, multi-reference and multi-select picklist fields either as a label above a
 * wrap of removable pills or as an empty hint with an icon. onBind picks the layout by field type,
 * takes pill views from the listener's pool and adds them to the flow container. onUnbind must
 * hand every pill back to that pool before the holder is bound again, because onBind never clears
 * the container and would append to leftover pills. Row clicks open the matching picker through
 * the listener, and clicks on a pill's remove icon ask the listener to drop the selection whose
 * index is stored in the icon's tag.
 */
package com.calvovik.android.salesforce.records.form;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.calvovik.android.R;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;
import com.calvovik.android.ui.FlowLayout;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmPickListValueDTO;

import java.util.List;

public class SalesforceFieldPillFieldViewHolder extends SalesforceCreateRecordViewHolder
        implements View.OnClickListener {

    private TextView mFloatingHint;
    private TextView mEmptyHint;
    private FlowLayout mPillContainer;
    private ImageView mImageView;
    /**
     * Built once per holder. The drawable gets explicit bounds because an ImageSpan draws the
     * drawable at its bounds, which are empty otherwise.
     */
    private ImageSpan mRequiredImageSpan;
    private SalesforceAddRecordItem mItem;
    private View mErrorUnderline;
    private SalesforceAddRecordAdapter.Listener mListener;
    /**
     * Read once here; setupLayout puts the large padding above the empty hint in the no-options
     * state and the medium padding below it in the plain empty state.
     */
    private int mPaddingMedium;
    private int mPaddingLarge;


    public SalesforceFieldPillFieldViewHolder(View itemView) {
        super(itemView);
        mFloatingHint = (TextView) itemView.findViewById(R.id.sfdc_pill_hint_floating);
        mEmptyHint = (TextView) itemView.findViewById(R.id.sfdc_pill_hint_empty);
        mPillContainer = (FlowLayout) itemView.findViewById(R.id.sfdc_pill_container);
        mImageView = (ImageView) itemView.findViewById(R.id.sfdc_field_type_icon);
        mErrorUnderline = itemView.findViewById(R.id.error_container);

        Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_required_mark_padded_6_valencia);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mRequiredImageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

        mPaddingMedium = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
        mPaddingLarge = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
    }

    public void onBind(SalesforceAddRecordItem item,
                       SalesforceAddRecordAdapter.Listener listener) {
        mItem = item;
        mListener = listener;
        // Field types other than these three fall through without touching the layout, so their
        // hints and visibilities stay as a previous bind left them.
        switch (mItem.mEntityField.getType()) {
            case "reference":
                // add the selected reference to the view, by getting from the pool of pre
                // inflated views
                CrmDataDTO reference = mItem.mFieldReference;
                // if the reference is null, just make the view empty
                if (reference == null) {
                    setupLayout(mItem, false, false, R.drawable.ic_search_18_cadet_blue);
                } else {
                    // The icon argument is 0 because setupLayout sets the image only in the empty
                    // states and hides the icon view in the pill state.
                    setupLayout(mItem, true, false, 0);
                    SalesforcePillView pillView = mListener.getPillView();
                    String name = reference.getName();
                    // Case records show their subject instead of the name that other references
                    // display.
                    if (reference instanceof CrmCaseDTO) {
                        name = ((CrmCaseDTO) reference).getSubject();
                    }
                    // A single reference has one pill, so its remove icon reports index 0.
                    configurePillViewHolder(pillView,
                            name,
                            SalesforceUtil.getSquareDrawableForTypeId(
                                    SalesforceUtil.getTypeForObjectId(mItem.mFieldReference.getId())),
                            false,
                            0,
                            mItem.mReadOnly);
                    mPillContainer.addView(pillView);
                }
                break;
            case "reference_multi":
                // add the selected references to the view, by getting from the pool of pre inflated
                // views
                List<CrmDataDTO> relatedTos = mItem.mFieldReferences;
                // A null list and an empty list both lead to the empty layout.
                if (relatedTos != null && !relatedTos.isEmpty()) {
                    setupLayout(mItem, true, false, 0);
                    // The loop index becomes the remove-icon tag, so removing the pill for
                    // relatedTos[i] reports index i.
                    for (int i = 0; i < relatedTos.size(); i++) {
                        CrmDataDTO relatedTo = relatedTos.get(i);
                        SalesforcePillView pillView = mListener.getPillView();
                        configurePillViewHolder(pillView,
                                relatedTo.getName(),
                                SalesforceUtil.getSquareDrawableForTypeId(
                                        SalesforceUtil.getTypeForObjectId(relatedTo.getId())),
                                false,
                                i,
                                mItem.mReadOnly);
                        mPillContainer.addView(pillView);
                    }
                } else { // make the view empty
                    setupLayout(mItem, false, false, R.drawable.ic_search_18_cadet_blue);
                }
                break;
            case "multipicklist":
                // add the picked values to the view, by getting from the pool of pre inflated
                // views
                List<Pair<Integer, CrmPickListValueDTO>> selectableValues =
                        mItem.getSelectedMultiPickListValues();
                // When the field defines no picklist values at all, the no-options state is shown
                // even if selections exist, because setupLayout checks showNoAvailableOptions
                // before isPillView.
                if (mItem.mEntityField.getPickListValues() == null ||
                        mItem.mEntityField.getPickListValues().isEmpty()) {
                    setupLayout(mItem, true, true, R.drawable.ic_arrow_down_solid_16_cadet_blue);
                } else if (selectableValues == null || selectableValues.isEmpty()) { // make the view empty
                    setupLayout(mItem, false, false, R.drawable.ic_arrow_down_solid_16_cadet_blue);
                } else {
                    setupLayout(mItem, true, false, 0);
                    addWrapPills(selectableValues);
                }
                break;
        }
    }

    /**
     * Set up the hints, the icon, the error underline and the visibility of the pill container
     * based on the state of the field.
     */
    private void setupLayout(SalesforceAddRecordItem item, boolean isPillView,
                             boolean showNoAvailableOptions, int icon) {
        // Example: a required field labeled "Stage" gives the text "*Stage", and the span over
        // index 0 to 1 draws the required-mark image in place of the asterisk.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (item.mEntityField.isRequiredForPageLayout()) {
            stringBuilder.append("*");
            stringBuilder.setSpan(mRequiredImageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        stringBuilder.append(item.mEntityField.getLabel());
        // This reads mItem rather than the item parameter; every caller passes mItem, so the two
        // are the same.
        if (mItem.mShouldShowEmptyError) {
            mErrorUnderline.setVisibility(View.VISIBLE);
        } else {
            mErrorUnderline.setVisibility(View.GONE);
        }

        if (showNoAvailableOptions) {
            mFloatingHint.setVisibility(View.VISIBLE);
            mEmptyHint.setVisibility(View.VISIBLE);
            mPillContainer.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            mEmptyHint.setText(R.string.salesforce_picklist_no_options);
            mEmptyHint.setTextColor(ContextCompat.getColor(mEmptyHint.getContext(), R.color.biscay));
            mEmptyHint.setPaddingRelative(0, mPaddingLarge, 0, 0);
            mFloatingHint.setText(stringBuilder);
            mImageView.setImageResource(icon);
        } else if (isPillView) {
            mFloatingHint.setVisibility(View.VISIBLE);
            mEmptyHint.setVisibility(View.GONE);
            mPillContainer.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);
            mFloatingHint.setText(stringBuilder);
        } else {
            mFloatingHint.setVisibility(View.GONE);
            mPillContainer.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            mEmptyHint.setVisibility(View.VISIBLE);
            mEmptyHint.setTextColor(ContextCompat.getColor(mEmptyHint.getContext(), R.color.kasmir));
            mEmptyHint.setText(stringBuilder);
            mEmptyHint.setPaddingRelative(0, 0, 0, mPaddingMedium);
            mImageView.setImageResource(icon);
        }
        // Read-only rows drop the click listener so they cannot open a picker; the pill remove
        // icons are hidden separately in configurePillViewHolder.
        if (item.mReadOnly) {
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(this);
        }
    }

    private void configurePillViewHolder(SalesforcePillView pillView, String text, int iconResId,
                                         boolean matchText, int position, boolean readOnly) {
        // A zero icon means text only; multipicklist pills pass 0.
        if (iconResId == 0) {
            pillView.mTypeIcon.setVisibility(View.GONE);
        } else {
            pillView.mTypeIcon.setVisibility(View.VISIBLE);
            pillView.mTypeIcon.setImageResource(iconResId);
        }

        pillView.mTextView.setText(text);

        // Giving the text weight 1 and zero width makes it take the space left over in the pill's
        // horizontal LinearLayout after the icons are measured.
        LinearLayout.LayoutParams params2 =
                (LinearLayout.LayoutParams) pillView.mTextView.getLayoutParams();
        params2.weight = 1.0f;
        params2.width = 0;
        pillView.mTextView.setLayoutParams(params2);

        ViewGroup.LayoutParams params = pillView.getLayoutParams();
        // Picklist pills pass matchText true and wrap their content, so several can share a row of
        // the flow layout; reference pills fill the parent width.
        params.width = matchText ? ViewGroup.LayoutParams.WRAP_CONTENT :
                ViewGroup.LayoutParams.MATCH_PARENT;
        pillView.setLayoutParams(params);

        if (readOnly) {
            pillView.mRemoveIcon.setVisibility(View.GONE);
        } else {
            pillView.mRemoveIcon.setVisibility(View.VISIBLE);
            // The holder is also the listener for remove icons; onClick tells these apart from row
            // clicks by the view id.
            pillView.mRemoveIcon.setOnClickListener(this);
            // The tag carries the index that onClick passes to removePickedItem.
            pillView.mRemoveIcon.setTag(position);
        }
    }

    /**
     * Add a pill for each picked value, each pill consisting of the value's name and a remove icon
     * tagged with the value's index.
     */
    private void addWrapPills(List<Pair<Integer, CrmPickListValueDTO>> names) {
        // Pills are appended in the order of the selected values.
        for (Pair<Integer, CrmPickListValueDTO> name : names) {
            SalesforcePillView pillView = mListener.getPillView();
            // name.first is the value's index from getSelectedMultiPickListValues, not its place
            // in this list, so removal targets the right value. Read-only items hide the remove
            // icon.
            configurePillViewHolder(pillView, name.second.getName(), 0, true, name.first,
                    mItem.mReadOnly);
            mPillContainer.addView(pillView);
        }
    }

    @Override
    public void onUnbind() {
        // Only these three types add pills, so every other type has nothing to release.
        switch (mItem.mEntityField.getType()) {
            case "reference":
            case "reference_multi":
            case "multipicklist":
                // release all the views into the SalesforcePillView pool
                while (mPillContainer.getChildCount() != 0) {
                    SalesforcePillView pillView =
                            (SalesforcePillView) mPillContainer.getChildAt(0);
                    mPillContainer.removeView(pillView);
                    // The pill is detached before it goes back to the pool, since getPillView can
                    // hand it to another holder and a view can have only one parent.
                    mListener.recyclePillView(pillView);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Any clicked view whose id is not container is treated as a pill remove icon.
        if (v.getId() == R.id.container) {
            switch (mItem.mEntityField.getType()) {
                case "reference":
                    // The last argument tells the listener whether the field accepts one reference
                    // (false) or several (true).
                    mListener.onReferenceFieldClicked(mItem, getAdapterPosition(), false);
                    break;
                case "reference_multi":
                    mListener.onReferenceFieldClicked(mItem, getAdapterPosition(), true);
                    break;
                case "multipicklist":
                    mListener.onMultiPickListFieldClicked(mItem, getAdapterPosition());
                    break;
            }
        } else {
            // the remove icon of a pill was clicked, so remove the picked item
            mListener.removePickedItem(getAdapterPosition(), (Integer) v.getTag());
        }
    }
}
