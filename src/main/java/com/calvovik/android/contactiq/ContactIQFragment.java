/*
 * Shows a contact's profile screen: a collapsing header with name, email, company and a round
 * avatar over a blurred copy of the photo, two swipeable tabs (profile properties and CRM
 * records), and a footer with call, SMS and email buttons. Arguments set by newInstance are read
 * in onCreate. onCreateView builds the views, which need mActivity from onAttach for the toolbar.
 * onActivityCreated then subscribes to an activity-scoped ContactIQViewModel, whose updates fill
 * mContactIQ and rebuild the header through updateIQHeader. Header photos load through Picasso; a
 * transform keeps an unclipped copy that RIQBlur blurs, and onBlurFinished installs the result as
 * the backdrop.
 */
package com.calvovik.android.contactiq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.ex.photo.Intents;
import com.android.ex.photo.provider.PhotoContract;
import com.android.mail.compose.RIQComposeActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.tabs.TabLayout;
import com.calvovik.android.R;
import com.calvovik.android.crm.SalesforceRecordsLabelView;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.viewmodel.ContactIQViewModel;
import com.calvovik.android.salesforce.SalesforceEntitiesByMailFragment;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.FixedViewPager;
import com.calvovik.android.ui.RIQFooterToolbar;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.ui.pill.PillBar;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.android.utils.PhoneUtil;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.dto.client.ContactIQDTO;
import com.calvovik.dto.client.ContactIQPropertyDTO;
import com.calvovik.dto.client.ContactIQSectionDTO;
import com.calvovik.tracking.TrackingClient;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Acts as the listener for its own header clicks and pill clicks, for the CRM tab's record count,
 * for blur completion and for footer button taps, so all these callbacks land on this one
 * instance.
 */
public class ContactIQFragment extends Fragment implements View.OnClickListener,
        SalesforceEntitiesByMailFragment.SalesforceDataListener, RIQBlur.Listener, RIQFooterToolbar.RIQFooterToolbarListener {
    private static final String TAG = ContactIQFragment.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARGUMENT_EMAIL = "email";
    private static final String ARGUMENT_NAME = "name";

    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private AppBarLayout mAppBarLayout;
    private ImageView mImage;
    private TextView mNameView;
    private TextView mEmailView;
    private TextView mCompany;
    private TabLayout mTabLayout;
    private Toolbar mToolbar;
    private SalesforceRecordsLabelView mSalesforceRecordsLabel;
    /**
     * URL of the last header image requested; stays null until a header "image" property is found,
     * and the avatar click only opens the photo viewer when it is set.
     */
    private String mImagePath;
    private ImageView mBlurBackground;
    private RIQBlur mRIQBlur;
    /**
     * Latest profile data from the view model; a non-loaded status leaves the previous value in
     * place.
     */
    private ContactIQDTO mContactIQ;
    private String mEmail;
    private String mName;
    /**
     * Title shown when the header collapses; also the text the letter avatar is drawn from.
     */
    private String mToolbarTitleName;
    private AppCompatActivity mActivity;
    private ContactIQViewModel mViewModel;
    private RIQFooterToolbar mFooterToolbar;
    /**
     * Only assigned when a summary "phone" property is seen, so it keeps its last value across
     * later updates that lack one.
     */
    private String mPhone;


    /**
     * Email and name go into the arguments Bundle so they survive fragment recreation; either may
     * be null, which later code treats as absent.
     */
    public static ContactIQFragment newInstance(String email, String name) {
        // Initialize a new Fragment instance
        ContactIQFragment fragment = new ContactIQFragment();

        // Create new Bundle & add data to be passed through to new Fragment
        Bundle data = new Bundle();
        data.putString(ARGUMENT_EMAIL, email);
        data.putString(ARGUMENT_NAME, name);
        fragment.setArguments(data);

        // Return new Fragment
        return fragment;
    }

    /**
     * Avatar size in pixels, shared by every instance; 0 means not yet read, so the dimension is
     * looked up on the first onCreate only.
     */
    private static int sContactPhotoSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEmail = getArguments().getString(ARGUMENT_EMAIL);
            mName = getArguments().getString(ARGUMENT_NAME);
        }
        if(sContactPhotoSize == 0){
            sContactPhotoSize = (int) getResources().getDimensionPixelSize(R.dimen.contactiq_image_width);
        }
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroy() {
        // The blur helper is only created after a header image loads successfully, so it can still
        // be null here.
        if (mRIQBlur != null) {
            mRIQBlur.clean();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast throws ClassCastException if the host is not an AppCompatActivity; setupToolbar in
        // onCreateView depends on this field being set first.
        mActivity = (AppCompatActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView(TAG);
        View view = inflater.inflate(R.layout.fragment_contact_iq, container, false);
        mToolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        mImage = view.findViewById(R.id.contactiq_image);
        mNameView = view.findViewById(R.id.contactiq_name);
        mEmailView = view.findViewById(R.id.contactiq_email);
        mCompany = view.findViewById(R.id.contactiq_company);
        mBlurBackground = view.findViewById(R.id.blur_background);

        // Both clicks go to onClick, which tells them apart by view id.
        mEmailView.setOnClickListener(this);
        mImage.setOnClickListener(this);

        mTabLayout = view.findViewById(R.id.contactiq_tab_layout);
        // Tabs and pager are only built when an email is known; otherwise the tab layout stays
        // empty and mSalesforceRecordsLabel stays null.
        if (!TextUtils.isEmpty(mEmail)) {
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Add each tab's title and IconView
            mTabLayout.addTab(mTabLayout
                    .newTab()
                    .setCustomView(R.layout.contact_iq_tab_header)
                    .setText(R.string.profile));

            // The CRM tab uses a custom badge view that shows a loading state until
            // onSalesforceDataLoaded supplies the record count.
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.crm_icon_badge_tab, mTabLayout, false);
            mSalesforceRecordsLabel = tabView.findViewById(R.id.tab_crm_label);
            mSalesforceRecordsLabel.setLoading(true);
            mTabLayout.addTab(mTabLayout
                    .newTab()
                    .setCustomView(tabView));

            FixedViewPager viewPager = view.findViewById(R.id.contactiq_viewpager);
            viewPager.setSwipeEnabled(true);
            viewPager.setAdapter(new ContactIQPagerAdapter(getChildFragmentManager()));
            // The two listeners keep pager and tabs in step in both directions: swiping selects
            // the tab, and tapping a tab moves the pager.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
            mTabLayout
                    .setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        }

        mCollapsingToolbarLayout = view.findViewById(R.id.contact_iq_collapsing_toolbar);
        TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(getContext());
        mCollapsingToolbarLayout.setExpandedTitleTypeface(typefaceUtil.getTypeface(getString(R.string.font_primary_regular)));
        mCollapsingToolbarLayout.setCollapsedTitleTypeface(typefaceUtil.getTypeface(getString(R.string.font_primary_regular)));
        // Starts the expanded title at the same inset the toolbar uses for content after the
        // navigation icon, so both titles line up.
        mCollapsingToolbarLayout.setExpandedTitleMarginStart(mToolbar.getContentInsetStartWithNavigation());

        mAppBarLayout = view.findViewById(R.id.contact_iq_header);
        // Sizes the header to status bar plus action bar height. For example, a 48 px top inset
        // and a 112 px action bar give the app bar and the blur backdrop 160 px, and the avatar
        // container starts 112 px down.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                TypedValue tv = new TypedValue();
                // If the theme has no actionBarSize attribute nothing is resized and the insets
                // pass through unchanged.
                if (requireContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    mAppBarLayout.setMinimumHeight(insets.getSystemWindowInsetTop() + actionBarHeight);
                    ViewGroup.LayoutParams params = mBlurBackground.getLayoutParams();
                    params.height = insets.getSystemWindowInsetTop() + actionBarHeight;
                    mBlurBackground.setLayoutParams(params);
                    FrameLayout container = (FrameLayout)view.findViewById(R.id.contactiq_image_container);
                    ((ViewGroup.MarginLayoutParams)container.getLayoutParams()).topMargin = actionBarHeight;
                    View blurShadow = view.findViewById(R.id.contact_iq_blur_shadow);
                    // Pulls the shadow up by about 10 dp so it overlaps the backdrop's lower edge;
                    // at density 2.0 that is 20 px, so with the numbers above the shadow's top
                    // margin is 140 px.
                    int offsetOfBitmapApprox = 10;
                    float scale = getContext().getResources().getDisplayMetrics().density;
                    int offset = (int) (offsetOfBitmapApprox * scale);

                    ((ViewGroup.MarginLayoutParams)blurShadow.getLayoutParams()).topMargin =
                            insets.getSystemWindowInsetTop() + actionBarHeight - offset;
                }
                return insets;
            }
        });


        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses,
        // so scrollRange is the part of the collapsing layout still on screen.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int scrollRange = verticalOffset + mCollapsingToolbarLayout.getHeight();
                // Below the scrim trigger the title and scrim fade in while the header content
                // fades out. For example, with a 300 px trigger, a 200 px backdrop and 250 px
                // still visible, the fraction is 50/100 = 0.5, giving title and scrim alpha 127
                // and image alpha 127.
                if (scrollRange < mCollapsingToolbarLayout.getScrimVisibleHeightTrigger()) {
                    mCollapsingToolbarLayout.setTitle(mToolbarTitleName);
                    isShow = true;
                    int scrimVisibleForExpandedRangeDenominator = (mCollapsingToolbarLayout.getScrimVisibleHeightTrigger() - mBlurBackground.getHeight());
                    //We want to start the scrim being visible when we get onto the non expanded range,
                    //so we take off the default numerator and add the trigger
                    float scrimVisibleForExpandedRangeNumerator = (float) (mCollapsingToolbarLayout.getScrimVisibleHeightTrigger() - scrollRange);
                    float percentScrimAlpha =scrimVisibleForExpandedRangeNumerator / scrimVisibleForExpandedRangeDenominator;
                    int alpha = (int) (255 *  percentScrimAlpha);
                    float alphaForImagePercent = 1f - percentScrimAlpha;
                    int alphaForImage = (int) (255*alphaForImagePercent);
                    //Scrim
                    mCollapsingToolbarLayout.setExpandedTitleColor(Color.argb(alpha, 255, 255, 255));
                    mCollapsingToolbarLayout.setCollapsedTitleTextColor(Color.argb(alpha, 255, 255, 255));
                    int primaryColor = ContextCompat.getColor(getContext(), R.color.color_primary);
                    mCollapsingToolbarLayout.setContentScrimColor(Color.argb(alpha, Color.red(primaryColor), Color.green(primaryColor),
                            Color.blue(primaryColor)));

                    //Image
                    mBlurBackground.setImageAlpha(alphaForImage);
                    mImage.setImageAlpha(alphaForImage);
                    mNameView.setAlpha(alphaForImagePercent);
                    mEmailView.setAlpha(alphaForImagePercent);
                    mCompany.setAlpha(alphaForImagePercent);
                } else if (isShow) {
                    // A single space keeps the expanded header free of a title while the name view
                    // shows the name.
                    mCollapsingToolbarLayout.setTitle(" ");
                    mBlurBackground.setImageAlpha(255);
                    mImage.setImageAlpha(255);
                    mNameView.setAlpha(1.0f);
                    mEmailView.setAlpha(1.0f);
                    mCompany.setAlpha(1.0f);
                    isShow = false;
                }
            }
        });

        mFooterToolbar = view.findViewById(R.id.footer_toolbar);

        // Button indices are fixed: 0 call, 1 SMS, 2 email; updateIQHeader and
        // onFooterToolbarClicked use the same indices.
        mFooterToolbar.setButton(0, R.string.call, R.drawable.ic_call_phone_24_biscay);
        mFooterToolbar.setButton(1, R.string.sms, R.drawable.ic_sms_message_24_biscay);
        mFooterToolbar.setButton(2, R.string.email, R.drawable.ic_send_24_biscay);

        mFooterToolbar.setListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoping the view model to the activity lets it outlive this fragment's view; the
        // observer is bound to this fragment's lifecycle, and init receives the email from the
        // arguments.
        mViewModel = ViewModelProviders.of(this.getActivity()).get(ContactIQViewModel.class);
        mViewModel.init(mEmail);
        mViewModel.getContactIQLiveData().observe(this, mContactIQResourceObserver);
    }

    /**
     * Makes the fragment's toolbar the activity's action bar and shows the up arrow; requires
     * onAttach to have set mActivity.
     */
    private void setupToolbar(){
        if (mToolbar != null) {
            mActivity.setSupportActionBar(mToolbar);
        }
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        }


    }

    /**
     * Scans the "summary" and "header" sections for name, company, phone and image, then applies
     * them with fallbacks to the header views and enables or greys out footer buttons; runs on
     * every view model update, including when mContactIQ is still null.
     */
    private void updateIQHeader() {
        // Populate Name, Email fields and Image (if available)
        String name = null;
        String imagePath = null;
        String company = null;
        if (mContactIQ != null && mContactIQ.getSections() != null) {
            for (ContactIQSectionDTO s : mContactIQ.getSections()) {
                if (s.getName() == null) {
                    continue;
                }
                switch (s.getName()) {
                    case "summary":
                        if (s.getProperties() != null) {
                            for (ContactIQPropertyDTO p : s.getProperties()) {
                                if (p.getName() == null) {
                                    continue;
                                }
                                // The display value wins; the raw value is only used when the
                                // display value is null or empty.
                                String val = p.getDisplayValue();
                                if (TextUtils.isEmpty(val) && p.getValue() != null) {
                                    // Falls back to the raw value when no display value is given.
                                    // A property with neither keeps the empty display value.
                                    val = p.getValue().toString();
                                }
                                switch (p.getName()) {
                                    case "name":
                                        name = val;
                                        break;
                                    case "company":
                                        company = val;
                                        break;
                                    case "phone":
                                        mPhone = val;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case "header":
                        if (s.getProperties() != null) {
                            for (ContactIQPropertyDTO p : s.getProperties()) {
                                if (p.getName() == null) {
                                    continue;
                                }
                                switch (p.getName()) {
                                    case "image":
                                        if (p.getValue() == null) {
                                            break;
                                        }
                                        String url = p.getValue().toString();
                                        // NetworkUtil.getWebUrl is always given a path with a
                                        // leading slash, so "img/a.png" becomes "/img/a.png" and
                                        // "/img/a.png" is left as is.
                                        if(!url.startsWith("/")) {
                                           url = "/" + url;
                                        }
                                        imagePath = NetworkUtil.getWebUrl(url);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Name priority: the summary name, then the name argument, then the email as the toolbar
        // title only, and finally a blank title.
        if (!TextUtils.isEmpty(name)) {
            mNameView.setVisibility(View.VISIBLE);
            mNameView.setText(name);
            mToolbarTitleName = name;
        } else if (!TextUtils.isEmpty(mName)) {
            mNameView.setVisibility(View.VISIBLE);
            mNameView.setText(mName);
            mToolbarTitleName = mName;
        } else if (!TextUtils.isEmpty(mEmail)) {
            mNameView.setVisibility(View.GONE);
            mToolbarTitleName = mEmail;
        } else {
            mNameView.setVisibility(View.GONE);
            mToolbarTitleName = " ";
        }

        // Without a header image a letter avatar is drawn from the title text and email at the
        // cached photo size.
        if (imagePath != null) {
            loadHeaderImage(imagePath);
        } else {
            mImage.setImageBitmap(ImageUtil.getLetterAvatarBitmap(getContext(), mToolbarTitleName, mEmail, sContactPhotoSize, sContactPhotoSize, R.dimen.contact_iq_avatar_letter_font_size, R.dimen.contactiq_avatar_outer_ring_width, R.color.white,
                    R.dimen.contactiq_letter_avatar_ring_width, R.color.contact_drawable_border_color));
        }

        // The email button is enabled with its normal icon only when an email exists; otherwise it
        // is disabled and shown with the greyed icon.
        if (!TextUtils.isEmpty(mEmail)) {
            mEmailView.setVisibility(View.VISIBLE);
            mEmailView.setText(mEmail);
            mFooterToolbar.setButtonEnabled(2, true);
            mFooterToolbar.setButton(2, R.string.email, R.drawable.ic_send_24_biscay);
        } else {
            mEmailView.setVisibility(View.GONE);
            mFooterToolbar.setButtonEnabled(2, false);
            mFooterToolbar.setButton(2, R.string.email, R.drawable.ic_send_24_cadet_blue);
        }

        if (!TextUtils.isEmpty(company)) {
            mCompany.setText(company);
            mCompany.setVisibility(View.VISIBLE);
        } else {
            mCompany.setVisibility(View.GONE);
        }

        // Call and SMS follow the same pattern, keyed on whether a phone was ever found.
        if (mPhone == null) {
            mFooterToolbar.setButtonEnabled(0, false);
            mFooterToolbar.setButtonEnabled(1, false);
            mFooterToolbar.setButton(0, R.string.call, R.drawable.ic_call_phone_24_cadet_blue);
            mFooterToolbar.setButton(1, R.string.sms, R.drawable.ic_sms_message_24_cadet_blue);
        } else {
            mFooterToolbar.setButtonEnabled(0, true);
            mFooterToolbar.setButtonEnabled(1, true);
            mFooterToolbar.setButton(0, R.string.call, R.drawable.ic_call_phone_24_biscay);
            mFooterToolbar.setButton(1, R.string.sms, R.drawable.ic_sms_message_24_biscay);
        }
    }

    /**
     * Loads a remote avatar into mImage and, once it succeeds, starts blurring a copy of it for
     * the header backdrop.
     */
    private void loadHeaderImage(final String imagePath) {
        // Skips the load only if the same non-empty URL is both remembered and still tagged on the
        // image view, so repeated header updates don't reload the same photo.
        if (!TextUtils.isEmpty(imagePath) && TextUtils.equals(mImagePath, imagePath) &&
                imagePath.equals(mImage.getTag())) {
            // Already loaded, don't reload
            return;
        }
        mImagePath = imagePath;
        mImage.setTag(imagePath);

        float ringWidth = getResources().getDimensionPixelSize(R.dimen.contactiq_avatar_outer_ring_width);
        // Holding the transform in a final local lets onSuccess read the unclipped copy the
        // transform stored.
        final PreserveOriginalCircleTransform transform = new PreserveOriginalCircleTransform(ringWidth, Color.WHITE, 0, Color.TRANSPARENT);

        // Bypassing Picasso's memory cache makes each load decode and transform the image again,
        // so mOriginal is filled before onSuccess reads it.
        Picasso.with(getActivity())
                .load(imagePath)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .fit().centerInside()
                .transform(transform)
                .noFade()
                .into(mImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The callback can arrive after the fragment is detached; a null context
                        // means the result is dropped.
                        Context context = getContext();
                        if(mBlurBackground != null && context != null) {
                            mBlurBackground.setImageBitmap(transform.mOriginal);
                            // This fragment is the listener, so the blurred bitmap arrives in
                            // onBlurFinished; the tint is translucent black.
                            mRIQBlur = new RIQBlur(ContactIQFragment.this, 10, 8, Color.argb(66, 0, 0, 0), mBlurBackground);
                            mRIQBlur.execute();
                        }
                    }

                    @Override
                    public void onError() {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        // A failed load falls back to the same letter avatar used when no image
                        // path exists.
                        mImage.setImageBitmap(ImageUtil.getLetterAvatarBitmap(context, mToolbarTitleName, mEmail, sContactPhotoSize, sContactPhotoSize,R.dimen.contact_iq_avatar_letter_font_size, R.dimen.contactiq_avatar_outer_ring_width, R.color.white,
                                R.dimen.contactiq_letter_avatar_ring_width, R.color.contact_drawable_border_color));

                    }
                });
    }


    /**
     * Two pages: position 0 is the properties list and position 1 the CRM records; any other
     * position yields null, which getCount never asks for.
     */
    public class ContactIQPagerAdapter extends FragmentStatePagerAdapter {
        ContactIQPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ContactIQPropertiesFragment.newInstance(mEmail, mName);
                    break;
                case 1:
                    SalesforceEntitiesByMailFragment sfFragment = SalesforceEntitiesByMailFragment.newEmbeddedInstance(mEmail);
                    fragment = sfFragment;
                    // Registers this fragment so the CRM tab badge receives the record count.
                    sfFragment.setSalesforceDataListener(ContactIQFragment.this, false);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * A null resource is ignored; for every other status the header is rebuilt, using the last
     * loaded data if this update carries none.
     */
    private final Observer<Resource<ContactIQDTO>> mContactIQResourceObserver = new Observer<Resource<ContactIQDTO>>() {
        @Override
        public void onChanged(Resource<ContactIQDTO> resource) {
            if(resource == null){
                return;
            }
            // 1: data loaded, 2: no internet connection
            switch (resource.mStatus){
                case 1:
                    mContactIQ = resource.getData();
                    break;
                case 2:
                    SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mCollapsingToolbarLayout, getString(R.string.no_internet_connection_warning_msg),
                            R.color.coral_minus1, BaseTransientBottomBar.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
            updateIQHeader();
        }
    };

    @Override
    public void onClick(View v) {
        // Handles taps on the header email, the avatar and the pill created in
        // showNewClosestConnectionsPill, told apart by view id.
        switch (v.getId()) {
            case R.id.contactiq_email:
                TrackingClient.logClick("btn_email", TAG);
                RIQComposeActivity.compose(getContext(), null, mEmail, false);
                break;
            case R.id.contactiq_image:
                // Only a remote photo can be opened full screen; a letter avatar has no path, so
                // the tap does nothing.
                if (mImagePath != null) {
                    ArrayList<PhotoContract.Photo> list = new ArrayList<>(1);
                    PhotoContract.Photo photo = new PhotoContract.Photo();
                    photo.uri = mImagePath;
                    // The viewer gets the same URL as both display and content URI.
                    photo.contentUri = photo.uri;
                    list.add(photo);

                    Intent i = Intents.newPhotoViewActivityIntentBuilder(getContext())
                            .setPhotosList(list)
                            .setMaxInitialScale(1.5f)
                            .build();
                    getActivity().startActivity(i);
                }
                break;
            case R.id.pill_content_text:
                TrackingClient.logClick("recommended_connections_pill_click", TAG);
                autoScrollToClosestConnections();
                break;
            default:
                break;
        }
    }


    /**
     * Circle transform that also keeps an immutable copy of the unclipped source, taken before the
     * circle is applied, for the blurred backdrop.
     */
    private static class PreserveOriginalCircleTransform extends CircleWithRingsTransform {
        Bitmap mOriginal;

        PreserveOriginalCircleTransform(float ringWidthOuter, int ringColorOuter, float ringWidthInner, int ringColorInner) {
            super (ringWidthOuter, ringColorOuter, ringWidthInner, ringColorInner);
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if(source == null){
                return null;
            }
            mOriginal = source.copy(source.getConfig(), false);
            return super.transform(source);
        }
    }

    @Override
    public void onSalesforceDataLoaded(SalesforceCrmResponse crmResponse) {
        // The CRM tab only exists when an email was given, and only that tab's fragment registers
        // this listener.
        int size = crmResponse.mSize;
        mSalesforceRecordsLabel.setRecordsCount(size);
    }

    @Override
    public void onBlurFinished(Bitmap resultBitmap) {
        // The backdrop is only shown once the blur has finished.
        if(mBlurBackground != null){
            BitmapDrawable backDrop = new BitmapDrawable(mBlurBackground.getResources(), resultBitmap);
            mBlurBackground.setImageDrawable(backDrop);
            mBlurBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a pill over the header with the connection count filled into the label; passing this
     * fragment as the listener routes its tap to onClick.
     */
    public void showNewClosestConnectionsPill(int connectionCount) {
        TrackingClient.logEvent("recommended_connections_pill_shown", TAG);
        final PillBar PillBar = com.calvovik.android.ui.pill.PillBar.make(
                mCollapsingToolbarLayout,
                getString(R.string.closest_connections_found_label, connectionCount),
                BaseTransientBottomBar.LENGTH_LONG,
                this);
        PillBar.show();
    }
    /**
     * Selects the first tab, collapses the header with animation, then sends event 0 to the shared
     * view model.
     */
    private void autoScrollToClosestConnections() {
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
        mAppBarLayout.setExpanded(false, true);
        mViewModel.sendEvent(0);
    }

    /**
     * Call and SMS do nothing without a phone, and email does nothing without an email address,
     * matching the disabled buttons set in updateIQHeader.
     */
    @Override
    public void onFooterToolbarClicked(int index) {
        switch (index){
            case 0:
                if(mPhone != null) {
                    TrackingClient.logClick("btn_call", TAG);
                    // Stores the email, current time and number as the last call before handing
                    // the number to the dialer.
                    RIQDefaultSharedPreferences.getInstance(getContext()).setLastLogCall(mEmail, System.currentTimeMillis(), mPhone);
                    PhoneUtil.attemptToDialPhoneNumber(getActivity(), mPhone, null);
                }
                break;
            case 1:
                if(mPhone != null) {
                    TrackingClient.logClick("btn_text", TAG);
                    // Builds an "sms:" URI with the number as its scheme-specific part and opens
                    // it with ACTION_VIEW.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", mPhone, null));
                    startActivity(sendIntent);
                }
                break;
            case 2:
                if(!TextUtils.isEmpty(mEmail)) {
                    TrackingClient.logClick("btn_email", TAG);
                    RIQComposeActivity.compose(getContext(), null, mEmail, false);
                }
                break;
        }
    }
}
