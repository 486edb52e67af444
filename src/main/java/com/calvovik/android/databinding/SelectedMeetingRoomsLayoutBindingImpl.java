/*
 * Connects the selected-rooms screen's views to its base binding without binding any data. The
 * constructor finds the views by id, hands them to the superclass, tags the root and schedules one
 * pass. executeBindings then only clears the dirty bits.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.calvovik.android.R;

public class SelectedMeetingRoomsLayoutBindingImpl extends SelectedMeetingRoomsLayoutBinding  {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // Each id gets its own array slot from 1 to 8, and slot 0 is kept for the root FrameLayout, so
    // mapBindings needs an array of 9.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.building_search_button, 1);
    sViewsWithIds.put(R.id.recycler_view, 2);
    sViewsWithIds.put(R.id.info_screen, 3);
    sViewsWithIds.put(R.id.info_title, 4);
    sViewsWithIds.put(R.id.info_subtitle, 5);
    sViewsWithIds.put(R.id.error_action_button, 6);
    sViewsWithIds.put(R.id.loading_screen, 7);
    sViewsWithIds.put(R.id.progress_bar, 8);
  }
  // views
  private final android.widget.FrameLayout mboundView0;

  public SelectedMeetingRoomsLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private SelectedMeetingRoomsLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The casts follow the slot numbers above, not the parameter order; for example, slot 6 is the
    // error action button and slot 2 the recycler view. Each cast must match the view type behind
    // that slot's id, or construction fails with ClassCastException.
    super(bindingComponent, root, 0
      , (com.calvovik.android.ui.RIQTextView) bindings[1]
      , (com.calvovik.android.ui.RIQTextView) bindings[6]
      , (android.widget.LinearLayout) bindings[3]
      , (com.calvovik.android.ui.RIQTextView) bindings[5]
      , (com.calvovik.android.ui.RIQTextView) bindings[4]
      , (android.widget.FrameLayout) bindings[7]
      , (android.widget.ProgressBar) bindings[8]
      , (androidx.recyclerview.widget.RecyclerView) bindings[2]
      );
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // The single bit 0x1 is a plain refresh. With no variables there is no change bit, so
      // hasPendingBindings reports only this one until executeBindings clears it.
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
