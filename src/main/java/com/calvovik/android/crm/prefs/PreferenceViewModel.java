/*
 * Runs user logout and reports its progress through one LiveData of consumable results. logout
 * publishes a loading state and clears notifications on the calling thread. It then signs out on
 * the network executor, also logs out of Salesforce when an account is present, clears tracking
 * state, and posts success or error.
 */
package com.calvovik.android.crm.prefs;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.fcm.FcmListenerService;
import com.calvovik.android.utils.LogoutUtil;
import com.calvovik.dto.client.APIResult;
import com.calvovik.tracking.AiltnTrackingUtil;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

public class PreferenceViewModel extends AndroidViewModel {
  private MutableLiveData<ConsumableResource<Boolean>> mLogoutResultLiveData = new MutableLiveData<>();

  public PreferenceViewModel(Application application) {
    super(application);
  }

  public MutableLiveData<ConsumableResource<Boolean>> getLogoutResultLiveData() {
    return mLogoutResultLiveData;
  }

  public void logout() {
    // setValue must run on the main thread, so the loading state is visible before any background
    // work starts.
    mLogoutResultLiveData.setValue(ConsumableResource.loading(null));
    final Context context = getApplication();
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      notificationManager.cancelAll();
    }
    FcmListenerService.dismissAllNotifications(context);
    // The network logout and the Salesforce sign-out run on the network IO executor, off the
    // caller's thread.
    AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
      @Override public void run() {
        APIResult result = LogoutUtil.logout(true, context);
        // Salesforce logout is attempted only when its client manager holds an account.
        if (SalesforceSDKManager.getInstance().getClientManager().getAccount() != null) {
          SalesforceSDKManager.getInstance().logout(null, false);
        }
        AiltnTrackingUtil.clear();
        // Do the work back in the UI
        if (result != null && result.getSuccess()) {
          mLogoutResultLiveData.postValue(ConsumableResource.success(true));
        } else {
          mLogoutResultLiveData.postValue(ConsumableResource.error(5, false, null));
        }
      }
    });
  }
}
