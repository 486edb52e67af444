/*
 * Represents one row of a navigation drawer list as an immutable value of one of five kinds:
 * folder, header, blank header, account or waiting-for-sync. Rows are built only through the
 * static factory methods, which call a private constructor. The constructor fixes the kind, works
 * out whether the row is enabled and, for account rows, looks up the account's data source to
 * choose a provider icon. Callers get the row's widget from getView, passing a recycled view that
 * is reused or else inflated from the layout for that kind and then bound to the stored data.
 * isItemEnabled and isHighlighted answer selection questions without touching views.
 */
package com.android.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.ui.ControllableActivity;
import com.android.mail.ui.RIQAccountItemView;
import com.android.mail.ui.RIQFolderItemView;
import com.android.mail.utils.FolderUri;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.calvovik.android.R;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.DataSourceDTO;

/**
 * The item in the drawer.
 */

public class RIQDrawerItem {

    private static final String LOG_TAG = LogTag.getLogTag();

    // Explicit types!
    public static final int VIEW_FOLDER = 0;
    public static final int VIEW_HEADER = 1;
    public static final int VIEW_BLANK_HEADER = 2;
    public static final int VIEW_ACCOUNT = 3;
    /**
     * Must stay the highest constant, because getViewTypes derives the number of kinds from it (4
     * + 1 = 5), and the values run from 0 with no gaps.
     */
    public static final int VIEW_WAITING_FOR_SYNC = 4;
    public final int mType;

    public final Folder mFolder;

    /**
     * Compared against the caller's folder type in isHighlighted; account rows carry 4 and header,
     * blank-header and wait rows carry 0.
     */
    public final int mFolderType;
    public final Account mAccount;

    private final boolean mIsSelected;
    private final LayoutInflater mInflater;
    private final ControllableActivity mActivity;
    private final boolean mIsEnabled;
    /**
     * Holds the header title's string resource for header rows; ofAccount also stores its
     * headerStringResource here, folder and wait rows hold -1 and blank headers 0, and only header
     * views display it.
     */
    private final int mResource;

    /**
     * Set only in the constructor and only for account rows; it stays 0 when the data source URI
     * matches none of the three known providers.
     */
    private int mAccountIcon;

    @Override
    public String toString() {
        switch (mType) {
            case VIEW_FOLDER:
                return folderToString();
            case VIEW_HEADER:
                return headerToString();
            case VIEW_BLANK_HEADER:
                return blankHeaderToString();
            case VIEW_ACCOUNT:
                return accountToString();
            case VIEW_WAITING_FOR_SYNC:
                return waitToString();
            default:
                return null;
        }
    }

    /**
     * Every factory passes a non-null activity, which is dereferenced at once for the inflater
     * and, for account rows, again for the application context.
     */
    private RIQDrawerItem(int type, ControllableActivity activity, Folder fld,
            int fldr_type, Account acct, int resource, boolean isSelected) {
        mActivity = activity;
        mFolder = fld;
        mFolderType = fldr_type;
        mAccount = acct;
        mResource = resource;
        mIsSelected = isSelected;

        mInflater = LayoutInflater.from(mActivity.getActivityContext());
        mType = type;

        // calculateEnabled switches on mType, so mType has to be assigned on the line above before
        // this call.
        mIsEnabled = calculateEnabled();

        if (type == VIEW_ACCOUNT) {
            // Looks up the stored data source by the account's email address; acct must be
            // non-null here, which holds because only ofAccount passes VIEW_ACCOUNT.
            DataSourceDTO dataSourceDTO = DataSources.restoreDataSourceWithEmail(
                    activity.getApplicationContext(),
                    acct.getEmailAddress());

            // With no data source recorded for the email, the row falls back to the combined-inbox
            // icon and the URI switch is skipped.
            if (dataSourceDTO == null){
                mAccountIcon =  R.drawable.ic_combined_inbox_24_biscay;
                return;
            }

            // Pick the provider icon from the data source URI
            String uri = dataSourceDTO.getUri();
            // A switch on a String throws NullPointerException if the URI is null; a URI with no
            // matching case leaves the icon at 0.
            switch (uri) {
                case "com.calvovik.data.email.google":
                    mAccountIcon = R.drawable.riq_gmail_icon;
                    break;
                case "com.calvovik.data.exchange.ews":
                    mAccountIcon = R.drawable.riq_exchange_icon;
                    break;
                case "com.calvovik.data.office365":
                    mAccountIcon = R.drawable.riq_office365_icon;
                    break;
            }
        }
    }

    public static RIQDrawerItem ofFolder(ControllableActivity activity, Folder fld, int fldr_type) {
        return new RIQDrawerItem(VIEW_FOLDER, activity, fld, fldr_type, null, -1, false);
    }

    private String folderToString() {
        return "[DrawerItem  VIEW_FOLDER , mFolder=" + mFolder
                + ", mFolderType=" + mFolderType + "]";
    }

    public static RIQDrawerItem ofAccount(ControllableActivity activity, Account account,
            int headerStringResource, boolean isSelected) {
        // The folder type 4 is never matched by isHighlighted, which returns false for account
        // rows before comparing types.
        return new RIQDrawerItem(VIEW_ACCOUNT, activity, null,
                4, account, headerStringResource,
                isSelected);
    }

    private String accountToString() {
        return "[DrawerItem  VIEW_ACCOUNT , mAccount=" + mAccount + "]";
    }

    public static RIQDrawerItem ofHeader(ControllableActivity activity, int title) {
        return new RIQDrawerItem(VIEW_HEADER, activity, null, 0, null, title, false);
    }

    private String headerToString() {
        return "[DrawerItem  VIEW_HEADER , mResource=" + mResource + "]";
    }

    public static RIQDrawerItem ofBlankHeader(ControllableActivity activity) {
        return new RIQDrawerItem(VIEW_BLANK_HEADER, activity, null, 0, null, 0, false);
    }

    public static RIQDrawerItem ofWaitView(ControllableActivity activity) {
        return new RIQDrawerItem(VIEW_WAITING_FOR_SYNC, activity, null, 0, null, -1, false);
    }

    /**
     * For folder and account rows a non-null convertView is cast to that kind's view class, so it
     * must come from an item of the same kind; an unknown type logs and returns null.
     */
    public View getView(View convertView, ViewGroup parent) {
        View view = null;
        switch (mType) {
            case VIEW_FOLDER:
                view = getFolderView(convertView, parent);
                break;
            case VIEW_HEADER:
                view = getHeaderView(convertView, parent);
                break;
            case VIEW_BLANK_HEADER:
                view = getBlankHeaderView(convertView, parent);
                break;
            case VIEW_ACCOUNT:
                view = getAccountView(convertView, parent);
                break;
            case VIEW_WAITING_FOR_SYNC:
                view = getEmptyView(convertView, parent);
                break;
            default:
                LogUtils.wtf(LOG_TAG, "DrawerItem.getView(%d) for an invalid type!", mType);
        }
        return view;
    }

    /**
     * Gives the count of distinct row kinds, one per type constant.
     */
    public static int getViewTypes() {
        return VIEW_WAITING_FOR_SYNC + 1;
    }

    public boolean isItemEnabled() {
        return mIsEnabled;
    }

    /**
     * Header, blank-header and wait rows come out disabled and folder and account rows enabled; an
     * unknown type logs and stays false.
     */
    private boolean calculateEnabled() {
        boolean enabled = false;
        switch (mType) {
            case VIEW_HEADER:
            case VIEW_BLANK_HEADER:
                enabled = false;
                break;
            case VIEW_ACCOUNT:
                enabled = true;
                break;
            case VIEW_FOLDER:
                enabled = true;
                break;
            case VIEW_WAITING_FOR_SYNC:
                enabled = false;
                break;
            default:
                LogUtils.wtf(LOG_TAG, "DrawerItem.isItemEnabled() for invalid type %d", mType);
        }
        return enabled;
    }

    /**
     * Only folder rows can match, and both the URI and the type must agree: a folder row with type
     * 1 and URI u is highlighted for (u, 1) but not for (u, 0). A null argument URI, folder or
     * folder URI gives false.
     */
    public boolean isHighlighted(FolderUri folderUri, int folderType) {
        boolean highlight = false;
        switch (mType) {
            case VIEW_FOLDER:
                Folder fld = mFolder;
                if (folderUri != null && fld != null && fld.folderUri != null) {
                    highlight = (mFolderType == folderType)
                            && fld.folderUri.equals(folderUri);
                } else {
                    highlight = false;
                }
                break;
            case VIEW_HEADER:
            case VIEW_WAITING_FOR_SYNC:
            case VIEW_BLANK_HEADER:
            case VIEW_ACCOUNT:
                highlight = false;
                break;
            default:
                LogUtils.wtf(LOG_TAG, "DrawerItem.isHighlighted() for invalid type %d",
                        mType);
                highlight = false;
        }
        return highlight;
    }

    private View getAccountView(View convertView, ViewGroup parent) {
        final RIQAccountItemView accountItemView = (convertView != null) ?
                (RIQAccountItemView) convertView :
                (RIQAccountItemView) mInflater.inflate(R.layout.riq_account_item, parent, false);
        // Rebinding runs on reused views as well, so a recycled account row shows this row's
        // account, icon and selection state.
        accountItemView.bind(mAccount, mAccountIcon, mIsSelected);
        return accountItemView;
    }

    private View getHeaderView(View convertView, ViewGroup parent) {
        View v = (convertView != null) ? convertView : mInflater.inflate(R.layout.folder_list_header,
                parent, false);
        TextView headerText = (TextView) v.findViewById(R.id.header_text);
        // The header layout may lack the text view, in which case the title is simply not set.
        if (headerText != null) {
            headerText.setText(mResource);
        }
        return v;
    }

    private View getBlankHeaderView(View convertView, ViewGroup parent) {
        View v = (convertView != null) ? convertView :
                mInflater.inflate(R.layout.folder_list_blank_header, parent, false);
        return v;
    }

    private View getFolderView(View convertView, ViewGroup parent) {
        final RIQFolderItemView folderItemView = (convertView != null) ?
                (RIQFolderItemView) convertView :
                (RIQFolderItemView) mInflater.inflate(R.layout.riq_folder_item, parent, false);
        folderItemView.bind(mFolder, mActivity);
        // setIcon runs after bind, so anything bind leaves on the icon is replaced by the folder's
        // icon.
        folderItemView.setIcon(mFolder);
        return folderItemView;
    }

    private View getEmptyView(View convertView, ViewGroup parent) {
        // Nothing is bound into the wait view; it is returned exactly as inflated or recycled.
        final ViewGroup emptyView = (convertView != null) ?
                (ViewGroup) convertView :
                (ViewGroup) mInflater.inflate(R.layout.drawer_empty_view, parent, false);
        return emptyView;
    }

    private String blankHeaderToString() {
        return "[DrawerItem VIEW_BLANK_HEADER]";
    }

    /**
     * Declared static because it reads no instance state, unlike the other toString helpers.
     */
    private static String waitToString() {
        return "[DrawerItem VIEW_WAITING_FOR_SYNC ]";
    }

}
