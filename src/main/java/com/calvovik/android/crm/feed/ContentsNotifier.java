/*
 * Forwards insert, remove and change notifications to a RecyclerView adapter while keeping its own
 * expected item count. After each range call it compares that count with the adapter's
 * getItemCount, logging a warning on mismatch and a debug line when debug is on. Callers must
 * update the adapter's data before notifying, because the check reads the adapter's count right
 * away.
 */
package com.calvovik.android.crm.feed;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

public class ContentsNotifier {

  final boolean mDebug;
  final RecyclerView.Adapter<?> mAdapter;

  /**
   * Expected item count, raised by inserts and lowered by removals, then compared with the
   * adapter's real count in log.
   */
  int mSize = 0;

  public ContentsNotifier(RecyclerView.Adapter<?> adapter, boolean debug) {
    mDebug = debug;
    mAdapter = adapter;
    // Seeds the expected count from the adapter, so a list that already holds items starts in
    // agreement.
    mSize = mAdapter.getItemCount();
  }

  public void notifyItemRangeInserted(String description, int positionStart, int itemCount) {
    mAdapter.notifyItemRangeInserted(positionStart, itemCount);
    mSize += itemCount;

    log("insert", description, positionStart, itemCount);
  }

  public void notifyItemRangeRemoved(String description, int positionStart, int itemCount) {
    mAdapter.notifyItemRangeRemoved(positionStart, itemCount);
    mSize -= itemCount;

    log("remove", description, positionStart, itemCount);
  }

  public void notifyItemRangeChanged(String description, int positionStart, int itemCount) {
    // Changes leave the size untouched, so only the consistency check runs afterward.
    mAdapter.notifyItemRangeChanged(positionStart, itemCount);

    log("change", description, positionStart, itemCount);
  }

  private void log(String methodName, String description, int positionStart, int itemCount) {
    if (mDebug) {
      // log the operation that just occurred
      Log.d("ContentsNotifier", String.format("{%s:%d item(s) at %d; size:%d}: %s",
          methodName, itemCount, positionStart, mAdapter.getItemCount(), description));
    }

    // verify that the current size of the adapter is correct
    if (mAdapter.getItemCount() != mSize) {
      Log.w("ContentsNotifier", String.format("adapter contents should be size %d, but is actually size %d",
          mSize, mAdapter.getItemCount()));
    }
  }

  public void notifyDataSetInvalidated() {
    mAdapter.notifyDataSetChanged();
  }
}
