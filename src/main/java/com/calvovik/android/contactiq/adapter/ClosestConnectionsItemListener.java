/*
 * Callbacks from a closest-connection row, each passed that row's carousel index.
 */
package com.calvovik.android.contactiq.adapter;

public interface ClosestConnectionsItemListener {

    void onViewConnectionClicked(int index);

    void onClosestConnectionContactPhotoClicked(int index);

}
