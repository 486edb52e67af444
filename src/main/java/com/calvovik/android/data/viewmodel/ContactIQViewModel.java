/*
 * Follows the same email-to-contact flow as the all-sources model, but asks the repository with
 * false as the second argument. It also carries an Integer event channel: sendEvent pushes a value
 * into a SingleLiveEvent that screens read through getEvent. init and sendEvent both use setValue,
 * so they belong on the main thread.
 */
package com.calvovik.android.data.viewmodel;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.repository.ContactIQRepository;
import com.calvovik.dto.client.ContactIQDTO;

public class ContactIQViewModel extends ViewModel {
    private SingleLiveEvent<Integer> mEventLiveData = new SingleLiveEvent<>();
    private ContactIQRepository mContactIQRepository = new ContactIQRepository();
    private MutableLiveData<String> mEmailLiveData = new MutableLiveData<>();

    private LiveData<Resource<ContactIQDTO>> mContactIQLiveData =
            Transformations.switchMap(mEmailLiveData, new Function<String, LiveData<Resource<ContactIQDTO>>>() {
                @Override
                public LiveData<Resource<ContactIQDTO>> apply(String input) {
                    // Runs once for each new email. switchMap drops the LiveData from the previous
                    // email, so only the latest lookup reaches observers.
                    return mContactIQRepository.getContactIQLiveData(input, false);
                }
            });

    public void init(String email) {
        mEmailLiveData.setValue(email);
    }

    public LiveData<Resource<ContactIQDTO>> getContactIQLiveData() {
        return mContactIQLiveData;
    }

    /**
     * Events are plain ints. The sender and the observers of getEvent decide what each value
     * means.
     */
    public void sendEvent(int event) {
        mEventLiveData.setValue(event);
    }

    public SingleLiveEvent<Integer> getEvent() {
        return mEventLiveData;
    }
}
