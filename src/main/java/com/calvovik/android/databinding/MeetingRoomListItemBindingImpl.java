/*
 * Binds one conference room to a list row. The constructor gathers the row's views from the
 * inflated layout, and setRoom or invalidateAll sets a dirty bit and asks for a rebind.
 * executeBindings then copies and clears those bits under the instance lock and reads each room
 * property once. From those values it derives combined flags, a colour, a checkbox drawable and a
 * floor string, and pushes them into the views. Bit 0x1 means the room changed and bit 0x2 means a
 * full refresh; because every view depends on the room, both lead to the same single pass.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.calvovik.android.R;

public class MeetingRoomListItemBindingImpl extends MeetingRoomListItemBinding  {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Puts the two ids that carry no binding expression in slots 13 and 14, after the root and the
   * twelve expression-bound views in slots 0 to 12.
   */
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.meeting_room_container, 13);
    sViewsWithIds.put(R.id.meeting_room_info, 14);
  }
  // views
  private final android.widget.RelativeLayout mboundView0;
  private final android.widget.ImageView mboundView1;
  private final android.widget.LinearLayout mboundView10;
  private final android.widget.ImageView mboundView11;
  private final com.calvovik.android.ui.RIQTextView mboundView12;
  private final com.calvovik.android.ui.RIQTextView mboundView2;
  private final android.widget.LinearLayout mboundView3;
  private final android.widget.LinearLayout mboundView4;
  private final com.calvovik.android.ui.RIQTextView mboundView5;
  private final android.widget.LinearLayout mboundView6;
  private final android.widget.ImageView mboundView7;
  private final android.widget.LinearLayout mboundView8;
  private final android.widget.ImageView mboundView9;

  public MeetingRoomListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    // The count 15 sizes the view array and must stay above the highest slot used below, which is
    // 14.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
  }
  private MeetingRoomListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots 13 and 14 become the base class's container and info views. The 0 registers no
    // observable fields, which is why onFieldChange has no cases.
    super(bindingComponent, root, 0
      , (android.widget.LinearLayout) bindings[13]
      , (android.widget.ImageView) bindings[14]
      );
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    // Each captured view has its tag cleared once it is held in a field.
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.ImageView) bindings[1];
    this.mboundView1.setTag(null);
    this.mboundView10 = (android.widget.LinearLayout) bindings[10];
    this.mboundView10.setTag(null);
    this.mboundView11 = (android.widget.ImageView) bindings[11];
    this.mboundView11.setTag(null);
    this.mboundView12 = (com.calvovik.android.ui.RIQTextView) bindings[12];
    this.mboundView12.setTag(null);
    this.mboundView2 = (com.calvovik.android.ui.RIQTextView) bindings[2];
    this.mboundView2.setTag(null);
    this.mboundView3 = (android.widget.LinearLayout) bindings[3];
    this.mboundView3.setTag(null);
    this.mboundView4 = (android.widget.LinearLayout) bindings[4];
    this.mboundView4.setTag(null);
    this.mboundView5 = (com.calvovik.android.ui.RIQTextView) bindings[5];
    this.mboundView5.setTag(null);
    this.mboundView6 = (android.widget.LinearLayout) bindings[6];
    this.mboundView6.setTag(null);
    this.mboundView7 = (android.widget.ImageView) bindings[7];
    this.mboundView7.setTag(null);
    this.mboundView8 = (android.widget.LinearLayout) bindings[8];
    this.mboundView8.setTag(null);
    this.mboundView9 = (android.widget.ImageView) bindings[9];
    this.mboundView9.setTag(null);
    // setRootTag stores this binding on the root view. invalidateAll then schedules the first
    // pass, so the row is filled even before setRoom is called.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // This replaces, rather than ORs into, the field's all-ones starting value, leaving only the
      // full-refresh bit; that is enough because executeBindings tests the mask 0x3.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any bit counts as pending. executeBindings zeroes the field, so this returns false right
      // after a pass.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
      // Only variable id 4, the id setRoom announces, is accepted, and a value that is not a
      // ConferenceRoom fails the cast. Any other id changes nothing and returns false, so the
      // caller knows it was not consumed.
      if (4 == variableId) {
        setRoom((com.calvovik.android.data.model.ConferenceRoom) variable);
      }
      else {
        variableSet = false;
      }
    return variableSet;
  }

  @Override
  public void setRoom(com.calvovik.android.data.model.ConferenceRoom Room) {
    // The room is stored before the bit is raised, so the pass that the bit triggers sees the new
    // room. The assignment itself happens outside the lock.
    this.mRoom = Room;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // This only notifies listeners of property 4; the views change later, when executeBindings
    // runs.
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With zero observed fields, a change made inside an existing ConferenceRoom is not shown
    // until setRoom or invalidateAll is called again.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // The snapshot and clear happen together, so a setRoom arriving mid-pass raises a fresh bit
    // and gets its own pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    boolean roomPhoneFeatureAvailable = false;
    java.lang.String roomFloor = null;
    boolean roomFeaturesAvailable = false;
    // The room is read once into a local, so the whole pass uses one object even if setRoom
    // replaces it meanwhile.
    com.calvovik.android.data.model.ConferenceRoom room = mRoom;
    java.lang.String roomFloorFormatRoomFloor = null;
    boolean roomVideoFeatureAvailable = false;
    java.lang.String roomName = null;
    int roomCapacity = 0;
    boolean roomSelected = false;
    boolean roomFloorInfoAvailable = false;
    boolean roomCapacityAvailable = false;
    java.lang.String stringValueOfRoomCapacity = null;
    boolean roomAvailable = false;
    boolean roomStrikeThrough = false;
    boolean roomCapacityOrVideoAvailable = false;
    boolean roomCapacityOrVideoOrPhoneAvailable = false;
    android.graphics.drawable.Drawable roomSelectedDrawableIcCheckboxSelectedDrawableIcCheckboxUnselected = null;
    int roomAvailableTextColor = 0;

    // The mask 0x3 covers both the room bit and the refresh bit, so either one recomputes every
    // value.
    if ((dirtyFlags & 0x3L) != 0) {

        // With a null room every local keeps its default. Traced through, that gives capacity text
        // "0", the unselected checkbox, the cadet_blue name colour and strikethrough on.
        if (room != null) {
          roomPhoneFeatureAvailable = room.hasPhoneFeature();
          roomFloor = room.getFloor();
          roomVideoFeatureAvailable = room.hasVideoFeature();
          roomFeaturesAvailable = room.hasFeatures();
          roomCapacity = room.getCapacity();
          roomSelected = room.isSelected();
          roomFloorInfoAvailable = room.hasFloorInfo();
          roomName = room.getName();
          roomCapacityAvailable = room.hasCapacity();
          roomAvailable = room.isAvailable();
        }
        // remember which branch each condition took
        if((dirtyFlags & 0x3L) != 0) {
          if(roomSelected) {
                  dirtyFlags |= 0x8L;
          }
          else {
                  dirtyFlags |= 0x4L;
          }
        }
        if((dirtyFlags & 0x3L) != 0) {
          if(roomCapacityAvailable) {
                  dirtyFlags |= 0x200L;
          }
          else {
                  dirtyFlags |= 0x100L;
          }
        }
        if((dirtyFlags & 0x3L) != 0) {
          if(roomAvailable) {
                  dirtyFlags |= 0x80L;
          }
          else {
                  dirtyFlags |= 0x40L;
          }
        }

        // The floor string is formatted from the room_floor resource with the floor as its
        // argument, using the floor text view's resources.
        roomFloorFormatRoomFloor = mboundView12.getResources().getString(R.string.room_floor, roomFloor);
        stringValueOfRoomCapacity = java.lang.String.valueOf(roomCapacity);
        // The checkbox icon is resolved through AppCompatResources with the checkbox view's
        // context, choosing the selected or unselected drawable.
        roomSelectedDrawableIcCheckboxSelectedDrawableIcCheckboxUnselected = androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView1.getContext(), roomSelected ? R.drawable.ic_checkbox_selected : R.drawable.ic_checkbox_unselected);
        // An unavailable room's name is both struck through and drawn in cadet_blue; an available
        // one uses biscay with no strikethrough.
        roomStrikeThrough = !roomAvailable;

        if(roomAvailable) {
            roomAvailableTextColor = ViewDataBinding.getColorFromResource(mboundView2, R.color.biscay);
        } else {
            roomAvailableTextColor = ViewDataBinding.getColorFromResource(mboundView2, R.color.cadet_blue);
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {
        // This is a logical OR written as a conditional. For example, no capacity, video present
        // and no phone gives true here and also true for the three-way flag below.
        roomCapacityOrVideoAvailable = roomCapacityAvailable ? true : roomVideoFeatureAvailable;

        if((dirtyFlags & 0x3L) != 0) {
          if(roomCapacityOrVideoAvailable) {
                  dirtyFlags |= 0x20L;
          }
          else {
                  dirtyFlags |= 0x10L;
          }
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {
        // This must follow the computation of roomCapacityOrVideoAvailable, since it extends that
        // flag with the phone feature.
        roomCapacityOrVideoOrPhoneAvailable = roomCapacityOrVideoAvailable ? true : roomPhoneFeatureAvailable;
    }

    // All view writes happen together, after every value is derived.
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView1, roomSelectedDrawableIcCheckboxSelectedDrawableIcCheckboxUnselected);
      // The hide adapter receives each flag unchanged: view 10 gets floor info, views 11 and 9 the
      // combined flags, view 3 hasFeatures, views 4 and 7 capacity, view 6 video and view 8 phone.
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView10, roomFloorInfoAvailable);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView11, roomCapacityOrVideoOrPhoneAvailable);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView12, roomFloorFormatRoomFloor);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, roomName);
      // The name view gets its colour through a direct setter and its strikethrough through a
      // project adapter.
      this.mboundView2.setTextColor(roomAvailableTextColor);
      com.calvovik.android.core.BindingAdaptersKt.setStrikethrough(this.mboundView2, roomStrikeThrough);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView3, roomFeaturesAvailable);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView4, roomCapacityAvailable);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, stringValueOfRoomCapacity);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView6, roomVideoFeatureAvailable);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView7, roomCapacityAvailable);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView8, roomPhoneFeatureAvailable);
      com.calvovik.android.core.BindingAdaptersKt.hide(this.mboundView9, roomCapacityOrVideoAvailable);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
