/*
 * Base binding holding one text view, searchButton, and a title string. The subclass implements
 * setTitle, which stores mTitle and schedules a rebind; getTitle returns the stored value.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class MeetingRoomSearchBinding extends ViewDataBinding {
  public final com.calvovik.android.ui.RIQTextView searchButton;
  protected String mTitle;

  protected MeetingRoomSearchBinding(Object _bindingComponent, View _root, int _localFieldCount
      , com.calvovik.android.ui.RIQTextView searchButton
      ) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchButton = searchButton;
  }
  public abstract void setTitle(String Title);

  public String getTitle() {
    return mTitle;
  }
}
