package com.calvovik.android.contactiq.closestconnections;

import com.calvovik.android.data.model.NormalizedConnectionDTO;

/**
 * Closest Connection Item viewType would be {@link ClosestConnectionsItem}<br/>.
 * <p>
 * This is the object to show Closest Connections.
 * <p>
 */
public class ClosestConnectionsItem {

    private String mEmail;
    private String mImageUrl;
    private String mName;
    private int mCarouselIndex;
    private NormalizedConnectionDTO mNormalizedConnectionDTO;

    /**
     * Empty constructor; every field stays null or zero.
     */
    public ClosestConnectionsItem() {

    }

    /**
     * Create Instance of ClosestConnectionsItem.
     *
     * @param normalizedConnectionDTO ClosestConnection to encapsulated as
     *                                {@link NormalizedConnectionDTO} instance.
     * @param imageUrl                profile url of closestConnection.
     * @param pos                     detailViewPage start number.
     */
    public ClosestConnectionsItem(NormalizedConnectionDTO normalizedConnectionDTO, String imageUrl, int pos) {
        mNormalizedConnectionDTO = normalizedConnectionDTO;
        mEmail = normalizedConnectionDTO.getMailbox();
        mImageUrl = imageUrl;
        mName = normalizedConnectionDTO.getName();
        // Position used as the carousel start page when this item is opened.
        mCarouselIndex = pos;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getName() {
        return mName;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public int getCarouselIndex() {
        return mCarouselIndex;
    }

    public NormalizedConnectionDTO getNormalizedConnectionDTO() {
        return mNormalizedConnectionDTO;
    }
}
