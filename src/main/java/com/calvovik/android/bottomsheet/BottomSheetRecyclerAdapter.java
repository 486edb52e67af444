/*
 * Binds each BottomSheetItem to a list row showing its title, optional subtitle, optional icon and
 * an end image, and passes row taps back to the picker. The view holder does the work: it reads
 * the picker mode once when it is created and then, in onBind, chooses the text style from whether
 * a subtitle is present, the colour from the disabled flag, and the end image from the mode.
 */
package com.calvovik.android.bottomsheet;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.ui.TypefaceUtil;

import java.util.List;

public class BottomSheetRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, so flags the picker changes on these items show after a
     * notifyItemChanged.
     */
    private List<BottomSheetItem> mItems;

    public interface RecyclerViewListener {
        void onListItemClick(int position);
    }

    private RecyclerViewListener mListener;

    private
    @BottomSheetDialogFragmentPicker.BottomSheetPickerMode
    int mPickerType;

    public BottomSheetRecyclerAdapter(Context context, int pickerType, List<BottomSheetItem> items, RecyclerViewListener listener) {
        mPickerType = pickerType;
        mItems = items;
        mListener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bottom_sheet_dialog_list_item, parent, false);
        // Each holder keeps the mode and the listener, so onBind and onClick need no reference
        // back to the adapter.
        return new ViewHolder(view, mPickerType, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).onBind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * Resolves its views and two typefaces once in the constructor and reuses them each time the
     * row is bound again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView mIcon;
        public TextView mTitleTextView;
        public TextView mSubtitleTextView;
        public ImageView mEndImage;
        private Typeface mTypefaceRegular;
        private Typeface mTypefaceBold;
        private int mPickerType;
        private RecyclerViewListener mListener;

        public ViewHolder(View itemView, int pickerType, RecyclerViewListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            mIcon = itemView.findViewById(R.id.bottom_sheet_image);
            mTitleTextView = itemView.findViewById(R.id.bottom_sheet_item_text_title);
            mSubtitleTextView = itemView.findViewById(R.id.bottom_sheet_item_text_subtitle);
            mEndImage = itemView.findViewById(R.id.bottom_sheet_item_check);

            Context context = itemView.getContext();
            // Regular is used for rows without a subtitle and bold for rows with one; both names
            // come from string resources.
            mTypefaceRegular = TypefaceUtil.getInstance(context).getTypeface(context.getString(R.string.font_primary_regular));
            mTypefaceBold = TypefaceUtil.getInstance(context).getTypeface(context.getString(R.string.font_primary_bold));

            mPickerType = pickerType;
            mListener = listener;
        }

        /**
         * Every branch sets visibility, typeface, size and colour both ways, so a recycled row
         * keeps none of these from an item it showed before.
         */
        public void onBind(BottomSheetItem bottomSheetItem) {
            mTitleTextView.setText(bottomSheetItem.mTitle);
            mSubtitleTextView.setText(bottomSheetItem.mSubtitle);

            // Populate the image
            mIcon.setVisibility((bottomSheetItem.mIcon == 0) ? View.GONE : View.VISIBLE);
            // Tinting needs both a non-zero tint and a non-zero icon. Only a GradientDrawable
            // receives the colour, and the drawable is then used as the row's background.
            if (bottomSheetItem.mIconTintColor != BottomSheetItem.DEFAULT_NON_TINTED_COLOR &&
                    bottomSheetItem.mIcon != BottomSheetItem.DEFAULT_NON_TINTED_COLOR) {

                Drawable mutatedDrawable = ContextCompat.getDrawable(mIcon.getContext(), bottomSheetItem.mIcon);
                if (mutatedDrawable instanceof GradientDrawable) {
                    ((GradientDrawable) mutatedDrawable).setColor(bottomSheetItem.mIconTintColor);
                }
                mIcon.setBackground(mutatedDrawable);
            }
            // The same resource is also set as the foreground image; an id of 0 leaves the view
            // with no image.
            mIcon.setImageResource(bottomSheetItem.mIcon);

            // Rows without a subtitle use regular 16 sp text with the subtitle hidden; rows with
            // one use bold 14 sp text.
            if (TextUtils.isEmpty(bottomSheetItem.mSubtitle)) {
                mTitleTextView.setTypeface(mTypefaceRegular);
                mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mSubtitleTextView.setVisibility(View.GONE);
            } else {
                mTitleTextView.setTypeface(mTypefaceBold);
                mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                mSubtitleTextView.setVisibility(View.VISIBLE);
            }

            // Only the text colour changes; onClick still reports taps on disabled rows.
            if (bottomSheetItem.mDisabled) {
                mTitleTextView.setTextColor(ContextCompat.getColor(mTitleTextView.getContext(), R.color.cadet_blue));
                mSubtitleTextView.setTextColor(ContextCompat.getColor(mSubtitleTextView.getContext(), R.color.cadet_blue));
            } else {
                mTitleTextView.setTextColor(ContextCompat.getColor(mTitleTextView.getContext(), R.color.biscay));
                mSubtitleTextView.setTextColor(ContextCompat.getColor(mSubtitleTextView.getContext(), R.color.biscay));
            }

            // Standard mode shows the item's own end icon, hidden when it is 0. The other modes
            // show a check mark on selected items only.
            switch (mPickerType) {
                case BottomSheetDialogFragmentPicker.MODE_STANDARD:
                    mEndImage.setImageResource(bottomSheetItem.mEndIcon);
                    mEndImage.setVisibility(bottomSheetItem.mEndIcon != 0 ? View.VISIBLE : View.GONE);
                    break;
                case BottomSheetDialogFragmentPicker.MODE_MULTI_SELECT:
                case BottomSheetDialogFragmentPicker.MODE_SINGLE_SELECT:
                // An unknown mode is drawn the same way as the selection modes.
                default:
                    // Check mark
                    mEndImage.setImageResource(R.drawable.ic_checkmark_16_color_primary);
                    mEndImage.setVisibility(bottomSheetItem.mSelected ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position, which is the index into the picker's
            // item list.
            mListener.onListItemClick(getAdapterPosition());
        }
    }
}
