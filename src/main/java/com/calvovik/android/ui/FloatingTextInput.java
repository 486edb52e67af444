/*
 * Builds its row in code: a MultiAutoCompleteTextView that takes the spare width, and a send
 * button at the end. Callers supply the suggestion adapter and tokenizer, and focus requests are
 * passed on to the text field. A tap on the button hands a copy of the text to the listener.
 * Clearing after a send is left to the caller through clearTextAndFocus, which also hides the
 * keyboard.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

/**
 * A text field with a send button that floats over a list, used to write comments. The send
 * button hands the text, with its mention spans, to the listener; an empty text is not sent.
 */
public class FloatingTextInput extends LinearLayout implements View.OnClickListener {

    public interface FloatingTextInputListener {
        void onSubmit(Spannable text);
    }

    private final MultiAutoCompleteTextView mEditText;
    private final ImageButton mSendButton;
    private FloatingTextInputListener mListener;

    public FloatingTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mEditText = new MultiAutoCompleteTextView(context);
        // Suggestions appear after one typed character.
        mEditText.setThreshold(1);
        // Width 0 with weight 1 lets the text field fill whatever space the button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mSendButton = new ImageButton(context);
        mSendButton.setImageResource(android.R.drawable.ic_menu_send);
        mSendButton.setOnClickListener(this);
        addView(mSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(FloatingTextInputListener listener) {
        mListener = listener;
    }

    public <T extends ListAdapter & Filterable> void setAutoCompleteAdapter(T adapter) {
        mEditText.setAdapter(adapter);
    }

    public void setAutoCompleteTokenizer(MultiAutoCompleteTextView.Tokenizer tokenizer) {
        mEditText.setTokenizer(tokenizer);
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        // Focus requests go to the text field, so focusing this layout puts the cursor in it.
        return mEditText.requestFocus(direction, previouslyFocusedRect);
    }

    public void clearTextAndFocus() {
        mEditText.setText(null);
        mEditText.clearFocus();
        KeyboardUtil.dismissKeyboard(getContext(), mEditText);
    }

    @Override
    public void onClick(View v) {
        Editable text = mEditText.getText();
        // Text made only of spaces or line breaks has a trimmed length of 0 and is not sent.
        if (mListener != null && text != null && TextUtils.getTrimmedLength(text) > 0) {
            // The copy carries the spans along, so the listener's text stays intact when the field
            // is cleared later.
            mListener.onSubmit(new SpannableString(text));
        }
    }
}
