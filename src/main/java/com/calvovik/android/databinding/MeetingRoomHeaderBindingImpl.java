/*
 * Pushes the header's three values onto its views. expandable makes the expand button visible or
 * gone, expanded rotates it to 180f or 0f, and title fills the text view. Each setter sets its own
 * dirty bit (0x1 expandable, 0x2 title, 0x4 expanded) and requests a rebind. executeBindings
 * snapshots and clears the bits, then updates only the views whose inputs changed. Every mask
 * includes the full-rebind bit 0x8 from invalidateAll, so a full invalidation refreshes all three
 * views.
 */
package com.calvovik.android.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class MeetingRoomHeaderBindingImpl extends MeetingRoomHeaderBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final com.calvovik.android.ui.RIQTextView mboundView1;

    public MeetingRoomHeaderBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three views are mapped: slot 0 is the LinearLayout root, slot 1 the title text view and
        // slot 2 the expand button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private MeetingRoomHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            );
        this.expandButton.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.calvovik.android.ui.RIQTextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x8L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Ids 1, 5 and 2 select expandable, title and expanded. The two flags arrive boxed and
            // are unboxed, so a null value for either throws NullPointerException. Unknown ids
            // return false.
            if (1 == variableId) {
                setExpandable((boolean) variable);
        }
        else if (5 == variableId) {
                setTitle((java.lang.String) variable);
        }
        else if (2 == variableId) {
                setExpanded((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The value field is written first. Only the flag update sits in the synchronized block,
     * because executeBindings reads and clears mDirtyFlags under the same lock.
     */
    public void setExpandable(boolean Expandable) {
        this.mExpandable = Expandable;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setTitle(@Nullable java.lang.String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setExpanded(boolean Expanded) {
        this.mExpanded = Expanded;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The snapshot and the reset happen together, so a setter called during this pass
            // leaves its bit for the next pass instead of losing it.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int expandableFlagsViewGONEViewVISIBLE = 0;
        float expandedBooleanFalse10f0expandedBooleanTrue180f00 = 0f;
        boolean expandable = mExpandable;
        java.lang.String title = mTitle;
        boolean expanded = mExpanded;

        // 0x9 is the expandable bit 0x1 plus the full-rebind bit 0x8. For example, after only
        // setTitle the flags are 0x2, so both this block and the visibility write below are
        // skipped.
        if ((dirtyFlags & 0x9L) != 0) {





                // Bits 0x80 and 0x40 record whether the visible or the gone branch was chosen.
                if (expandable) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
                // read expandable ? View.VISIBLE : View.GONE
                expandableFlagsViewGONEViewVISIBLE = ((expandable) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0xc is the expanded bit 0x4 plus 0x8. expanded true yields 180f and false yields 0f.
        if ((dirtyFlags & 0xcL) != 0) {



                if (expanded) {
                    dirtyFlags |= 0x20L;
                }
                else {
                    dirtyFlags |= 0x10L;
                }
                // read expanded ? 180f : 0f
                expandedBooleanFalse10f0expandedBooleanTrue180f00 = ((expanded) ? (180f) : (0f));
        }
        if ((dirtyFlags & 0x9L) != 0) {

            this.expandButton.setVisibility(expandableFlagsViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // rotate is an app binding adapter that receives the angle chosen above.
            com.calvovik.android.core.BindingAdaptersKt.rotate(this.expandButton, expandedBooleanFalse10f0expandedBooleanTrue180f00);
        }
        // 0xa is the title bit 0x2 plus 0x8, so the title text is rewritten only when the title
        // changes or everything is invalidated.
        if ((dirtyFlags & 0xaL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, title);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): expandable
        flag 1 (0x2L): title
        flag 2 (0x4L): expanded
        flag 3 (0x8L): null
        flag 4 (0x10L): expanded ? 180f : 0f
        flag 5 (0x20L): expanded ? 180f : 0f
        flag 6 (0x40L): expandable ? View.VISIBLE : View.GONE
        flag 7 (0x80L): expandable ? View.VISIBLE : View.GONE
    flag mapping end*/
}
