/*
 * Offers a copy item in the long-press menu of an email address and copies that address to the
 * clipboard.
 */
package com.android.mail.browse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.calvovik.android.R;

/**
 * The long-press menu of an email address: copies the address.
 */
public class EmailCopyContextMenu implements View.OnCreateContextMenuListener,
        MenuItem.OnMenuItemClickListener {
    private final Context mContext;
    private CharSequence mAddress;

    public EmailCopyContextMenu(Context context) {
        mContext = context;
    }

    public void setAddress(CharSequence address) {
        mAddress = address;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        // Without an address no menu entries are added.
        if (mAddress == null) {
            return;
        }
        menu.setHeaderTitle(mAddress);
        menu.add(ContextMenu.NONE, ContextMenu.NONE, ContextMenu.NONE, R.string.contextmenu_copy)
                .setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final ClipboardManager clipboard =
                (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets a null label; the text is the address set last.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, mAddress));
        return true;
    }
}
