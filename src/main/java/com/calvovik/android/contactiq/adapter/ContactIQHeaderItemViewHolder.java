/*
 * A section header row that shows a title and recolors a gradient fade layer in its background to
 * the adapter item's background color.
 */
package com.calvovik.android.contactiq.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQAdapterItem;
import com.calvovik.android.contactiq.ContactIQPropertyListItem;

public class ContactIQHeaderItemViewHolder extends AbstractContactIQPropertyViewHolder {

    private TextView mHeaderTitleLabel;
    private GradientDrawable mFadeDrawable;

    public ContactIQHeaderItemViewHolder(View view) {
        super(view);
        mHeaderTitleLabel = (TextView) view.findViewById(R.id.contact_iq_header_title);
        // The fade layer is found only when the background is a LayerDrawable with exactly three
        // layers whose third layer is a GradientDrawable; otherwise mFadeDrawable stays null and
        // bind only sets the title.
        if (view.getBackground() instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) view.getBackground();
            if (layerDrawable.getNumberOfLayers() == 3) {
                Drawable drawable = layerDrawable.getDrawable(2);
                if (drawable instanceof GradientDrawable) {
                    mFadeDrawable = (GradientDrawable) drawable;
                    // mutate gives this drawable its own state, so setColor in bind does not
                    // recolor other views inflated from the same resource.
                    mFadeDrawable.mutate();
                }
            }
        }
    }

    @Override
    public void bind(ContactIQAdapterItem adapterItem, boolean isLast) {
        ContactIQPropertyListItem item = adapterItem.getContactIQPropertyListItem();
        mHeaderTitleLabel.setText(item.getTitle());

        if (mFadeDrawable != null) {
            mFadeDrawable.setColor(adapterItem.mBackgroundColor);
        }
    }
}
