/*
 * Callback for a suggested followup's two actions, each given the followup and its position.
 */
package com.calvovik.android.crm.feed;

import com.calvovik.dto.client.feed.FeedSuggestedFollowupDTO;

public interface SuggestedFollowupCallback {
  public void onCreateTask(FeedSuggestedFollowupDTO followup, int position);
  public void onCreateReply(FeedSuggestedFollowupDTO followup, int position);
}
