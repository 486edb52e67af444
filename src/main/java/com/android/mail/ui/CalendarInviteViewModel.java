/*
 * Runs the calendar-invite lookups off the main thread and exposes each result as a
 * ConsumableResource through LiveData. Setting a message id starts the conflict lookup, and
 * setting meeting info with an account starts the event lookup. Each new input replaces the
 * previous result stream through switchMap, and the work runs only while the returned LiveData is
 * observed. Both pipelines share mAccount: setEventData stores it, and the conflict lookup
 * overwrites it with the account found for the message.
 */
package com.android.mail.ui;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.network.NetworkUtil;

import java.util.List;

public class CalendarInviteViewModel extends AndroidViewModel {
    private final String TAG = "CalendarInviteViewModel";
    /**
     * Holding the application context keeps the stored context independent of any activity.
     */
    private Context mContext;
    private MutableLiveData<EmailContent.Message> mMessageLiveData = new MutableLiveData<>();
    private Account mAccount = null;
    private MutableLiveData<PackedString> mEventLiveData = new MutableLiveData<>();

    public CalendarInviteViewModel(Application application) {
        super(application);
        mContext = application.getApplicationContext();
    }

    /**
     * Loads the message from the provider on the calling thread, and because it uses setValue it
     * must be called on the main thread; the new value starts a fresh conflict lookup.
     */
    public void setMessage(long messageId) {
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        mMessageLiveData.setValue(msg);
    }

    /**
     * The account is stored before the meeting info is set, because setting the info can start the
     * lookup that reads mAccount.
     */
    public void setEventData(PackedString meetingInfo, Account account) {
        mAccount = account;
        mEventLiveData.setValue(meetingInfo);
    }

    /**
     * Each emitted message gets its own result LiveData and map, so a later message does not write
     * into an earlier result.
     */
    private LiveData<ConsumableResource<LongSparseArray<List<EventConflictDTO>>>> conflicts = Transformations.switchMap(mMessageLiveData,
            message -> {
                LongSparseArray<List<EventConflictDTO>> inviteConflictsMap = new LongSparseArray<>();

                MutableLiveData<ConsumableResource<LongSparseArray<List<EventConflictDTO>>>> conflictData = new MutableLiveData<>();
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
                        @Override
                        public void run() {
                            // The message is re-read from the LiveData when the task runs rather
                            // than taken from the lambda argument, so a newer message set in the
                            // meantime is the one looked up.
                            if (mMessageLiveData.getValue() != null) {
                                mAccount = Account.getAccountForMessageId(mContext, mMessageLiveData.getValue().mId);
                            }

                            // A null message leaves mAccount as setEventData left it;
                            // updateConflicts then returns at once, which still posts success with
                            // an empty map.
                            if (mAccount == null) {
                                Log.e(TAG, "Could not find the account associated with the message.");
                                // error code 4: no account
                                conflictData.postValue(ConsumableResource.error(4, null, null));
                            } else {
                                CalendarInviteUtil.updateConflicts(mMessageLiveData.getValue(), inviteConflictsMap, mAccount, mContext);
                                // Success is posted even when updateConflicts added nothing, so an
                                // empty map can mean a skipped lookup rather than an error.
                                conflictData.postValue(ConsumableResource.success(inviteConflictsMap));
                            }
                        }
                    });
                } else {
                    // error code 2: network unavailable
                    conflictData.setValue(ConsumableResource.error(2, null, null));
                }

                return conflictData;
            });

    /**
     * Every new meeting info gets a fresh CalendarEvent, so fields that the lookup does not set
     * keep CalendarEvent's own defaults.
     */
    private LiveData<ConsumableResource<CalendarEvent>> eventInfo = Transformations.switchMap(mEventLiveData,
            input -> {
                MutableLiveData<ConsumableResource<CalendarEvent>> eventLiveData = new MutableLiveData<>();
                CalendarEvent eventData = new CalendarEvent();
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
                        @Override
                        public void run() {
                            if (mAccount != null && input != null) {
                                try {
                                    CalendarInviteUtil.updateEventInfo(mAccount, input, eventData, mContext);
                                    eventLiveData.postValue(ConsumableResource.success(eventData));
                                } catch (Exception e) {
                                    Log.e(TAG, "unable to update event info", e);
                                    eventLiveData.postValue(ConsumableResource.error(5, null, null));
                                }
                            } else {
                                // Error code 4 covers both a missing account and null meeting
                                // info.
                                eventLiveData.postValue(ConsumableResource.error(4, null, null));
                            }
                        }
                    });
                } else {
                    eventLiveData.setValue(ConsumableResource.error(2, null, null));
                }

                return eventLiveData;
            });

    public LiveData<ConsumableResource<LongSparseArray<List<EventConflictDTO>>>> getConflicts() {
        return conflicts;
    }

    public LiveData<ConsumableResource<CalendarEvent>> getEvent() {
        return eventInfo;
    }
}
