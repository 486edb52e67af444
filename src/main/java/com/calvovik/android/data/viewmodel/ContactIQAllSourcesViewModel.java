/*
 * Turns an email address into contact data for observers. setEmail pushes the address into a
 * MutableLiveData, and switchMap points the exposed LiveData at the repository result for the
 * newest address, passing true as the second argument. Observers see nothing until the first
 * setEmail call.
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

public class ContactIQAllSourcesViewModel extends ViewModel {
    private final MutableLiveData<String> mEmailLiveData = new MutableLiveData<>();

    /**
     * The function reads mContactIQRepository only when an email arrives, after construction has
     * finished, so declaring the repository below this field works.
     */
    private final LiveData<Resource<ContactIQDTO>> mContactIQLiveData =
            Transformations.switchMap(mEmailLiveData, new Function<String, LiveData<Resource<ContactIQDTO>>>() {
                @Override
                public LiveData<Resource<ContactIQDTO>> apply(String input) {
                    return mContactIQRepository.getContactIQLiveData(input, true);
                }
            });

    private final ContactIQRepository mContactIQRepository = new ContactIQRepository();

    /**
     * setValue must run on the main thread.
     */
    public void setEmail(String email) {
        mEmailLiveData.setValue(email);
    }

    public LiveData<Resource<ContactIQDTO>> getContactIQLiveData() {
        return mContactIQLiveData;
    }
}
