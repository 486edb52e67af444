/*
 * Draws an object-type icon inside a rounded, colored square. Without icon info it shows a local
 * drawable picked from the record id's type. With info but no URL it shows a generic custom
 * drawable on the info's color. With a URL it clears the image, sets the color and lets Picasso
 * load the image into this view as its Target. A failed load falls back to the type drawable with
 * no background.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvovik.android.R;
import com.salesforce.network.model.ThemeIconInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SalesforceIconView extends FrameLayout implements Target {
    ImageView mIcon;
    ShapeDrawable mBackground;
    String mRecordId;

    public SalesforceIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }


    private void init(Context ctx) {
        float radii =
                ctx.getResources().getDimension(R.dimen.icon_corner_radius);

        FrameLayout.inflate(ctx, R.layout.salesforce_icon_view, this);

        mIcon = (ImageView) findViewById(R.id.sfdc_object_type_icon);

        // Eight radii give x and y values for the four corners. Null inset and inner shapes make a
        // solid filled rectangle.
        mBackground =
                new ShapeDrawable(new RoundRectShape(new float[]{radii, radii, radii, radii, radii, radii, radii, radii},
                        null, null));
    }

    public void setIconInfo(ThemeIconInfo iconInfo, String recordId) {

        // Kept so onBitmapFailed can choose the same fallback drawable later.
        mRecordId = recordId;
        if (iconInfo == null) {
            int resId = SalesforceUtil.getSquareDrawableForTypeId(SalesforceUtil
                    .getTypeForObjectId(recordId));
            mIcon.setImageDrawable(getResources().getDrawable(resId));
        } else {
            if (iconInfo.getIconUrl() == null) {
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.custom_120));
                // The color must be hex digits without the hash sign. Color.parseColor throws
                // IllegalArgumentException on anything it cannot parse.
                mBackground.getPaint().setColor(Color.parseColor("#" + iconInfo.getColor()));
                setBackground(mBackground);
            } else {
                // Cleared so an image shown earlier in this view is not displayed while the new
                // one loads.
                mIcon.setImageDrawable(null);
                mBackground.getPaint().setColor(Color.parseColor("#" + iconInfo.getColor()));
                setBackground(mBackground);
                // The result arrives later in onBitmapLoaded or onBitmapFailed.
                Picasso.with(getContext()).load(iconInfo.getIconUrl()).into(this);
            }
        }
    }

    public void setImageResource(int resourceId) {
        // Removes any colored square left by an earlier setIconInfo.
        setBackground(null);
        mIcon.setImageResource(resourceId);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mIcon.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A failed download drops the colored square so the type drawable stands alone.
        setBackground(null);
        int resId = SalesforceUtil.getSquareDrawableForTypeId(SalesforceUtil
                .getTypeForObjectId(mRecordId));

        mIcon.setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
            /* Nothing currently */
    }
}
