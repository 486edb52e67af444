/*
 * Shows a ConferenceRoom's details in five text views under a LinearLayout: a capacity line, the
 * video, phone and other feature strings, and a description. setRoom sets dirty bit 0x1 and
 * requests a rebind. When bit 0x1 or the full-rebind bit 0x2 is set, executeBindings reads every
 * room field and formats the capacity through a plurals resource. It then hides each feature row
 * whose list is empty and passes the description to an adapter named goneIfNullOrBlank. A null
 * room leaves every string null and the capacity at 0.
 */
package com.calvovik.android.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calvovik.android.R;

public class MeetingRoomInfoBindingImpl extends MeetingRoomInfoBinding {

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
    @NonNull
    private final com.calvovik.android.ui.RIQTextView mboundView2;
    @NonNull
    private final com.calvovik.android.ui.RIQTextView mboundView3;
    @NonNull
    private final com.calvovik.android.ui.RIQTextView mboundView4;
    @NonNull
    private final com.calvovik.android.ui.RIQTextView mboundView5;

    public MeetingRoomInfoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six views are mapped. Slot 0 is the LinearLayout root; slots 1 to 5 are the capacity,
        // video, phone, other-features and description text views, in the order executeBindings
        // writes them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private MeetingRoomInfoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.calvovik.android.ui.RIQTextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (com.calvovik.android.ui.RIQTextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (com.calvovik.android.ui.RIQTextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (com.calvovik.android.ui.RIQTextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (com.calvovik.android.ui.RIQTextView) bindings[5];
        this.mboundView5.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Full invalidation uses bit 0x2, which the 0x3 masks below include.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Only variable id 4, the room, is accepted. Any other id returns false and changes
            // nothing.
            if (4 == variableId) {
                setRoom((com.calvovik.android.data.model.ConferenceRoom) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The room field is written before the synchronized flag update, because executeBindings reads
     * and clears mDirtyFlags under the same lock.
     */
    public void setRoom(@Nullable com.calvovik.android.data.model.ConferenceRoom Room) {
        this.mRoom = Room;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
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
            // The flags are copied and zeroed together, so a setRoom arriving during this pass
            // keeps its bit for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.calvovik.android.data.model.ConferenceRoom room = mRoom;
        int roomVideoFeaturesListIsEmptyViewVISIBLEViewGONE = 0;
        java.lang.String roomVideoFeaturesString = null;
        java.util.List<com.calvovik.android.data.model.ConferenceRoomFeature> roomVideoFeatures = null;
        int roomPhoneFeaturesListIsEmptyViewVISIBLEViewGONE = 0;
        java.lang.String roomPhoneFeaturesString = null;
        java.util.List<com.calvovik.android.data.model.ConferenceRoomFeature> roomPhoneFeatures = null;
        java.util.List<com.calvovik.android.data.model.ConferenceRoomFeature> roomOtherFeatures = null;
        boolean roomVideoFeaturesListIsEmpty = false;
        java.lang.String resourcesGetQuantityStringRoom_size_formatRoom_capacityRoomCapacity = null;
        boolean roomPhoneFeaturesListIsEmpty = false;
        java.lang.String roomOtherFeaturesString = null;
        boolean roomOtherFeaturesListIsEmpty = false;
        java.lang.String roomDescription = null;
        int roomOtherFeaturesListIsEmptyViewVISIBLEViewGONE = 0;
        int roomCapacity = 0;

        // All five views depend only on the room, so every value is recomputed together and
        // nothing is kept from the previous pass.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null room these reads are skipped. The texts stay null, the capacity
                // stays 0 and the three feature lists stay null.
                if (room != null) {
                    // read room.description
                    roomDescription = room.getDescription();
                    // read room.videoFeaturesString
                    roomVideoFeaturesString = room.getVideoFeaturesString();
                    // read room.capacity
                    roomCapacity = room.getCapacity();
                    // read room.videoFeatures
                    roomVideoFeatures = room.getVideoFeatures();
                    // read room.phoneFeatures
                    roomPhoneFeatures = room.getPhoneFeatures();
                    // read room.otherFeatures
                    roomOtherFeatures = room.getOtherFeatures();
                    // read room.otherFeaturesString
                    roomOtherFeaturesString = room.getOtherFeaturesString();
                    // read room.phoneFeaturesString
                    roomPhoneFeaturesString = room.getPhoneFeaturesString();
                }


                // read R.plurals.room_size_format
                mboundView1.getResources().getQuantityString(R.plurals.room_size_format, roomCapacity, roomCapacity);
                // The capacity both selects the plurals quantity form and fills the format
                // argument, so a capacity of 8 chooses the form for 8 and inserts 8. A null room
                // formats with 0.
                resourcesGetQuantityStringRoom_size_formatRoom_capacityRoomCapacity = mboundView1.getResources().getQuantityString(R.plurals.room_size_format, roomCapacity, roomCapacity);
                // A null list leaves its isEmpty flag false. So a null feature list keeps its row
                // visible, while an empty list hides it.
                if(roomVideoFeatures != null) {
                    // read room.videoFeatures.isEmpty()
                    roomVideoFeaturesListIsEmpty = roomVideoFeatures.isEmpty();
                }
                // Bits 0x10 through 0x80, and 0x4 and 0x8 below, record which way each emptiness
                // test went.
                if (roomVideoFeaturesListIsEmpty) {
                    dirtyFlags |= 0x20L;
                }
                else {
                    dirtyFlags |= 0x10L;
                }
                if(roomPhoneFeatures != null) {
                    // read room.phoneFeatures.isEmpty()
                    roomPhoneFeaturesListIsEmpty = roomPhoneFeatures.isEmpty();
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (roomPhoneFeaturesListIsEmpty) {
                        dirtyFlags |= 0x80L;
                    }
                    else {
                        dirtyFlags |= 0x40L;
                    }
                }
                if(roomOtherFeatures != null) {
                    // read room.otherFeatures.isEmpty()
                    roomOtherFeaturesListIsEmpty = roomOtherFeatures.isEmpty();
                }
                if ((dirtyFlags & 0x3L) != 0) {
                    if (roomOtherFeaturesListIsEmpty) {
                        dirtyFlags |= 0x8L;
                    }
                    else {
                        dirtyFlags |= 0x4L;
                    }
                }
                // read roomVideoFeaturesListIsEmpty ? View.GONE : View.VISIBLE
                roomVideoFeaturesListIsEmptyViewVISIBLEViewGONE = ((roomVideoFeaturesListIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read roomPhoneFeaturesListIsEmpty ? View.GONE : View.VISIBLE
                roomPhoneFeaturesListIsEmptyViewVISIBLEViewGONE = ((roomPhoneFeaturesListIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read roomOtherFeaturesListIsEmpty ? View.GONE : View.VISIBLE
                roomOtherFeaturesListIsEmptyViewVISIBLEViewGONE = ((roomOtherFeaturesListIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // The views are written in one pass under the same 0x3 test, so any room change or full
        // invalidation refreshes all five.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, resourcesGetQuantityStringRoom_size_formatRoom_capacityRoomCapacity);

            // A feature row is GONE when its list is empty and VISIBLE otherwise. Its text comes
            // from the room's feature string, not from the list itself.
            this.mboundView2.setVisibility(roomVideoFeaturesListIsEmptyViewVISIBLEViewGONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, roomVideoFeaturesString);

            this.mboundView3.setVisibility(roomPhoneFeaturesListIsEmptyViewVISIBLEViewGONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, roomPhoneFeaturesString);

            this.mboundView4.setVisibility(roomOtherFeaturesListIsEmptyViewVISIBLEViewGONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, roomOtherFeaturesString);
            // goneIfNullOrBlank, an app binding adapter, receives the description before setText
            // writes it. The text is set in either case.
            com.calvovik.android.core.BindingAdaptersKt.goneIfNullOrBlank(this.mboundView5, roomDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, roomDescription);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): room
        flag 1 (0x2L): null
        flag 2 (0x4L): room.otherFeatures.isEmpty()
        flag 3 (0x8L): room.otherFeatures.isEmpty()
        flag 4 (0x10L): room.videoFeatures.isEmpty()
        flag 5 (0x20L): room.videoFeatures.isEmpty()
        flag 6 (0x40L): room.phoneFeatures.isEmpty()
        flag 7 (0x80L): room.phoneFeatures.isEmpty()
    flag mapping end*/
}
