/*
 * Looks up the actions that belong to one insight through the content provider on a background
 * thread and hands them back as LiveData. getInsightActions returns an empty MutableLiveData at
 * once and passes it as the query cookie. QueryHandler's onQueryComplete later reads every row
 * into InsightAction objects and sets the list on that same LiveData, so observers get a value
 * only after the query finishes.
 */
package com.android.mail;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.emailcommon.provider.EmailContent.Insight;
import com.android.emailcommon.provider.EmailContent.InsightAction;

import java.util.ArrayList;
import java.util.List;

class InsightActionsRepository {

  LiveData<List<InsightAction>> getInsightActions(ContentResolver contentResolver,
      @Nullable final Insight insight) {

    MutableLiveData<List<InsightAction>> insightsActionsLiveData = new MutableLiveData<List<InsightAction>>();
    // With a null insight no query runs, so the returned LiveData never receives a value.
    if(insight != null) {
      final QueryHandler queryHandler = new QueryHandler(contentResolver);
      String[] selectionArgs = new String[] {
          String.valueOf(insight.mId)
      };
      // Token 0 is the only token onQueryComplete accepts, and the LiveData travels as the cookie
      // so the callback knows where to put the rows.
      queryHandler.startQuery(0, insightsActionsLiveData, InsightAction.CONTENT_URI,
          InsightAction.CONTENT_PROJECTION,
          "insightId = ?", selectionArgs, null);
    }
    return insightsActionsLiveData;
  }

  private static class QueryHandler extends AsyncQueryHandler {

    public QueryHandler(ContentResolver cr) {
      super(cr);
    }

    @SuppressWarnings("unchecked")
    @Override
    /**
     * This method is back in the main thread
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      // A null cursor or any other token leaves the LiveData without a value.
      if (token == 0 && cursor != null) {
        MutableLiveData<List<InsightAction>> data = (MutableLiveData<List<InsightAction>>) cookie;
        List<InsightAction> insightsActions = new ArrayList<>();
        try {
          while (cursor.moveToNext()) {
            InsightAction insightAction = new InsightAction();
            insightAction.restore(cursor);
            insightsActions.add(insightAction);
          }
          // setValue must run on the main thread; the callback comes back on the thread that built
          // the handler, which the existing comment says is the main thread.
          data.setValue(insightsActions);
        } finally {
          //if one of the above methods throws an exception
          cursor.close();
        }
      }
    }
  }
}
