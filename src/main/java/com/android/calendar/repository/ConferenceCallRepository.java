/*
 * Parses a conference-call string on the disk-IO executor and posts the dial-in details to one
 * LiveData shared by all calls.
 */
package com.android.calendar.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.calendar.conferencecallparsing.ConferenceCallParser;
import com.android.calendar.event.model.ConferenceDialInDTO;
import com.calvovik.android.data.AppExecutors;

public class ConferenceCallRepository {

  /**
   * Each fetch returns this same instance, so a slower earlier parse can post after a later one
   * and overwrite it.
   */
  private MutableLiveData<ConferenceDialInDTO> mData = new MutableLiveData<>();

  public ConferenceCallRepository() {
  }

  public LiveData<ConferenceDialInDTO> fetchConferenceCallInfo(final String confCallString) {
    AppExecutors.getInstance().executeOnDiskIO(
        () -> mData.postValue(ConferenceCallParser.parseConferenceCall(confCallString)));

    return mData;
  }
}
