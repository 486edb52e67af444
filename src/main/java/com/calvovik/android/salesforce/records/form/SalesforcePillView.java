/*
 * A horizontal, rounded pill that inflates its own children and exposes the type icon, the text
 * and the remove icon for the pill field holder to configure. Both constructors run the same init,
 * so pills made in code and pills made from XML look the same.
 */
package com.calvovik.android.salesforce.records.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;

public class SalesforcePillView extends LinearLayout {
    public TextView mTextView;
    public ImageView mTypeIcon;
    public ImageView mRemoveIcon;

    public SalesforcePillView(Context context) {
        super(context);
        init(context);
    }

    public SalesforcePillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Default params are set here so callers can read and change getLayoutParams() before the
        // pill has a parent, as configurePillViewHolder does.
        setLayoutParams(generateDefaultLayoutParams());
        setBackground(
                ContextCompat.getDrawable(context, R.drawable.link_water_shape_rounded_rect));
        setGravity(Gravity.CENTER_VERTICAL);
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.padding_large), 0, 0, 0);
        // Inflating with this view as the root attaches the layout's views inside the pill, so the
        // findViewById calls below can find them.
        inflate(context, R.layout.sfdc_pill_item_wrap, this);
        mTypeIcon = (ImageView) findViewById(R.id.sfdc_object_type_icon);
        mTextView = (TextView) findViewById(R.id.sfdc_field_text_view);
        mRemoveIcon = (ImageView) findViewById(R.id.sfdc_field_remove_icon);
    }

}
