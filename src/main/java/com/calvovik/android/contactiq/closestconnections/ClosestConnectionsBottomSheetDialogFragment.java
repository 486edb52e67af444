/*
 * Shows a bottom-sheet dialog with a swipeable carousel that has one page per closest connection,
 * opening on a chosen page. newInstance packs the user's email and name, the start page, the
 * connection list and an email-to-image-URL map into arguments, and onCreate reads them back into
 * fields. onCreateView inflates the layout and binds the carousel to an inner adapter that builds
 * each page from those fields. onCreateDialog registers this fragment as the dialog's show
 * listener, and onShow then expands the sheet through the view that onCreateView stored.
 */
package com.calvovik.android.contactiq.closestconnections;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvovik.android.R;
import com.calvovik.android.carousel.CarouselPagerAdapter;
import com.calvovik.android.carousel.CarouselView;
import com.calvovik.android.data.model.NormalizedConnectionDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClosestConnectionsBottomSheetDialogFragment extends BottomSheetDialogFragment implements
        DialogInterface.OnShowListener {

    /**
     * The pager shows one page per element, in list order, so pager position n reads element n.
     */
    private ArrayList<NormalizedConnectionDTO> mClosestConnectionsList = new ArrayList<>();
    /**
     * Image URLs keyed by email address. The adapter looks up the user's URL under mEmail and each
     * connection's URL under its mailbox, and a missing key gives null.
     */
    private Map<String, String> mContactIQImageUrls = new HashMap<>();

    private String mEmail;
    private String mName;
    private int mStartPage;
    private View mRootView;

    /**
     * Create an instance of {@link ClosestConnectionsBottomSheetDialogFragment}.
     *
     * @param contactIQMail         {@link String} EmailQuery of THE ContactIQ user
     * @param contactIQName         {@link String} Name of THE ContactIQ user
     * @param startPage             {@link Integer} which tells the carousel page to open on.
     * @param closestConnectionList Arraylist of closestconnection {@link NormalizedConnectionDTO} for which we
     *                              need to show {@link ClosestConnectionsCarouselFragment}
     * @param contactIQImageUrls    Map of {@link String} to {@link String}
     * @return ClosestConnectionsBottomSheetDialogFragment.
     */
    public static ClosestConnectionsBottomSheetDialogFragment newInstance(String contactIQMail,
                                                                          String contactIQName, int startPage,
                                                                          ArrayList<NormalizedConnectionDTO> closestConnectionList,
                                                                          Map<String, String> contactIQImageUrls) {
        ClosestConnectionsBottomSheetDialogFragment fragment = new ClosestConnectionsBottomSheetDialogFragment();
        Bundle args = new Bundle(5);
        // These key strings must match the ones onCreate reads back.
        args.putInt("start_page", startPage);
        args.putString("contact_iq_mail", contactIQMail);
        args.putString("contact_iq_name", contactIQName);
        args.putParcelableArrayList("closest_connections_list", closestConnectionList);
        // The cast needs a Serializable map such as HashMap; any other map type throws
        // ClassCastException here.
        args.putSerializable("contact_iq_image_urls", (Serializable) contactIQImageUrls);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: an empty list and map, page 0, and a
        // null email and name.
        if (args != null) {
            mStartPage = args.getInt("start_page", 0);
            mEmail = args.getString("contact_iq_mail");
            mName = args.getString("contact_iq_name");
            mClosestConnectionsList = args
                    .getParcelableArrayList("closest_connections_list");
            mContactIQImageUrls = (Map<String, String>) args.getSerializable("contact_iq_image_urls");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Kept in a field because onShow later reaches the sheet container through this view's
        // parent.
        mRootView = inflater.inflate(R.layout.fragment_closest_connections_bottom_sheet, container, false);

        CarouselView closestConnectionsCarouselView = mRootView.findViewById(R.id.closest_connections_carousel_view);
        //inject viewpagerAdapter.
        ClosestConnectionsViewPagerAdapter carouselViewPagerAdapter = new ClosestConnectionsViewPagerAdapter
                (getChildFragmentManager());
        if (closestConnectionsCarouselView != null) {
            //Bind the carouselView with the viewPageAdapter, to set required view pagers.
            closestConnectionsCarouselView.bind(carouselViewPagerAdapter, mStartPage);
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // The inflated root sits inside the sheet container that the dialog creates, so the
            // background is cleared on that container rather than on the root.
            final View parentView = (View) view.getParent();
            //set background invisible for initial transition
            if (parentView != null) {
                parentView.setBackgroundColor(0x00000000);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Registering here means onShow runs once the dialog is on screen, which is after
        // onCreateView has set mRootView.
        Dialog bottomSheetDialog = super.onCreateDialog(savedInstanceState);
        //Register onShow listener.
        bottomSheetDialog.setOnShowListener(this);
        return bottomSheetDialog;
    }

    /**
     * BottomSheetBehavior.from needs a view whose layout params carry a BottomSheetBehavior, which
     * is why the root's parent is passed. Setting STATE_EXPANDED opens the sheet fully instead of
     * at its collapsed height.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        //Show the dialog fragment in Expanded state
        BottomSheetBehavior.from((View) mRootView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds carousel pages on demand from the outer fragment's fields, so it relies on onCreate
     * having read the arguments first.
     */
    private class ClosestConnectionsViewPagerAdapter extends CarouselPagerAdapter {

        ClosestConnectionsViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * A connection with no URL entry gets a null image URL. The carousel fragment treats null
         * like an empty URL and shows a letter avatar.
         */
        @Override
        public Fragment getItem(int position) {
            //Get closestConnectionDTO at particular index.
            NormalizedConnectionDTO closestConnection = mClosestConnectionsList.get(position);
            //Returns Instance of {@link ClosestConnectionsCarouselFragment}
            return ClosestConnectionsCarouselFragment.newInstance(mEmail, mName,
                    mContactIQImageUrls.get(mEmail), closestConnection,
                    mContactIQImageUrls.get(closestConnection.getMailbox()));
        }

        @Override
        public int getCount() {
            //Returns the size of closestConnectionsList.
            return mClosestConnectionsList.size();
        }

        @Override
        public void removeItem(int position) {

        }
    }
}
