package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager used to page through conversations.
 */
public class ConversationPager extends ViewPager {

    /**
     * Constructor with attributes so the pager can be inflated from XML layouts.
     */
    public ConversationPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
