/*
 * An ArrayAdapter of users for an "@" mention dropdown. It keeps mItems for rendering and
 * mAllItems as the pool to filter, alongside the base adapter's own storage, and add skips users
 * that match by profile id. The filter acts only on text starting with '@', matches description
 * prefixes without regard to case, and replaces the shown items. A picked user becomes
 * "@description" wrapped in a UserPickerSpan that carries the user object.
 * GenericCharacterTokenizer splits MultiAutoCompleteTextView input on one delimiter character.
 */
package com.calvovik.android.crm.entitylist;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * Populates User profile picker adapter
 */
public class UserPickerAdapter extends ArrayAdapter<UserPickerViewDTO> {
    /**
     * mItems follows the base adapter's items for getView and is emptied by clear(). mAllItems is
     * not emptied by clear, so filtering keeps its pool, and it is locked because Filter runs
     * performFiltering on a worker thread.
     */
    private ArrayList<UserPickerViewDTO> mItems = new ArrayList<>();
    private ArrayList<UserPickerViewDTO> mAllItems = new ArrayList<>();

    Filter pickerFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object influence) {
            // The text inserted on selection: for description "Ann Lee" it is "@Ann Lee", with the
            // span covering all 8 characters.
            UserPickerViewDTO reference = (UserPickerViewDTO) influence;
            String autocompleteValue = "@" + reference.getPrettyDescription();
            SpannableString sb = new SpannableString(autocompleteValue);
            sb.setSpan(new UserPickerSpan(reference, getContext()), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. A result with count 0, such as no match or a constraint
            // without '@', leaves the current list unchanged. Re-adding goes through add's
            // duplicate check.
            ArrayList<UserPickerViewDTO> newItems = (ArrayList<UserPickerViewDTO>) results.values;
            if (results.count > 0) {
                clear();
                for (UserPickerViewDTO user : newItems) {
                    add(user);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<UserPickerViewDTO> suggestions = new ArrayList<>();
            Filter.FilterResults filterResults = new Filter.FilterResults();
            // Only constraints starting with '@' are matched; any other constraint returns empty
            // results.
            if (constraint != null) {
                if(constraint.charAt(0) == '@') {
                    CharSequence filterPattern = constraint.subSequence(1, constraint.length());
                    suggestions.clear();
                    ArrayList<UserPickerViewDTO> allItems;
                    // The copy is taken under the lock so iteration does not overlap add or remove
                    // changing the list.
                    synchronized (mAllItems) {
                        allItems = new ArrayList<>(mAllItems);
                    }
                    for (UserPickerViewDTO user : allItems) {
                        // Example: "@an" gives the pattern "an", which matches "Ann Lee" and
                        // "ANDREW" but not "Dan"; Locale.US keeps lowercasing independent of the
                        // device locale.
                        if (user.getPrettyDescription().toLowerCase(Locale.US).startsWith(filterPattern.toString().toLowerCase(Locale.US))) {
                            suggestions.add(user);
                        }
                    }
                    filterResults = new Filter.FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
            }

            return filterResults;
        }
    };

    public UserPickerAdapter(Context context) {
        super(context, R.layout.simple_dropdown);

        // Default to "all" view
        UserPickerViewDTO allUsers = new UserPickerViewDTO();
        allUsers.setName("all");
        add(allUsers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled view is given, and sets a white background on it.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_dropdown, parent, false);
            convertView.setBackgroundResource(android.R.color.white);
        }
        // Reads from mItems rather than getItem, so mItems must stay in step with the base
        // adapter's positions.
        UserPickerViewDTO user = mItems.get(position);
        if (user != null) {
            TextView nameTV = (TextView) convertView.findViewById(android.R.id.text1);
            ImageView imgView = (ImageView) convertView.findViewById(R.id.picker_person_icon);
            String url = NetworkUtil.getWebUrl(user.getImgUrl());
            PicassoHelper.loadRoundedCorner(getContext(), url, R.drawable.ic_contact_picture, imgView);
            nameTV.setText(user.getPrettyDescription());
        }
        return convertView;
    }

    /**
     * Adds the user unless one with the same profile id, or another one without
     * a profile id, is already present.
     *
     *  @param user the user we want to add
     */
    @Override
    public void add(UserPickerViewDTO user) {
        // A user is a duplicate when both profile ids are non-empty and equal, or when both are
        // empty. Example: with "u1" present, adding "u1" is skipped, while an empty-id user is
        // added only if no empty-id user is there yet.
        boolean override = false;
        for (UserPickerViewDTO oldUser : mItems) {
            if (!TextUtils.isEmpty(oldUser.getProfileId()) && !TextUtils.isEmpty(user.getProfileId())) {
                if (oldUser.getProfileId().equals(user.getProfileId())) {
                    override = true;
                    break;
                }
            } else if (TextUtils.isEmpty(oldUser.getProfileId()) && TextUtils.isEmpty(user.getProfileId())) {
                override = true;
                break;
            }
        }
        if (!override) {
            mItems.add(user);
            synchronized (mAllItems) {
                mAllItems.add(user);
            }
            // The same user is appended to all three lists, so positions in mItems and the base
            // adapter line up.
            super.add(user);
        }
    }

    @Override
    public void addAll(Collection<? extends UserPickerViewDTO> users) {
        // Appends each user to mAllItems directly, then passes it through add, which applies the
        // duplicate check for mItems and the base adapter.
        for (UserPickerViewDTO user : users) {
            synchronized (mAllItems) {
                mAllItems.add(user);
            }
            add(user);
        }
    }

    @Override
    public void remove(UserPickerViewDTO user) {
        // Removes the user from the base adapter, mItems and mAllItems.
        super.remove(user);
        mItems.remove(user);
        synchronized (mAllItems) {
            mAllItems.remove(user);
        }
    }

    @Override
    public void clear() {
        // mAllItems is left alone so later filtering still sees every user.
        super.clear();
        mItems.clear();
    }

    @Override
    public Filter getFilter() {
        return pickerFilter;
    }

    /**
     * Carries the picked user inside the inserted text, so callers can get it back from the spans
     * through getUserPicked. The empty updateDrawState skips the draw-state changes of
     * TextAppearanceSpan.
     */
    public static class UserPickerSpan extends TextAppearanceSpan {

        private final UserPickerViewDTO mReference;

        public UserPickerSpan(UserPickerViewDTO reference, Context context) {
            super(context, R.style.AtReference);
            mReference = reference;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public UserPickerViewDTO getUserPicked() {
            return mReference;
        }

    }

    public static class GenericCharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        char delimiter;
        boolean includeSpacing;

        public GenericCharacterTokenizer(char delimiter, boolean includeSpacing) {
            this.delimiter = delimiter;
            this.includeSpacing = includeSpacing;
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            // Walks back to just after the nearest delimiter before the cursor, then skips spaces.
            // Example with ',': in "a, @bo" with cursor 6, it stops at 2 and skips to 3, giving
            // "@bo".
            while (i > 0 && text.charAt(i - 1) != delimiter) {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Returns the index of the first delimiter at or after the cursor, or the text length
            // if there is none.
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == delimiter) {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Trailing spaces are ignored when testing whether the text already ends in the
            // delimiter; if it does, the text is returned unchanged.
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == delimiter) {
                return text;
            } else {
                // Spanned text gets the delimiter, plus a space when includeSpacing is set, with
                // its spans copied so a UserPickerSpan survives. Plain text gets ", " whatever the
                // delimiter is.
                if (text instanceof Spanned) {
                    SpannableString sp;
                    if (includeSpacing) {
                        sp = new SpannableString(text + Character.toString(delimiter) + " ");
                    }
                    else {
                        sp = new SpannableString(text + Character.toString(delimiter));
                    }
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + ", ";
                }
            }
        }
    }

}
