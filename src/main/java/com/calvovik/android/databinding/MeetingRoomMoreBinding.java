/*
 * Base binding that holds a single text view, meetingRoomMore. It passes the field count to
 * ViewDataBinding and keeps the view reference for callers.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class MeetingRoomMoreBinding extends ViewDataBinding {
  public final com.calvovik.android.ui.RIQTextView meetingRoomMore;

  protected MeetingRoomMoreBinding(Object _bindingComponent, View _root, int _localFieldCount
      , com.calvovik.android.ui.RIQTextView meetingRoomMore
      ) {
    super(_bindingComponent, _root, _localFieldCount);
    this.meetingRoomMore = meetingRoomMore;
  }
}
