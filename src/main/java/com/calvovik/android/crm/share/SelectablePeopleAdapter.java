/*
 * Backs a list of checkable people, each shown with name, email and a rounded avatar. When a
 * second person is added, a synthetic Everyone entry goes in at index 0; checking it sets every
 * other person to the same state, and unchecking any row clears it. Positions travel through each
 * row view's tag: getView writes the position and onClick reads it to update the matching
 * SelectablePerson. mDisableListener makes onClick return early while getView or
 * setEveryoneSelected run. getSelectionValues reports the choices without the Everyone entry.
 */
package com.calvovik.android.crm.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvovik.android.R;
import com.calvovik.android.ui.RIQCheckedTextView;
import com.calvovik.android.ui.RoundedCornerDrawable;

import java.util.ArrayList;
import java.util.List;

public class SelectablePeopleAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Rows in display order; index 0 holds the Everyone entry whenever there are two or more
     * people.
     */
    private final List<SelectablePerson> mList = new ArrayList<SelectablePerson>();
    private Context mContext;
    /**
     * Set while getView or setEveryoneSelected change check states, so onClick does nothing during
     * that time.
     */
    private boolean mDisableListener = false;

    public SelectablePeopleAdapter(Context context) {
        mContext = context;
    }

    /**
     * Data for one row; mEveryone marks the synthetic entry that stands for all other rows.
     */
    public static class SelectablePerson {
        String mName;
        String mEmail;
        boolean mEveryone;
        boolean mSelected;
        Bitmap mPhoto;
    }

    public void onClick(View view) {
        if (mDisableListener) {
            return;
        }

        RIQCheckedTextView gcb = ((RIQCheckedTextView) view);
        // The tag is the Integer position written by getView when the row was set up.
        int pos = (Integer)(gcb.getTag()); // HACK: Position is set in the checkbox's tag when we build the list

        SelectablePerson person = this.getItem(pos);
        // Copies the checkbox's current checked state into the person.
        person.mSelected = gcb.isChecked();
        android.util.Log.d("SelectablePeopleAdapter", "Checking/Clicking " + person.mName + " to "+ person.mSelected);

        // Unchecking any row, Everyone included, clears the Everyone entry at index 0 when the
        // list has more than one row.
        if (!gcb.isChecked() && getCount() > 1) {
            // turn off the Everyone checkbox
            getItem(0).mSelected = false;
            notifyDataSetChanged();
        }

        // Checking or unchecking Everyone sets every other row to the same state and redraws.
        if (person.mEveryone) {
            toggleEveryone(person.mSelected);
        }
    }

    public SelectablePerson getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return mList.size();
    }

    /**
     * Returns one flag per real person in list order, skipping index 0 when the list can hold
     * Everyone. With Everyone plus two people, count drops from 3 to 2 and the values come from
     * items 1 and 2; a single row returns just its own flag.
     */
    public boolean[] getSelectionValues() {
        int count = getCount();
        if (count == 0) {
            return new boolean[0];
        }
        int index = 0;
        if (count > 1) {
            count--;
            index = 1; // Skip "Everyone"
        }
        boolean[] values = new boolean[count];
        for (int i=0; i<count; i++) {
            values[i] = getItem(index).mSelected;
            index++;
        }
        return values;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        RIQCheckedTextView checkedTextView;
        // Check to see if there is already a view to reuse.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.riq_checked_text_view_list_item, parent, false);
            // The listener goes on the row view itself, which is the RIQCheckedTextView that
            // onClick casts.
            convertView.setOnClickListener(this);
        }

        mDisableListener = true; // Don't process setChecked above with notification to listener
        checkedTextView = (RIQCheckedTextView) convertView;
        SelectablePerson person = getItem(position);
        // find out if we've set up the current checked text view item or not
        if (convertView.getTag() != null && (Integer)convertView.getTag() == position) {
            checkedTextView.setChecked(person.mSelected);
            mDisableListener = false;
            return checkedTextView;
        }

        checkedTextView.setTitleTextViewPadding(0,0,0,0);
        checkedTextView.setTitleTextColor(mContext.getResources().getColor(R.color.grey_minus3));
        checkedTextView.setTitleText(person.mName);
        checkedTextView.setSubtitleTextColor(mContext.getResources().getColor(R.color.neutral_minus2));
        checkedTextView.setSubtitleText(person.mEmail);
        // onClick relies on this tag to find the person.
        checkedTextView.setTag((Integer)position); // Store index in position so we can set the value back to the list
        checkedTextView.setChecked(person.mSelected);
        android.util.Log.d("SelectablePeopleAdapter", "Showing " + person.mName + " as " + person.mSelected);

        int width = mContext.getResources().getDimensionPixelSize(R.dimen.contact_view_image_width);
        checkedTextView.setImageWidthAndHeight(width, width);
        RoundedCornerDrawable d;
        // Picks the group icon for Everyone, the person's photo with rounded corners when one is
        // given, or else a default contact picture.
        if (person.mEveryone) {
            d = RoundedCornerDrawable
                    .fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_social_group));
        }
        else if (person.mPhoto != null) {
            float radius = mContext.getResources().getDimensionPixelSize(R.dimen.avatar_corner_radius);
            d = RoundedCornerDrawable.fromBitmap(person.mPhoto)
                    .setScaleType(ImageView.ScaleType.FIT_CENTER)
                    .setCornerRadius(radius);
        }
        else {
            d = RoundedCornerDrawable
                    .fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_picture));
        }
        checkedTextView.setImageDrawable(d);
        checkedTextView.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

        mDisableListener = false;
        return checkedTextView;
    }

    /**
     * Changes only the Everyone entry's stored state and does not redraw; it does nothing with
     * fewer than two rows or when index 0 is not Everyone.
     */
    public void setEveryoneSelected(boolean state) {
        if (mList.size() > 1) {
            mDisableListener = true;
            SelectablePerson person = getItem(0);
            if ( person.mEveryone ) {
                person.mSelected = state;
            }
            mDisableListener = false;
        }
    }

    public void toggleEveryone(boolean state) {
        // Starts at 1 so the Everyone entry keeps its own state while every later row takes the
        // new one.
        for (int index = 1; index<getCount(); index++) {
            SelectablePerson person = getItem(index);
            person.mSelected = state;
            android.util.Log.d("SelectablePeopleAdapter", "Everyone toggle caused " + person.mName + " to switch to "+ person.mSelected);
        }

        notifyDataSetChanged();
    }

    public void add(String name, String email, Bitmap photo, boolean selected) {
        // Adding a second person first inserts Everyone at index 0, so the list becomes Everyone,
        // first, second; later adds just append.
        if (getCount() == 1) {
            SelectablePerson person = new SelectablePerson();
            person.mEveryone = true;
            person.mName = mContext.getResources().getString(R.string.share_settings_everyone);
            person.mSelected = false;
            mList.add(0, person);
            android.util.Log.d("SelectablePeopleAdapter", "Added everyone as false");
        }

        // Without a name, the email's text before the first '@' is used, so an email starting
        // 'jo@' gives the name 'jo'.
        if (name == null && email != null && email.indexOf('@') > -1) {
            String[] parts = email.split("@");
            name = parts[0];
        }

        SelectablePerson person = new SelectablePerson();
        person.mName = name;
        person.mEmail = email;
        person.mPhoto = photo;
        person.mSelected = selected;
        mList.add(person);
        android.util.Log.d("SelectablePeopleAdapter", "Added " + name + " as " + selected);
    }
}
