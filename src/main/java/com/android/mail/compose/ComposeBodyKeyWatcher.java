/*
 * Shows a shortcut autocomplete popup under an anchor view as the body's current token changes,
 * and reports the picked template to a Listener together with the token that triggered it. The
 * caller feeds tokens in through showOrHideShortcutAutocompletePopup, and the popup calls back
 * onEmailTemplateSelected, which logs a tracking event, notifies the listener and dismisses the
 * popup. The template map goes straight to the popup, and the enabled flag gates both paths.
 */
package com.android.mail.compose;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.calvovik.dto.client.EmailTemplateDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Map;

public class ComposeBodyKeyWatcher implements EmailTemplatePopupWindow.Listener
{
    private final String mPageName;
    private final View mAnchorView;
    private final EmailTemplatePopupWindow mShortcutAutocompletePopupWindow;
    private Listener mListener;
    private boolean mShortcutAutocompleteEnabled = true;
    /**
     * The last non-empty token shown in the popup, reported as the shortcut on selection; it is
     * not cleared when the popup is dismissed.
     */
    private String mShortcutToken;

    public ComposeBodyKeyWatcher(Context context, View anchorView, String pageName)
    {
        mPageName = pageName;
        mAnchorView = anchorView;
        mShortcutAutocompletePopupWindow = new EmailTemplatePopupWindow(context, pageName);
        mShortcutAutocompletePopupWindow.setListener(this);
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public void setShortcutToTemplateMap(Map<String, EmailTemplateDTO> shortcutToTemplateMap)
    {
        mShortcutAutocompletePopupWindow.setShortcutToEmailTemplateMap(shortcutToTemplateMap);
    }

    public void setShortcutAutocompleteEnabled(boolean shortcutAutocompleteEnabled)
    {
        mShortcutAutocompleteEnabled = shortcutAutocompleteEnabled;
    }

    private void dismissEmailTemplatePopupWindow()
    {
        if (mShortcutAutocompletePopupWindow.isShowing())
        {
            mShortcutAutocompletePopupWindow.dismiss();
        }
    }

    /**
     * Check for and update the shortcut autocomplete popup window.
     */
    public void showOrHideShortcutAutocompletePopup(int toCursor, String currentToken)
    {
        // When disabled, the popup is left as it is and is not dismissed.
        if (!mShortcutAutocompleteEnabled)
        {
            return;
        }

        // Check for autocompleted shortcut
        if (TextUtils.isEmpty(currentToken))
        {
            // An empty or null token closes any open popup and keeps the previous mShortcutToken.
            dismissEmailTemplatePopupWindow();
            return;
        }
        else
        {
            mShortcutToken = currentToken;
        }

        // Otherwise show popup
        mShortcutAutocompletePopupWindow.showUnderAnchor(mAnchorView,
                toCursor + 10, // Offset from cursor
                currentToken);
    }

    @Override
    public void onEmailTemplateSelected(EmailTemplateDTO emailTemplate)
    {
        // When disabled, a selection is ignored and the popup stays open.
        if (!mShortcutAutocompleteEnabled)
        {
            return;
        }

        TrackingClient.logEvent("email_template_shortcut_inserted",
                mPageName);
        if (mListener != null)
        {
            // The listener is optional; without it the selection is only logged and the popup is
            // closed.
            mListener.onEmailTemplateSelected(mShortcutToken, emailTemplate);
        }
        dismissEmailTemplatePopupWindow();
    }

    public interface Listener
    {
        void onEmailTemplateSelected(String shortcut, EmailTemplateDTO emailTemplate);
    }
}
