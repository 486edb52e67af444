/*
 * Writes a title string into the searchButton text view. setTitle or invalidateAll raises a dirty
 * bit and requests a rebind; executeBindings then copies and clears the bits under the lock and
 * sets the current title as the button text. Bit 0x1 means the title changed and bit 0x2 means a
 * full refresh, and the mask 0x3 makes either one rewrite the text.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public class MeetingRoomSearchBindingImpl extends MeetingRoomSearchBinding  {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = null;
  }

  public MeetingRoomSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }
  private MeetingRoomSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (com.calvovik.android.ui.RIQTextView) bindings[0]
      );
    this.searchButton.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // This replaces the all-ones starting value with the refresh bit alone, so the first pass
      // after construction writes the text even before setTitle is called.
      mDirtyFlags = 0x2L;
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
      // Only variable id 5, the id setTitle announces, is accepted, and a non-String value fails
      // the cast. Other ids return false.
      if (5 == variableId) {
        setTitle((java.lang.String) variable);
      }
      else {
        variableSet = false;
      }
    return variableSet;
  }

  @Override
  public void setTitle(java.lang.String Title) {
    this.mTitle = Title;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // mTitle is read after the bits are cleared. A title stored by a setTitle that arrives in
    // between is shown in this pass, and the bit it raised still causes one more pass.
    java.lang.String title = mTitle;

    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.searchButton, title);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): title
      flag 1 (0x2L): null
    flag mapping end*/
}
