/*
 * Shows an entity's details as one scrolling list built from four separately supplied sources.
 * Property rows come first, followed by optional sections for list appearances, closest
 * connections and social profiles, each led by a header row. The setters only store lists;
 * notifyDataSetChanged then measures them and works out where each section's header and first row
 * fall. Every later lookup (view type, item, view, enabled state, click) maps a flat position back
 * to its section through those cached indexes. Handled clicks log a tracking event with the page
 * name and then open a fragment, start an external activity or queue a call-log job.
 */
package com.calvovik.android.crm.entity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entitylist.EntityListMemberFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.data.network.dto.SocialProfileDTO;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.LocationUtil;
import com.calvovik.android.utils.PhoneUtil;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both the ListView adapter and its item click listener, so one object owns the position
 * layout and the mapping from clicks back to rows.
 */
class EntityPropertyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * View type codes run from 0 to 4 because getViewTypeCount reports 5, and Android requires
     * each type to be below that count. The header rows of all three optional sections share
     * ITEM_VIEW_TYPE_CATEGORY.
     */
    private static final int ITEM_VIEW_TYPE_PROPERTY = 0;
    private static final int ITEM_VIEW_TYPE_APPEARANCE = 1;
    private static final int ITEM_VIEW_TYPE_CATEGORY = 2;
    private static final int ITEM_VIEW_TYPE_CONNECTION = 3;
    private static final int ITEM_VIEW_TYPE_PROFILE = 4;

    private LayoutInflater mLayoutInflater;
    /**
     * Each source list starts empty, so before the first setter and notifyDataSetChanged the
     * adapter reports no rows and lookups never meet a null list.
     */
    private List<PropertyItem> mPropertyItemList = Collections.emptyList();
    private List<EntityListInfoDTO> mMemberList = Collections.emptyList();
    private List<ContactConnectionDTO> mClosestConnections = Collections.emptyList();
    private List<SocialProfileDTO> mSocialProfiles = Collections.emptyList();

    /**
     * Snapshots of the list sizes, taken in notifyDataSetChanged. Position mapping uses these
     * rather than the live lists, so a list changed without a following notify is not reflected in
     * the layout.
     */
    private int mPropertyListSize;
    private int mConnectionsListSize;
    private int mAppearanceListSize;
    private int mProfilesListSize;

    /**
     * The header index is the flat position of a section's header row. The offset is the position
     * of its first data row, always the header index plus one. -1 marks a section that is absent
     * from the layout.
     */
    private int mAppearanceListHeaderIndex = -1;
    private int mAppearanceListOffset = -1;

    private int mConnectionsListHeaderIndex = -1;
    private int mConnectionsListOffset = -1;

    private int mProfilesListHeaderIndex = -1;
    private int mProfilesListOffset = -1;

    /**
     * Total row count: the sizes of all sections plus one header row for each non-empty optional
     * section.
     */
    private int mItemCount;
    private MainActivity mActionBarActivity;
    private String mPageName;

    /**
     * Caches the activity's inflater for creating rows; pageName is sent with every tracking click
     * event.
     */
    public EntityPropertyAdapter(MainActivity actionBarActivity, String pageName) {
        mActionBarActivity = actionBarActivity;
        mLayoutInflater = actionBarActivity.getLayoutInflater();
        mPageName = pageName;
    }

    /**
     * Setters only swap references. The caller must follow them with notifyDataSetChanged, which
     * recomputes sizes and the section layout before the list redraws.
     */
    public void setPropertyItemList(List<PropertyItem> propertyItemList) {
        mPropertyItemList = propertyItemList;
    }

    public void setMemberList(List<EntityListInfoDTO> memberList) {
        mMemberList = memberList;
    }

    public void setClosestConnections(List<ContactConnectionDTO> closestConnections) {
        mClosestConnections = closestConnections;
    }

    public void setSocialProfiles(List<SocialProfileDTO> socialProfiles) {
        mSocialProfiles = socialProfiles;
    }

    /**
     * Lays the sections out in a fixed order (properties, appearances, connections, profiles) and
     * gives each non-empty optional section one header row. For example, 3 properties, 2
     * appearances, no connections and 1 profile give appearance header 3 and offset 4, connections
     * left at -1, profile header 6 and offset 7, and a count of 8.
     */
    @Override
    public void notifyDataSetChanged() {
        mPropertyListSize = mPropertyItemList.size();
        mAppearanceListSize = mMemberList.size();
        mConnectionsListSize = mClosestConnections.size();
        mProfilesListSize = mSocialProfiles.size();

        mAppearanceListHeaderIndex = -1;
        mAppearanceListOffset = -1;
        mConnectionsListHeaderIndex = -1;
        mConnectionsListOffset = -1;
        mProfilesListHeaderIndex = -1;
        mProfilesListOffset = -1;

        // Properties take positions 0 to size-1 with no header, so the next free position equals
        // their count.
        int position = mPropertyListSize;
        if (mAppearanceListSize > 0) {
            position++; // for header

            mAppearanceListHeaderIndex = position - 1;
            mAppearanceListOffset = position;
            position += mAppearanceListSize;
        }

        // Header and offset fields are reset to -1 above, so an empty section keeps no values
        // from an earlier, larger layout and its header index cannot match a position.
        if (mConnectionsListSize > 0) {
            position++; // for header

            mConnectionsListHeaderIndex = position - 1;
            mConnectionsListOffset = position;
            position += mConnectionsListSize;
        }

        if (mProfilesListSize > 0) {
            position++; // for header
            mProfilesListHeaderIndex = position - 1;
            mProfilesListOffset = position;
            position += mProfilesListSize;
        }

        // The running position now points one past the last row, which is the total count.
        mItemCount = position;

        // The layout fields must be updated before this base call, because it tells observers to
        // query getCount and the views again.
        super.notifyDataSetChanged();
    }

    /**
     * Checks the sections in layout order. For an absent section the offset is -1 and the size is
     * 0, so its range test is empty and its header test matches no valid position. Positions
     * outside every section give -1.
     */
    public int getItemViewType(int position) {
        if (position < mPropertyListSize) {
            return ITEM_VIEW_TYPE_PROPERTY;
        } else if (position == mAppearanceListHeaderIndex) {
            return ITEM_VIEW_TYPE_CATEGORY;
        } else if (mAppearanceListOffset <= position && position < mAppearanceListOffset + mAppearanceListSize) {
            return ITEM_VIEW_TYPE_APPEARANCE;
        } else if (position == mConnectionsListHeaderIndex) {
            return ITEM_VIEW_TYPE_CATEGORY;
        } else if (mConnectionsListOffset <= position && position < mConnectionsListOffset + mConnectionsListSize) {
            return ITEM_VIEW_TYPE_CONNECTION;
        } else if (position == mProfilesListHeaderIndex) {
            return ITEM_VIEW_TYPE_CATEGORY;
        } else if (mProfilesListOffset <= position && position < mProfilesListOffset + mProfilesListSize) {
            return ITEM_VIEW_TYPE_PROFILE;
        }else {
            return -1;
        }
    }

    /**
     * Must cover the codes getItemViewType returns for real rows. That way a recycled view passed
     * back to getView always comes from a row of the same type, which keeps the view-holder casts
     * valid.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getCount() {
        return mItemCount;
    }

    /**
     * Rows of the three optional sections are always clickable; header rows never are.
     */
    @Override
    public boolean isEnabled(int position) {
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_APPEARANCE:
            case ITEM_VIEW_TYPE_PROFILE:
            case ITEM_VIEW_TYPE_CONNECTION:
                return true;
            case ITEM_VIEW_TYPE_PROPERTY:
                // A property row is clickable only for the three types onPropertyClicked handles.
                // The match is on the raw mType and is case-sensitive, so an item typed "Email"
                // stays disabled.
                PropertyItem item = (PropertyItem) getItem(position);
                return "email".equals(item.mType) || "phone".equals(item.mType) || "address".equals(item.mType);

            case ITEM_VIEW_TYPE_CATEGORY:
            default:
                return false;
        }
    }

    /**
     * Returns a different type per section: a PropertyItem, a header title String, or the source
     * DTO. The DTO is found by subtracting the section's offset from the position; for example,
     * offset 4 and position 5 give appearance index 1. Callers cast the result according to
     * getItemViewType.
     */
    @Override
    public Object getItem(int position) {
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_PROPERTY) {
            return mPropertyItemList.get(position);
        } else if (viewType == ITEM_VIEW_TYPE_CATEGORY) {
            // Header titles are picked by comparing the position with each header index; any other
            // header position is treated as the profiles header.
            if (position == mAppearanceListHeaderIndex) {
                return mActionBarActivity.getString(R.string.appears_on_caps);
            } else if (position == mConnectionsListHeaderIndex) {
                return mActionBarActivity.getString(R.string.closest_connections_caps);
            } else {
                return mActionBarActivity.getString(R.string.social_profiles_caps);
            }
        } else if (viewType == ITEM_VIEW_TYPE_APPEARANCE) {
            return mMemberList.get(position - mAppearanceListOffset);
        } else if (viewType == ITEM_VIEW_TYPE_CONNECTION) {
            return mClosestConnections.get(position - mConnectionsListOffset);
        } else if (viewType == ITEM_VIEW_TYPE_PROFILE) {
            return mSocialProfiles.get(position-mProfilesListOffset);
        }
        return null;
    }

    /**
     * Ids are simply positions, so they change whenever the layout is recomputed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Dispatches to one builder per view type. Each builder reuses convertView when given one,
     * relying on the view type count to guarantee it came from a row of the same kind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_PROPERTY) {
            return getPropertyView(position, convertView, parent);
        } else if (viewType == ITEM_VIEW_TYPE_CATEGORY) {
            return getHeaderView(position, convertView, parent);
        } else if (viewType == ITEM_VIEW_TYPE_CONNECTION) {
            return getConnectionView(position, convertView, parent);
        } else if (viewType == ITEM_VIEW_TYPE_PROFILE) {
            return getSocialProfileView(position, convertView, parent);
        } else {
            return getAppearanceView(position, convertView, parent);
        }
    }

    /**
     * Falls back to the profile's type name when the username is null or empty. The icon is loaded
     * from a URL built from the type id, with a generic social icon as the placeholder.
     */
    private View getSocialProfileView(int position, View convertView, ViewGroup parent) {
        SocialProfileDTO profileDTO = (SocialProfileDTO) getItem(position);
        ProfileViewHolder holder;
        if (convertView == null) {
            holder = new ProfileViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.property_list_profile_item, parent, false);
            holder.mIconView = (ImageView) convertView.findViewById(R.id.social_profile_icon);
            holder.mNameView = (TextView) convertView.findViewById(R.id.social_profile_name);
            convertView.setTag(holder);
        } else {
            holder = (ProfileViewHolder) convertView.getTag();
        }
        String name = profileDTO.getUsername();
        if (TextUtils.isEmpty(name)) {
            name = profileDTO.getTypeName();
        }
        holder.mNameView.setText(name);
        PicassoHelper.loadRoundedCorner(mActionBarActivity,
                NetworkUtil.getSocialProfileIconUrl(profileDTO.getTypeId()),
                R.drawable.ic_social_group,
                holder.mIconView);
        return convertView;
    }

    /**
     * Shows the connected person's photo and description, plus a strength indicator derived from
     * the connection score.
     */
    private View getConnectionView(int position, View convertView, ViewGroup parent) {
        ConnectionViewHolder holder;
        ContactConnectionDTO connection = (ContactConnectionDTO) getItem(position);
        PersonDTO person = connection.getConnectionPerson();
        double strengthScore = connection.getScore();
        if (convertView == null) {
            holder = new ConnectionViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.property_list_connection_item, parent, false);
            holder.mIconView = (ImageView) convertView.findViewById(R.id.close_contact_icon);
            holder.mNameView = (TextView) convertView.findViewById(R.id.close_contact_name);
            holder.mStrengthIndicatorView = (ImageView) convertView.findViewById(R.id.close_contact_strength);

            convertView.setTag(holder);
        } else {
            holder = (ConnectionViewHolder) convertView.getTag();
        }
        PicassoHelper.loadRoundedCorner(mActionBarActivity,
                NetworkUtil.getWebUrl(PersonDTOUtil.getLargestImageUrl(person)),
                R.drawable.ic_contact_picture,
                holder.mIconView);

        String prettyDescription = person.getPrettyDescription();
        holder.mNameView.setText(prettyDescription);
        // Bands of 20 points pick one of five indicator images. For example, a score of 65 fails
        // the 80 test and passes the 60 test, so it shows strength 4; any negative score hides the
        // indicator. Visibility is set in every branch because a recycled row may have been hidden
        // earlier.
        if (strengthScore >= 80) {
            holder.mStrengthIndicatorView.setVisibility(View.VISIBLE);
            holder.mStrengthIndicatorView.setImageResource(R.drawable.connection_strength_5);
        } else if (strengthScore >= 60) {
            holder.mStrengthIndicatorView.setVisibility(View.VISIBLE);
            holder.mStrengthIndicatorView.setImageResource(R.drawable.connection_strength_4);
        } else if (strengthScore >= 40) {
            holder.mStrengthIndicatorView.setVisibility(View.VISIBLE);
            holder.mStrengthIndicatorView.setImageResource(R.drawable.connection_strength_3);
        } else if (strengthScore >= 20) {
            holder.mStrengthIndicatorView.setVisibility(View.VISIBLE);
            holder.mStrengthIndicatorView.setImageResource(R.drawable.connection_strength_2);
        } else if (strengthScore >= 0) {
            holder.mStrengthIndicatorView.setVisibility(View.VISIBLE);
            holder.mStrengthIndicatorView.setImageResource(R.drawable.connection_strength_1);
        } else {
            holder.mStrengthIndicatorView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Header rows keep no holder and look up the title view on every bind.
     */
    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        String title = (String) getItem(position);
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.property_list_divider, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.divider_title);
        titleView.setText(title);

        return convertView;
    }

    private View getAppearanceView(int position, View convertView, ViewGroup parent) {
        AppearanceViewHolder holder;
        EntityListInfoDTO listInfo = (EntityListInfoDTO) getItem(position);
        if (convertView == null) {
            holder = new AppearanceViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.appearance_list_item, parent, false);
            holder.mListNameView = (TextView) convertView.findViewById(R.id.appears_list_name);
            holder.mMemberNameView = (TextView) convertView.findViewById(R.id.appears_as_member_name);

            convertView.setTag(holder);
        } else {
            holder = (AppearanceViewHolder) convertView.getTag();
        }
        holder.mListNameView.setText(listInfo.getListName());
        holder.mMemberNameView.setText(mActionBarActivity.getString(R.string.appears_as_member_name, listInfo.getMemberName()));

        return convertView;
    }

    /**
     * Groups property rows visually. A divider appears above a row whose raw type differs from the
     * previous row's, and the type label is blanked when the printable type repeats, so a run of
     * same-typed rows shows its label only once.
     */
    private View getPropertyView(int position, View convertView, ViewGroup parent) {
        PropertyViewHolder holder;

        PropertyItem item = (PropertyItem) getItem(position);
        if (convertView == null) {
            holder = new PropertyViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.property_list_item, parent, false);
            holder.mTypeView = (TextView) convertView.findViewById(R.id.property_type);
            holder.mValueView = (TextView) convertView.findViewById(R.id.property_value);
            holder.mDivider = convertView.findViewById(R.id.property_divider);
            holder.mClickabilityIndicator = (ImageView) convertView.findViewById(R.id.property_click_indicator);

            convertView.setTag(holder);
        } else {
            holder = (PropertyViewHolder) convertView.getTag();
        }

        // Reset here because a recycled row may still show the divider from its earlier position.
        holder.mDivider.setVisibility(View.GONE);

        String currentType = getPrintablePropertyType(item);
        String oldType = null;
        // Position 0 has no predecessor, so the first row always gets its label and never a
        // divider. Any earlier position is also a property row, since properties fill the start of
        // the list, which makes the cast valid.
        if (position > 0) {
            PropertyItem previousItem = (PropertyItem) getItem(position - 1);
            oldType = getPrintablePropertyType(previousItem);
            if (!previousItem.mType.equals(item.mType)) {
                holder.mDivider.setVisibility(View.VISIBLE);
            }
        }

        // The label and the divider use different tests. Two phone rows with source types WORK and
        // HOME get no divider between them, but both labels show because their printable types
        // differ.
        if (currentType.equals(oldType)) {
            holder.mTypeView.setText("");
        } else {
            currentType = localizePropertyType(currentType);
            holder.mTypeView.setText(currentType);
        }

        holder.mValueView.setText(item.mValue);

        // INVISIBLE rather than GONE keeps the indicator's space, so values stay aligned across
        // clickable and plain rows.
        if (isEnabled(position)) {
            holder.mClickabilityIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.mClickabilityIndicator.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Receives the upper-case printable type, lowercases it to match the known property names, and
     * swaps in the matching string resource. Anything else, such as a source type, passes through
     * unchanged. Either way the result is upper-cased in the device locale; for example, PHONE
     * becomes the upper-cased phone string.
     */
    private String localizePropertyType(String propertyType) {
        String lowerCaseType = propertyType.toLowerCase(Locale.US);
        switch (lowerCaseType) {
            case "email":
                propertyType = mActionBarActivity.getString(R.string.email);
                break;
            case "name":
                propertyType = mActionBarActivity.getString(R.string.name);
                break;
            case "phone":
                propertyType = mActionBarActivity.getString(R.string.phone);
                break;
            case "address":
                propertyType = mActionBarActivity.getString(R.string.address);
                break;
            case "title":
                propertyType = mActionBarActivity.getString(R.string.title);
                break;
            case "company":
                propertyType = mActionBarActivity.getString(R.string.company);
                break;
        }
        return propertyType.toUpperCase(Locale.getDefault());
    }

    /**
     * Uses the source type as the label when it is present and falls back to the raw type
     * otherwise. Upper-casing with Locale.US gives the same result on every device, which the
     * comparison in getPropertyView and the lowercase matching in localizePropertyType rely on.
     */
    private String getPrintablePropertyType(PropertyItem item) {
        String printablePropertyType;
        if (TextUtils.isEmpty(item.mSourceType)) {
            printablePropertyType = item.mType.toUpperCase(Locale.US);
        } else {
            printablePropertyType = item.mSourceType.toUpperCase(Locale.US);
        }
        return printablePropertyType;
    }

    /**
     * Only property, appearance, connection and profile rows are handled; headers and unmatched
     * positions fall through the switch with no action.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions are one ahead of adapter positions
        position = position - 1;
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_PROPERTY:
                onPropertyClicked(position);
                break;
            case ITEM_VIEW_TYPE_APPEARANCE:
                onAppearanceClicked(position);
                break;
            case ITEM_VIEW_TYPE_CONNECTION:
                onConnectionClicked(position);
                break;
            case ITEM_VIEW_TYPE_PROFILE:
                onSocialProfileClicked(position);
        }
    }

    /**
     * Opens the person screen in the main activity, using the id of the connection's person.
     */
    private void onConnectionClicked(int position) {
        TrackingClient.logClick("property_closest_connection", mPageName);
        ContactConnectionDTO connection = (ContactConnectionDTO) getItem(position);
        PersonDTO connectionPerson = connection.getConnectionPerson();
        PersonFragment fragment = PersonFragment.newInstance(connectionPerson.getId());
        mActionBarActivity.showContentFragment(fragment);
    }

    /**
     * Opens the list-member screen, identified by both the list id and the member id of this
     * appearance.
     */
    private void onAppearanceClicked(int position) {
        TrackingClient.logClick("property_list_appearance", mPageName);
        EntityListInfoDTO listInfo = (EntityListInfoDTO) getItem(position);
        EntityListMemberFragment fragment = EntityListMemberFragment.newInstance(listInfo.getListId(), listInfo.getMemberId());
        mActionBarActivity.showContentFragment(fragment);
    }

    /**
     * Hands the profile URL to whichever activity can view it.
     */
    private void onSocialProfileClicked(int position) {
        TrackingClient.logClick("property_social_profile", mPageName);
        SocialProfileDTO socialProfileDTO = (SocialProfileDTO) getItem(position);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(socialProfileDTO.getUrl()));
        mActionBarActivity.startActivity(intent);
    }

    /**
     * Acts only on the same three types that isEnabled allows; other property types do nothing and
     * log no click.
     */
    private void onPropertyClicked(int position) {
        PropertyItem item = (PropertyItem) getItem(position);
        switch (item.mType) {
            case "email":
                TrackingClient.logClick("property_email", mPageName);
                // The single address is wrapped in an array because EXTRA_EMAIL takes a String
                // array of recipients.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{item.mValue});
                sendIntent.putExtra("fromemail", true);
                mActionBarActivity.startActivity(sendIntent);
                break;
            case "phone":
                TrackingClient.logClick("property_phone", mPageName);
                // Takes the value of the first property typed name, if there is one, as the remote
                // party's name for the call-log entry.
                String person_name = "";
                for (PropertyItem i : mPropertyItemList) {
                    if (i.mType.equals("name")) {
                        person_name = i.mValue;
                        break;
                    }
                }
                // Queues a call-log record holding the current time, the optional name and the
                // item value under the remoteEmail key. The record is queued before dialling
                // starts.
                Intent callLogIntent = new Intent();
                callLogIntent.putExtra("timestamp", System.currentTimeMillis());
                if (!person_name.isEmpty())
                    callLogIntent.putExtra("remoteName", person_name);

                callLogIntent.putExtra("remoteEmail", item.mValue);
                CallLogIntentService.enqueueWork(mActionBarActivity, callLogIntent);
                PhoneUtil.attemptToDialPhoneNumber(mActionBarActivity, item.mValue, null);
                break;
            case "address":
                TrackingClient.logClick("property_address", mPageName);
                // The address text is passed on as a free-form location query.
                LocationUtil.launchLocationForQuery(mActionBarActivity, item.mValue);
                break;
        }
    }

    /**
     * A single property row. mType drives clickability, dividers and click actions; mSourceType,
     * when present, replaces it as the shown label; mValue is both the displayed text and the data
     * used by click actions.
     */
    public static class PropertyItem {
        public String mType;
        public String mSourceType;
        public String mValue;

        PropertyItem(String type, String sourceType, String value) {
            mType = type;
            mSourceType = sourceType;
            mValue = value;
        }
    }

    /**
     * Each view holder caches a row's child views after one inflation and is stored in the row's
     * tag, so rebinding a recycled row skips findViewById.
     */
    private class PropertyViewHolder {
        public TextView mTypeView;
        public TextView mValueView;
        public ImageView mClickabilityIndicator;
        public View mDivider;
    }

    private class AppearanceViewHolder {
        public TextView mListNameView;
        public TextView mMemberNameView;
    }

    private class ConnectionViewHolder {
        public ImageView mIconView;
        public TextView mNameView;
        public ImageView mStrengthIndicatorView;
    }

    private class ProfileViewHolder {
        public ImageView mIconView;
        public TextView mNameView;
    }
}
