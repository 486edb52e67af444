/*
 * Wraps another TextWatcher, passing every callback on to it after its own work, and adds
 * email-template shortcuts to an EditText. A ';' typed at the start of the text or after
 * whitespace opens a token whose range grows as the user types. While the token is open, a popup
 * under the anchor view is filtered by it, and picking a template there replaces the token. Apart
 * from that, when the character before the cursor is whitespace, a shortcut key ending just before
 * it is replaced by its template body.
 */
package com.android.mail.compose;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calvovik.dto.client.EmailTemplateDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Map;

public class ComposeTextWatcher implements TextWatcher,
        EmailTemplatePopupWindow.Listener {

    private final EditText mContentView;
    private final TextWatcher mTextWatcher;
    private final Listener mListener;
    private final View mAnchorView;

    /**
     * Also holds the shortcut-to-template map that afterTextChanged searches.
     */
    private final EmailTemplatePopupWindow mShortcutAutocompletePopupWindow;
    private boolean mShortcutAutocompleteEnabled = true;
    /**
     * The open token's half-open range in the text. Both are -1 when no token is open, and a token
     * counts as open only while start is less than end.
     */
    private int mShortcutTokenStartPosition = -1;
    private int mShortcutTokenEndPosition = -1;

    private final String mPageName;

    public interface Listener {
        int getPopupWindowVerticalOffset(EditText view);
    }

    public ComposeTextWatcher(Context context,
            EditText contentView,
            View anchorView,
            Listener listener,
            TextWatcher textWatcher,
            String pageName) {
        mContentView = contentView;
        mAnchorView = anchorView;
        mListener = listener;
        mTextWatcher = textWatcher;
        mPageName = pageName;
        // The popup calls back into this object through onEmailTemplateSelected.
        mShortcutAutocompletePopupWindow = new EmailTemplatePopupWindow(context, pageName);
        mShortcutAutocompletePopupWindow.setListener(this);
    }

    public void setShortcutToTemplateMap(Map<String, EmailTemplateDTO> shortcutToTemplateMap) {
        mShortcutAutocompletePopupWindow.setShortcutToEmailTemplateMap(shortcutToTemplateMap);
    }

    public void setShortcutAutocompleteEnabled(boolean enabled) {
        mShortcutAutocompleteEnabled = enabled;
    }

    /**
     * Typing whitespace hides the popup but keeps the range (false); closing the token resets it
     * (true).
     */
    private void dismissEmailTemplatePopupWindow(boolean resetSearchPositions) {
        if (resetSearchPositions) {
            mShortcutTokenEndPosition = -1;
            mShortcutTokenStartPosition = -1;
        }
        if (mShortcutAutocompletePopupWindow.isShowing()) {
            mShortcutAutocompletePopupWindow.dismiss();
        }
    }

    /**
     * Returns an empty string when no token is open. With start 10 and end 13 it returns the three
     * characters at 10, 11 and 12.
     */
    private String getShortcutToken(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() <= 0
                || mShortcutTokenStartPosition < 0 || mShortcutTokenEndPosition < 0
                || mShortcutTokenStartPosition >= mShortcutTokenEndPosition) {
            return "";
        }
        return charSequence.subSequence(mShortcutTokenStartPosition, mShortcutTokenEndPosition).toString();
    }

    /**
     * This watcher is detached during the replace so the edit does not run its own callbacks again
     * or reach the wrapped watcher through this class. A space goes before the body when the
     * preceding character is not whitespace, and one always goes after it: replacing ";ty" at 1..4
     * in "a;ty" gives "a body ".
     */
    private void replaceBodyText(Editable editableText, CharSequence body, int startSelection, int endSelection) {
        if (editableText == null) {
            return;
        }
        mContentView.removeTextChangedListener(this);
        TrackingClient.logEvent("email_template_shortcut_inserted", mPageName);
        if (startSelection > 0 && !Character.isWhitespace(editableText.charAt(startSelection - 1))) {
            body = " " + body;
        }
        editableText.replace(startSelection, endSelection, body + " ");
        mContentView.addTextChangedListener(this);
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        mTextWatcher.beforeTextChanged(charSequence, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (mShortcutAutocompleteEnabled && charSequence.length() > 0) {
            // On deletion (before > count), this points back to where the removed run ended
            // relative to its start. For example, start=5, before=3, count=1 gives 3. The result
            // may be negative, which skips only the character checks below.
            final int selectedPosition =
                    before > count
                            ? start + count - before
                            : start;
            if (selectedPosition >= 0 && selectedPosition < charSequence.length()) {
                final char selectedChar = charSequence.charAt(selectedPosition);
                // A ';' at the start of the text or after whitespace opens a token covering just
                // itself: in "Hi ;" that is 3..4.
                if (selectedChar == ';' && (selectedPosition == 0 || (selectedPosition > 0 && Character.isWhitespace(charSequence.charAt(selectedPosition - 1))))) {
                    mShortcutTokenStartPosition = selectedPosition;
                    mShortcutTokenEndPosition = selectedPosition + 1;
                } else if (Character.isWhitespace(selectedChar)) {
                    dismissEmailTemplatePopupWindow(false);
                }
            }
            // While a token is open, its end follows the end of the latest insert: typing 't' at 4
            // into token 3..4 gives start=4, count=1, so the end becomes 5.
            if (mShortcutTokenStartPosition < mShortcutTokenEndPosition) {
                mShortcutTokenEndPosition = start + count;
            }
            // The token closes when its range empties or an edit lands before it. Deleting the ';'
            // at 3 gives start=3, before=1, count=0, so the end becomes 3 and the token closes.
            if (mShortcutTokenStartPosition >= mShortcutTokenEndPosition
                    || start < mShortcutTokenStartPosition) {
                dismissEmailTemplatePopupWindow(true);
            }
        } else {
            // Disabled autocomplete or empty text always closes the token.
            dismissEmailTemplatePopupWindow(true);
        }
        mTextWatcher.onTextChanged(charSequence, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String subject = editable.toString();
        if (mShortcutAutocompleteEnabled
                && mShortcutTokenStartPosition < mShortcutTokenEndPosition) {
            int extraOffset = mListener != null ? mListener.getPopupWindowVerticalOffset(mContentView) : 0;
            // The popup is shown again after every change while the token is open, filtered by the
            // current token text.
            mShortcutAutocompletePopupWindow.showUnderAnchor(mAnchorView, extraOffset, getShortcutToken(editable));
        }

        // A shortcut is replaced with its template only once the character before the current
        // selection position is a whitespace, so that partially typed words are left alone.
        final int selectionEndPosition = mContentView.getSelectionEnd();
        if (selectionEndPosition > 0) {
            final char characterBeforeCursor = subject.charAt(selectionEndPosition - 1);
            if (Character.isWhitespace(characterBeforeCursor)) {
                for (Map.Entry<String, EmailTemplateDTO> entry : mShortcutAutocompletePopupWindow.getShortcutToEmailTemplateMap().entrySet()) {
                    final String key = entry.getKey();
                    final EmailTemplateDTO value = entry.getValue();
                    final int keyLength = key.length();
                    // Offset for the whitespace before the cursor
                    final int startSelection = selectionEndPosition - keyLength - 1;
                    // The key must end right before the whitespace. Key ";ty" with the cursor at 7
                    // in "Hi ;ty " gives 7-3-1=3, and the text from 3 starts with ";ty", so 3..6
                    // is replaced. Only the first matching entry in map order is used.
                    if (startSelection >= 0 && subject.substring(startSelection).startsWith(key)) {
                        replaceBodyText(editable, value.getBody(), startSelection, startSelection + keyLength);
                        dismissEmailTemplatePopupWindow(true);
                        break;
                    }
                }
            }
        }
        // Forwarded last, so the wrapped watcher sees the text after any template insertion.
        mTextWatcher.afterTextChanged(editable);
    }

    // EmailTemplatePopupWindow.Listener
    @Override
    public void onEmailTemplateSelected(EmailTemplateDTO emailTemplateDTO) {
        if (!mShortcutAutocompleteEnabled) {
            return;
        }
        replaceBodyText(
                mContentView.getEditableText(),
                emailTemplateDTO.getBody(),
                mShortcutTokenStartPosition,
                mShortcutTokenEndPosition);
        dismissEmailTemplatePopupWindow(true);
    }
}
