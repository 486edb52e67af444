/*
 * Finds free times, or only checks availability, for participants between two instants, using a
 * busy-time request chosen by the account's protocol. Each fetchFreeTimes call cancels the
 * previous task and submits a new one on the network-IO executor, which posts one result to a
 * fresh LiveData. If the account name is empty, no account matches it, or the protocol is neither
 * "eas" nor the protocol_gmail_api string, nothing is posted and the LiveData keeps no value.
 */
package com.android.calendar.repository;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarBusyRequest;
import com.android.emailcommon.dto.CalendarFreeTimeDTO;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.CalendarFreeTimeProvider;
import com.android.exchange.provider.ExchangeCalendarBusyRequest;
import com.calvovik.android.R;
import com.calvovik.android.data.AppExecutors;

import java.util.List;
import java.util.concurrent.Future;

public class FindFreeTimeRepository {

  private final CalendarFreeTimeProvider mFreeTimeProvider = new CalendarFreeTimeProvider();
  /**
   * Holds only the latest submitted task, so the next call can cancel it.
   */
  private Future mFuture;
  private Context mContext;

  public FindFreeTimeRepository(Context context) {
    this.mContext = context;
  }

  public LiveData<CalendarFreeTimeDTO> fetchFreeTimes(final String calendarAccountName,
                                                      final long queryBeginTime,
                                                      final long queryEndTime,
                                                      final long duration, final List<String> participants,
                                                      final boolean checkFreeTimeOnly) {

    final MutableLiveData<CalendarFreeTimeDTO> result = new MutableLiveData<>();

    if (mFuture != null) {
      // cancel(true) interrupts a running task, so the LiveData returned by the earlier call may
      // never get a value.
      mFuture.cancel(true);
    }
    mFuture = AppExecutors.getInstance().submitOnNetworkIO(() -> {
      if (TextUtils.isEmpty(calendarAccountName)) {
        return;
      }

      final Account account = Account.restoreAccountWithAddress(mContext, calendarAccountName);
      if (account == null) {
        return;
      }
      CalendarFreeTimeProvider.CalendarBusyRequest request = null;
      String protocol = account.getProtocol(mContext);
      if ("eas".equals(protocol)) {
        request = new ExchangeCalendarBusyRequest(mContext, account);
      } else if (mContext.getString(R.string
          .protocol_gmail_api).equals
          (protocol)) {
        request = new GoogleCalendarBusyRequest(mContext, account);
      }

      // Checks the interrupt flag of this task's own thread, which cancel(true) sets, so only
      // this request's cancellation is seen.
      if (request != null && !Thread.currentThread().isInterrupted()) {
        // checkFreeTimeOnly selects checkFreeTime, which takes no duration; otherwise getFreeTime
        // also receives the duration.
        if (checkFreeTimeOnly) {
          result.postValue(mFreeTimeProvider.checkFreeTime(request, participants, queryBeginTime, queryEndTime));
        } else {
          result.postValue(mFreeTimeProvider.getFreeTime(request, participants, queryBeginTime, queryEndTime, duration));
        }
      }
    });
    return result;
  }
}
