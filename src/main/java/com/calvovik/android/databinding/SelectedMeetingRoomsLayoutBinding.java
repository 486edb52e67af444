/*
 * Base binding for a screen holding a building search button, a recycler list, an info panel with
 * title, subtitle and action button, and a loading overlay. The subclass passes each view into the
 * constructor, which keeps them in public final fields that callers reach directly. The class
 * declares no variable setters.
 */
package com.calvovik.android.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class SelectedMeetingRoomsLayoutBinding extends ViewDataBinding {
  public final com.calvovik.android.ui.RIQTextView buildingSearchButton;
  public final com.calvovik.android.ui.RIQTextView errorActionButton;
  public final android.widget.LinearLayout infoScreen;
  public final com.calvovik.android.ui.RIQTextView infoSubtitle;
  public final com.calvovik.android.ui.RIQTextView infoTitle;
  public final android.widget.FrameLayout loadingScreen;
  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  protected SelectedMeetingRoomsLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
      , com.calvovik.android.ui.RIQTextView buildingSearchButton
      , com.calvovik.android.ui.RIQTextView errorActionButton
      , android.widget.LinearLayout infoScreen
      , com.calvovik.android.ui.RIQTextView infoSubtitle
      , com.calvovik.android.ui.RIQTextView infoTitle
      , android.widget.FrameLayout loadingScreen
      , android.widget.ProgressBar progressBar
      , androidx.recyclerview.widget.RecyclerView recyclerView
      ) {
    // The field count goes straight to ViewDataBinding, which uses it to track observable fields;
    // the subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.buildingSearchButton = buildingSearchButton;
    this.errorActionButton = errorActionButton;
    this.infoScreen = infoScreen;
    this.infoSubtitle = infoSubtitle;
    this.infoTitle = infoTitle;
    this.loadingScreen = loadingScreen;
    this.recyclerView = recyclerView;
  }
}
