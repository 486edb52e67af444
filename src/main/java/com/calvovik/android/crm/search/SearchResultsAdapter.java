/*
 * Shows search results in a RecyclerView where every row is of one kind, set by setResultsList: 0
 * recipients, 1 company contacts, 2 CRM persons. Each holder draws a letter avatar as a
 * placeholder, loads a round, ringed image from the chosen URL, and shows a name and a secondary
 * line. The adapter maps each bound holder by email, so a later setContactIQImageMap call can
 * refresh just the rows whose email gained an image URL. setResultsList clears that URL map, so
 * contactIq URLs must be set after the results. Taps on a row or its message icon reach the
 * Listener with the adapter position.
 */
package com.calvovik.android.crm.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Recipient;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.CompanyContactDTO;
import com.calvovik.dto.client.CompanyDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchResultsViewHolder> {
    /**
     * Context given to every holder for resources, fonts and image loading; holders get this one,
     * not the parent view's context.
     */
    private Context mContext;

    //for recipient or generic contacts
    private final List<AbstractDTO> mResultsList = new ArrayList<>();
    /**
     * Shared by every holder; when null, holders register no click handlers at all.
     */
    private SearchResultsViewHolder.Listener mListener;
    /**
     * Maps the email of each currently bound holder to that holder, kept in step by
     * onBindViewHolder and onViewRecycled so contactIq updates can find rows by email. A later
     * holder bound with the same email replaces the earlier entry.
     */
    private Map<String, SearchResultsViewHolder> mViewHolderMap = new HashMap<>();
    /**
     * Maps email to contactIq image URL; an entry here wins over the result's own image URL when
     * recipients and CRM persons are bound.
     */
    private Map<String, String> mContactIQImageUrlMap = new HashMap<>();
    /**
     * Chooses VISIBLE or INVISIBLE for each row's message icon; INVISIBLE still keeps the icon's
     * layout space.
     */
    private boolean mDisplayMessageIcon;
    /**
     * Search type applied to every row (0 recipient, 1 company contact, 2 CRM person); only
     * setResultsList sets it.
     */
    private int mCurrentSearchType;

    public SearchResultsAdapter(Context context, SearchResultsViewHolder.Listener adapterListener, boolean displayMessageIcon) {
        this.mContext = context;
        this.mListener = adapterListener;
        this.mDisplayMessageIcon = displayMessageIcon;
    }

    /**
     * Holds one result row's widgets, binds one result into them and keeps the bound email for the
     * adapter's lookup map.
     */
    public static class SearchResultsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context mContext;

        private ImageView mIcon;
        private ImageView mMessageIcon;
        private TextView mName;
        private TextView mSecondaryInfo;
        private int mContactImageWidth;
        private int mContactImageHeight;
        private boolean mIsSalesforceOrg;
        /**
         * Email of the last recipient or CRM person bound here; binding a company contact leaves
         * it unchanged.
         */
        private String mEmail;
        private CircleWithRingsTransform mCircleWithRingsTransform;
        private boolean mDisplayMessageIcon;
        private Listener mListener;

        SearchResultsViewHolder(Context context, View view, Listener listener, boolean displayMessageIcon) {
            super(view);
            mContext = context;
            mListener = listener;
            // Read once per holder, so this holder keeps the preference value it saw when it was
            // created.
            mIsSalesforceOrg = RIQDefaultSharedPreferences.getInstance(context).isSalesforceOrganization();
            mDisplayMessageIcon = displayMessageIcon;
            mIcon = (ImageView) view.findViewById(R.id.result_icon);
            mMessageIcon = (ImageView) view.findViewById(R.id.search_result_message_icon);
            mMessageIcon.setVisibility(mDisplayMessageIcon ? View.VISIBLE : View.INVISIBLE);
            mName = (TextView) view.findViewById(R.id.result_name);
            mSecondaryInfo = (TextView) view.findViewById(R.id.secondary_info);
            // Click handling is wired only when a listener exists, so rows built without one
            // ignore taps.
            if (mListener != null) {
                view.setOnClickListener(this);
                mMessageIcon.setOnClickListener(this);

            }
            Typeface lightTypeface = TypefaceUtil.getInstance(mContext).getTypeface(mContext.getString(R.string.font_primary_light));
            mName.setTypeface(TypefaceUtil.getInstance(mContext).getTypeface(mContext.getString(R.string.font_primary_bold)));
            mSecondaryInfo.setTypeface(lightTypeface);

            // These pixel sizes set both the letter-avatar placeholder size and the target size of
            // the loaded image.
            mContactImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
            mContactImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);
            int outerRingWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.event_attendee_image_outer_ring_width);
             // Built once per holder and reused for every image load, with the outer ring width
             // and cadet blue color.
             mCircleWithRingsTransform = new CircleWithRingsTransform(0.0f, 0,
                    outerRingWidth,
                    ContextCompat.getColor(mContext, R.color.cadet_blue));
        }

        /**
         * Binds the widgets from the layout with data from each Recipient/Contact retrieved from the API search
         *
         * @param type               indicates the search type used to execute the search
         * @param result             object from which the widgets temporary hold the relevant data to be bound
         * @param contactIqImageUrls image URLs that may exist by searching for contactIq images
         */
        void bindResultItem(int type, AbstractDTO result, Map<String, String> contactIqImageUrls) {
            // A type that matches no case leaves the name empty and keeps the image and secondary
            // text from any earlier binding.
            String name = "";
            String imageUrl = null;
            switch (type) {
                case 0: // recipient
                    Recipient recipient = (Recipient) result;
                    name = recipient.getPrettyDescription();
                    mEmail = recipient.getEmail();
                    // Image source order is the contactIq URL for this email, then the recipient's
                    // own URL outside Salesforce organizations only, else null so the letter
                    // avatar stays.
                    if (contactIqImageUrls.containsKey(mEmail)) {
                        imageUrl = contactIqImageUrls.get(mEmail);
                    } else if (!mIsSalesforceOrg) {
                        imageUrl = recipient.getImgUrl();
                    }
                    setImageWithUrl(imageUrl, mEmail, name);
                    mSecondaryInfo.setText(mEmail);
                    break;
                case 1: // company contact
                    CompanyContactDTO companyContact = (CompanyContactDTO) result;
                    name = companyContact.getName();
                    String desc = "";
                    CompanyDTO company = companyContact.getCompany();
                    // Without a company there is no logo and the secondary line is empty;
                    // otherwise it falls back from website to industry to city, so an empty
                    // website with industry 'Retail' shows 'Retail'.
                    if (company != null) {
                        imageUrl = company.getLogoUrl();
                        desc = company.getWebsiteUrl();
                        if (TextUtils.isEmpty(desc)) {
                            desc = company.getIndustry();
                        }
                        if (TextUtils.isEmpty(desc)) {
                            desc = company.getCity();
                        }
                    }
                    // Company contacts carry no email here, so the contact name fills the email
                    // slot and null the name slot for the letter avatar.
                    setImageWithUrl(imageUrl, name, null);
                    mSecondaryInfo.setText(desc);
                    break;
                case 2: // CRM person
                    CrmPersonDTO crmPerson = (CrmPersonDTO) result;
                    name = crmPerson.getName();
                    mEmail = crmPerson.getEmail();
                    // Same image order as for recipients; only the subtitle differs, coming from
                    // SalesforceUtil with 0 as its first argument.
                    if (contactIqImageUrls.containsKey(mEmail)) {
                        imageUrl = contactIqImageUrls.get(mEmail);
                    } else if (!mIsSalesforceOrg) {
                        imageUrl = crmPerson.getImageUrl();
                    }
                    setImageWithUrl(imageUrl, mEmail, name);
                    mSecondaryInfo.setText(SalesforceUtil.getPersonSubtitle(0, crmPerson));
                    break;
            }

            mName.setText(name);
        }

        private void setImageWithUrl(String url, String email, String name) {
            // A new letter-avatar bitmap is built on every bind and wrapped as the placeholder for
            // the image load.
            Bitmap image = ImageUtil.getLetterAvatarBitmap(mContext,
                    email, name, mContactImageWidth, mContactImageHeight,
                    R.dimen.contacts_image_default_letter_text_size,
                    R.dimen.event_attendee_image_outer_ring_width, R.color.cadet_blue, 0, 0);
            BitmapDrawable placeHolderDrawable = new BitmapDrawable(mContext.getResources(), image);
            if (!TextUtils.isEmpty(url)) {
                // A relative path gains a leading slash before NetworkUtil.getWebUrl turns it into
                // a web URL: 'img/a.png' becomes '/img/a.png'.
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }
                url = NetworkUtil.getWebUrl(url);

                PicassoHelper.loadCircleWithRings(mContext,
                        url, placeHolderDrawable, mIcon, mContactImageWidth, mContactImageHeight, mCircleWithRingsTransform);
            } else {
                // With a null or empty URL the load gets null along with the same placeholder and
                // ring transform.
                PicassoHelper.loadCircleWithRings(mContext,
                        null, placeHolderDrawable, mIcon, mContactImageWidth, mContactImageHeight, mCircleWithRingsTransform);
            }
        }

        @Override
        public void onClick(View v) {
            // Dispatch is by view id: the row's root id reports an item click, the message icon id
            // a message-icon click, both with the current adapter position.
            switch (v.getId()) {
                case R.id.search_result_item:
                    if (mListener != null) {
                        mListener.onItemClicked(v, getAdapterPosition());
                    }
                    break;
                case R.id.search_result_message_icon:
                    if (mListener != null) {
                        mListener.onMessageIconClicked(v, getAdapterPosition());
                    }
                    break;
            }
        }


        /**
         * Callback interface to handle click events in the parent class
         */
        public interface Listener {
            void onItemClicked(View view, int itemPosition);

            void onMessageIconClicked(View view, int itemPosition);
        }

    }

    @Override
    public SearchResultsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated from the parent's context, but the holder gets the adapter's
        // context.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
        return new SearchResultsViewHolder(mContext, v, mListener, mDisplayMessageIcon);
    }

    @Override
    public void onBindViewHolder(SearchResultsViewHolder holder, int position) {
        holder.bindResultItem(mCurrentSearchType, mResultsList.get(position), mContactIQImageUrlMap);
        // Registers the holder under the email it just bound so setContactIQImageMap can refresh
        // it by email.
        mViewHolderMap.put(holder.mEmail, holder);
    }

    @Override
    public void onViewRecycled(SearchResultsViewHolder holder) {
        //Remove the view holder from the map
        mViewHolderMap.remove(holder.mEmail);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mResultsList.size();
    }

    /***
     * sets the items to be displayed by this adapter and notifies it
     */
    public void setResultsList(List<AbstractDTO> resultsList, int searchType) {
        // clear() also empties the contactIq URLs and the holder map, so any contactIq map must be
        // set again after new results arrive.
        clear();
        mCurrentSearchType = searchType;
        mResultsList.addAll(resultsList);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so a caller's changes alter what is shown without any change
     * notification.
     */
    public List<AbstractDTO> getResultsList() {
        return mResultsList;
    }

    public void clear() {
        mResultsList.clear();
        mViewHolderMap.clear();
        mContactIQImageUrlMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces rather than merges the URL map, then refreshes only the rows already bound.
     */
    public void setContactIQImageMap(Map<String, String> emailImageUrlMap) {
        mContactIQImageUrlMap.clear();
        mContactIQImageUrlMap.putAll(emailImageUrlMap);
        notifyContactIQViewHolders();
    }

    private void notifyContactIQViewHolders() {
        // Only holders bound right now are refreshed; rows bound later read the new map in
        // onBindViewHolder. Company contact searches refresh nothing.
        for (String email : mViewHolderMap.keySet()) {
            // only recipient (0) and CRM person (2) results use contactIq images
            if (mCurrentSearchType == 0
                    || mCurrentSearchType == 2) {
                if (mContactIQImageUrlMap.containsKey(email)) {
                    notifyItemChanged(mViewHolderMap.get(email).getAdapterPosition());
                }
            }
        }
    }
}
