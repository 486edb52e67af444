package com.calvovik.android.bottomsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;

/**
 * Item to use with {@link BottomSheetDialogFragmentPicker} to create pickers.
 * <p>
 * For XML resources use <code>array</code>.
 */

public class BottomSheetItem implements Parcelable {

    /**
     * Zero also marks "no icon" and "no callback value" elsewhere in this package.
     */
    public static final int DEFAULT_NON_TINTED_COLOR = 0;

    public String mTitle;
    public String mSubtitle;
    public @DrawableRes int mIcon;
    public @ColorInt int mIconTintColor;
    public boolean mSelected;
    public boolean mDisabled;
    public int mCallbackValue;
    public String mCallbackName;
    /**
     * Written to the parcel, so it is kept when the picker restores its items;
     * mDisabled is kept the same way.
     */
    public int mEndIcon;

    /**
     * Read items from arrays. These arrays should have the same size.
     * This does not support subtitle.
     *
     * @param context  to resolve titles in string resources
     * @param titleRes String array for titles
     * @param iconRes  TypedArray (becomes Integer list later) for icons
     * @param valueRes Values for method selection
     */
    public static ArrayList<BottomSheetItem> fromArrayResources(Context context, @ArrayRes int titleRes,
                                                                @ArrayRes int iconRes, @ArrayRes int valueRes) {

        // The titles array decides the item count; icon and value arrays are indexed by the same
        // positions.
        TypedArray stringArray = context.getResources().obtainTypedArray(titleRes);

        TypedArray iconArray = null;
        // A 0 resource id means the array is absent, so every item gets 0 for that field.
        if (iconRes != 0) {
            iconArray = context.getResources().obtainTypedArray(iconRes);
        }

        TypedArray valueArray = null;
        if (valueRes != 0) {
            valueArray = context.getResources().obtainTypedArray(valueRes);
        }

        ArrayList<BottomSheetItem> items = new ArrayList<>(stringArray.length());

        for (int i = 0; i < stringArray.length(); i++) {
            @DrawableRes int drawableRes = 0;
            if (iconArray != null) {
                drawableRes = iconArray.getResourceId(i, 0);
            }

            @StringRes int stringRes = stringArray.getResourceId(i, 0);

            @IntegerRes int valueResInt = 0;
            if (valueArray != null) {
                // Stores the integer resource id itself as the callback value, not the integer it
                // names.
                valueResInt = valueArray.getResourceId(i, 0);
            }

            items.add(new BottomSheetItem(context, stringRes, drawableRes, valueResInt));
        }

        // TypedArrays are pooled and must be recycled after use.
        stringArray.recycle();

        if (iconArray != null) {
            iconArray.recycle();
        }

        if (valueArray != null) {
            valueArray.recycle();
        }

        return items;
    }

    /**
     * Bottom sheet item with icon, with or without fill color
     *
     * @param title      title to show
     * @param icon       icon to use
     * @param fillColor
     * @param isSelected
     */
    public BottomSheetItem(String title, @DrawableRes int icon, @ColorInt int fillColor, boolean isSelected) {
        // Without a callback value or name, only a catch-all callback method can handle this item.
        this(title, null, icon, fillColor, isSelected, DEFAULT_NON_TINTED_COLOR, "");
    }

    public BottomSheetItem(String title, @DrawableRes int icon, boolean isSelected) {
        this(title, null, icon, isSelected);
    }

    public BottomSheetItem(String title, String subtitle, @DrawableRes int icon, boolean isSelected) {
        this(title, subtitle, icon, DEFAULT_NON_TINTED_COLOR, isSelected, DEFAULT_NON_TINTED_COLOR, "");
    }

    /**
     * Item with icon from resources, with callback value
     *
     * @param context       context to resolve title
     * @param titleRes      title from string resource
     * @param icon          icon from drawable resource
     * @param callbackValue value of callback to trigger on click
     */
    public BottomSheetItem(Context context, @StringRes int titleRes, @DrawableRes int icon, @IntegerRes int callbackValue) {
        this(context.getString(titleRes), null, icon, DEFAULT_NON_TINTED_COLOR, false, callbackValue, "");
    }

    /**
     * Bottom sheet item where only text is used, with callback value
     *
     * @param context       context to resolve title
     * @param titleRes      title from string resource
     * @param callbackValue value of callback to trigger on click
     * @param isSelected    set the item as selected
     */
    public BottomSheetItem(Context context, @StringRes int titleRes, @IntegerRes int callbackValue, boolean isSelected) {
        this(context.getString(titleRes), null, DEFAULT_NON_TINTED_COLOR, DEFAULT_NON_TINTED_COLOR, isSelected, callbackValue, "");
    }

    /**
     * Bottom sheet item with all params
     *
     * @param title         item title
     * @param subtitle      item subtitle
     * @param icon          drawable resource ID for the item image
     * @param fillColor     optional color to tint the circle containing the drawable
     * @param selected      whether the item is selected
     * @param callbackValue resource id to differentiate callback, in case of callback on item clicks
     * @param callbackName  text identifier for callback, in case of callback on item clicks
     */
    public BottomSheetItem(String title, String subtitle, @DrawableRes int icon, @ColorInt int fillColor, boolean selected, @IntegerRes int callbackValue, String callbackName) {
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mIcon = icon;
        this.mIconTintColor = fillColor;
        this.mSelected = selected;
        this.mCallbackValue = callbackValue;
        this.mCallbackName = callbackName;
    }

    /**
     * Read order must match writeToParcel field for field.
     */
    protected BottomSheetItem(Parcel in) {
        mTitle = in.readString();
        mSubtitle = in.readString();
        mIcon = in.readInt();
        mIconTintColor = in.readInt();
        mCallbackValue = in.readInt();
        mCallbackName = in.readString();
        mSelected = in.readByte() != 0;
        mDisabled = in.readByte() != 0;
        mEndIcon = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeInt(mIcon);
        dest.writeInt(mIconTintColor);
        dest.writeInt(mCallbackValue);
        dest.writeString(mCallbackName);
        dest.writeByte((byte) (mSelected ? 1 : 0));
        dest.writeByte((byte) (mDisabled ? 1 : 0));
        dest.writeInt(mEndIcon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BottomSheetItem> CREATOR = new Creator<BottomSheetItem>() {
        @Override
        public BottomSheetItem createFromParcel(Parcel in) {
            return new BottomSheetItem(in);
        }

        @Override
        public BottomSheetItem[] newArray(int size) {
            return new BottomSheetItem[size];
        }
    };
}
