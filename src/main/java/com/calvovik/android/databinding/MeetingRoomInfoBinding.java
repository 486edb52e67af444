/*
 * Base binding for a meeting room details view. It keeps the ConferenceRoom last passed to
 * setRoom, which subclasses implement, and returns it from getRoom. The room is null until it is
 * set.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.calvovik.android.data.model.ConferenceRoom;

public abstract class MeetingRoomInfoBinding extends ViewDataBinding {
  @Bindable
  protected ConferenceRoom mRoom;

  protected MeetingRoomInfoBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setRoom(@Nullable ConferenceRoom room);

  @Nullable
  public ConferenceRoom getRoom() {
    return mRoom;
  }
}
