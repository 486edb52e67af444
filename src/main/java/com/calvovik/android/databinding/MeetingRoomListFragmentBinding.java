/*
 * Holds the views of a meeting room list screen: a progress overlay, an error container with its
 * message text, and the recycler view. Code using the binding can show, hide or fill these
 * directly. The binding declares no bindable variables.
 */
package com.calvovik.android.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.ui.RIQTextView;

public abstract class MeetingRoomListFragmentBinding extends ViewDataBinding {
  @NonNull
  public final RIQTextView errorMessage;

  @NonNull
  public final FrameLayout errorView;

  @NonNull
  public final FrameLayout progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  protected MeetingRoomListFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RIQTextView errorMessage, FrameLayout errorView, FrameLayout progressBar,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.errorMessage = errorMessage;
    this.errorView = errorView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
  }
}
