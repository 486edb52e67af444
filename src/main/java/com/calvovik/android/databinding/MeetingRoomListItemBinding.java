/*
 * Base binding for one meeting room row. It exposes the row's container and info icon views so
 * code using the binding can reach them directly. It also keeps the ConferenceRoom last given to
 * setRoom, which a subclass implements. getRoom returns that room, or null before any set.
 */
package com.calvovik.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.calvovik.android.data.model.ConferenceRoom;

public abstract class MeetingRoomListItemBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout meetingRoomContainer;

  @NonNull
  public final ImageView meetingRoomInfo;

  @Bindable
  protected ConferenceRoom mRoom;

  protected MeetingRoomListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout meetingRoomContainer, ImageView meetingRoomInfo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.meetingRoomContainer = meetingRoomContainer;
    this.meetingRoomInfo = meetingRoomInfo;
  }

  public abstract void setRoom(@Nullable ConferenceRoom room);

  @Nullable
  public ConferenceRoom getRoom() {
    return mRoom;
  }
}
