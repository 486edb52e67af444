/*
 * Holds the current insight and exposes its actions as LiveData for the UI. init sets the insight,
 * and switchMap then calls InsightActionsRepository.getInsightActions with the application's
 * content resolver. Observers are moved to the newly returned LiveData, and the previous insight's
 * LiveData is dropped. init uses setValue, so it must be called on the main thread.
 */
package com.android.mail;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.emailcommon.provider.EmailContent.Insight;
import com.android.emailcommon.provider.EmailContent.InsightAction;

import java.util.List;

public class InsightActionsViewModel extends AndroidViewModel {
  private InsightActionsRepository mInsightActionsRepository;
  private LiveData<List<InsightAction>> mInsightActionsLiveData;
  private MutableLiveData<Insight> mInsightLiveData;

  public InsightActionsViewModel(@NonNull Application application) {
    super(application);
    mInsightActionsRepository = new InsightActionsRepository();
    mInsightLiveData = new MutableLiveData<>();
    // The mapping runs only while the result has an active observer, and it runs again on every
    // init, even for the same insight.
    mInsightActionsLiveData = Transformations
        .switchMap(mInsightLiveData,new Function<Insight, LiveData<List<InsightAction>>>() {
          @Override
          public LiveData<List<InsightAction>> apply(Insight insight) {
            return mInsightActionsRepository.getInsightActions( getApplication().getContentResolver(), insight);
          }
        });
  }

  public void init(Insight insight){
    mInsightLiveData.setValue(insight);
  }
  public LiveData<List<InsightAction>> getInsightActionsLiveData() {
    return mInsightActionsLiveData;
  }
}
