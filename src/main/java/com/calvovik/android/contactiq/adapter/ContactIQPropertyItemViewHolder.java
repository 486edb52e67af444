/*
 * A property value row that shows the display text and icon of a ContactIQPropertyListItem, and
 * reports taps and long presses to the adapter listener along with the property from the latest
 * bind.
 */
package com.calvovik.android.contactiq.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQAdapterItem;
import com.calvovik.android.contactiq.ContactIQPropertyListAdapter;
import com.calvovik.android.contactiq.ContactIQPropertyListItem;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.ContactIQPropertyDTO;

public class ContactIQPropertyItemViewHolder extends AbstractContactIQPropertyViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    private ContactIQPropertyListAdapter.Listener mListener;
    private Context mContext;
    private TextView mValueLabel;
    private ImageView mValueIcon;
    /**
     * Property from the latest bind; for a null input it is the empty DTO created by
     * ContactIQPropertyListItem.
     */
    private ContactIQPropertyDTO mProperty;

    public ContactIQPropertyItemViewHolder(View itemView, Context context,
            ContactIQPropertyListAdapter.Listener listener) {
        super(itemView);
        mContext = context;
        mListener = listener;
        mValueLabel = (TextView) itemView.findViewById(R.id.contact_iq_property_value);
        mValueIcon = (ImageView) itemView.findViewById(R.id.contact_iq_property_icon);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void bind(ContactIQAdapterItem adapterItem, boolean isLastInSection) {
        ContactIQPropertyListItem item = adapterItem.getContactIQPropertyListItem();
        mValueLabel.setText(item.getDisplayValue());
        // The resource id is 0 for social and unlisted properties; it is set on every bind before
        // any remote icon is requested.
        mValueIcon.setImageResource(item.getIcon());
        mProperty = item.getProperty();

        if (item.getIconUrl() != null) {
            // Only social rows carry a URL; the remote icon is loaded into the same ImageView,
            // with ic_social_group given to the helper.
            PicassoHelper.loadRoundedCorner(mContext, item.getIconUrl(), R.drawable.ic_social_group, mValueIcon);
        }

        // If the item is the last item in a section, use rounded bottom corners.
        itemView.setBackground(ContextCompat.getDrawable(mContext, isLastInSection ?
                R.drawable.selector_shape_bordered_rounded_bottom_corners_rect_white_background :
                R.drawable.selector_shape_bordered_left_right_rect_white_background));
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onPropertyClicked(mProperty);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mListener != null) {
            mListener.onPropertyLongClicked(mProperty);
            return true;
        }
        return false;
    }
}
