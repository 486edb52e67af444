/*
 * Base binding for a collapsible section header. It exposes the expand button view and keeps three
 * bindable values: whether the header can expand, whether it is expanded, and its title.
 * Subclasses implement the setters to store each value and schedule a refresh. The getters return
 * the last stored values, which are false and null before any set.
 */
package com.calvovik.android.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class MeetingRoomHeaderBinding extends ViewDataBinding {
  @NonNull
  public final ImageView expandButton;

  @Bindable
  protected boolean mExpandable;

  @Bindable
  protected boolean mExpanded;

  @Bindable
  protected String mTitle;

  protected MeetingRoomHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView expandButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.expandButton = expandButton;
  }

  public abstract void setExpandable(boolean expandable);

  public abstract void setExpanded(boolean expanded);

  public abstract void setTitle(@Nullable String title);

  public boolean getExpandable() {
    return mExpandable;
  }

  public boolean getExpanded() {
    return mExpanded;
  }

  @Nullable
  public String getTitle() {
    return mTitle;
  }
}
