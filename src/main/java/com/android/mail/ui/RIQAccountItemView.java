package com.android.mail.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.providers.Account;
import com.android.mail.providers.AccountTypeUtil;
import com.calvovik.android.R;

/*
 * A list item showing an account's address, an avatar and a checkmark for the selected account.
 */
public class RIQAccountItemView extends LinearLayout {
    
    private TextView mAccountAddress;
    
    // The avatar.
    private ImageView mAvatar;

    // The checkmark.
    private ImageView mCheckmark;
    
    public RIQAccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Obtains the shared {@link AccountTypeUtil} instance for this context.
     *
     * @param context
     */
    private void init(Context context) {
        // The returned instance is discarded; the call only makes sure the shared instance exists
        // before any binding.
        AccountTypeUtil.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cache references to the subviews.
        mAccountAddress = (TextView) findViewById(R.id.account_address);
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mCheckmark = (ImageView) findViewById(R.id.checkmark);
    }

    /**
     * Bind this item to an Account.
     *
     * @param account Account to display information of.
     * @param avatarId Drawable resource to show as the avatar.
     * @param selected True if this account is selected, false otherwise.
     */
    public void bind(final Account account, int avatarId, final boolean selected) {
        mAccountAddress.setText(account.getEmailAddress());
        mAccountAddress.setVisibility(View.VISIBLE);
        if (selected) {
            mCheckmark.setVisibility(View.VISIBLE);
            // Selection toggles only the fake-bold bit with OR, and clearing uses AND-NOT, so
            // other paint flags on the view survive repeated binds.
            mAccountAddress.setPaintFlags(mAccountAddress.getPaintFlags()
                    | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            mCheckmark.setVisibility(View.GONE);
            mAccountAddress.setPaintFlags(mAccountAddress.getPaintFlags()
                    & ~Paint.FAKE_BOLD_TEXT_FLAG);
        }

        // The lookup starts at the avatar view, so it finds that same view only when the avatar
        // itself carries the id; a null result would throw on the next line.
        ImageView avatar = (ImageView) mAvatar.findViewById(R.id.avatar);

        avatar.setImageResource(avatarId);
    }
}
