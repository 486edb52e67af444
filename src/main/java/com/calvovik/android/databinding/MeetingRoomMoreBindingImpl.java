/*
 * Binds a layout that has no variables. The constructor maps its single root text view, tags the
 * root with this binding and schedules one pass. executeBindings only clears the dirty bits,
 * because nothing in the layout depends on data.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public class MeetingRoomMoreBindingImpl extends MeetingRoomMoreBinding  {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = null;
  }

  public MeetingRoomMoreBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    // With no included layouts and no id map, the one-slot array holds only the root, and slot 0
    // reaches the base class as meetingRoomMore.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }
  private MeetingRoomMoreBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (com.calvovik.android.ui.RIQTextView) bindings[0]
      );
    this.meetingRoomMore.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // The lone bit 0x1 is a plain refresh; hasPendingBindings stays true until the next pass
      // clears it.
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
