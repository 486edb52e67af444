/*
 * Base binding for a list row that shows one ConferenceBuilding. It holds the row's name text view
 * and the bound item. Subclasses implement setItem to store the item and schedule a view update.
 * getItem returns whatever was last set, which may be null.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.calvovik.android.data.model.ConferenceBuilding;
import com.calvovik.android.ui.RIQTextView;

public abstract class MeetingRoomBuildingsItemBinding extends ViewDataBinding {
  @NonNull
  public final RIQTextView meetingRoomBuildingName;

  @Bindable
  protected ConferenceBuilding mItem;

  protected MeetingRoomBuildingsItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RIQTextView meetingRoomBuildingName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.meetingRoomBuildingName = meetingRoomBuildingName;
  }

  public abstract void setItem(@Nullable ConferenceBuilding item);

  @Nullable
  public ConferenceBuilding getItem() {
    return mItem;
  }
}
