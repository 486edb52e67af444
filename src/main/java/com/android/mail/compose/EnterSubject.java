/*
 * A subject field that rewrites the keyboard options on each input connection, so that the Enter
 * key performs the Next action instead of being suppressed.
 */
package com.android.mail.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class EnterSubject extends AppCompatEditText {

    public EnterSubject(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // The test is true when the action shares any bit with IME_ACTION_NEXT, not only when it
        // equals it; the action field is then cleared and set to Next exactly.
        if ((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION & EditorInfo.IME_ACTION_NEXT) != 0) {
            outAttrs.imeOptions = outAttrs.imeOptions & ~EditorInfo.IME_MASK_ACTION;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }

        // Clearing this flag lets the keyboard show the action on the Enter key instead of hiding
        // it.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return inputConnection;
    }
}
