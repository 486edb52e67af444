/*
 * Maps a list of email addresses to a LiveData of string-to-string image URL entries, using the
 * shared repository instance. init stores the list. switchMap then stops following the previous
 * repository LiveData and follows the one returned for the new list, so observers of
 * getContactIQImages get results only for the latest list.
 */
package com.calvovik.android.data.viewmodel;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.repository.ContactIQImageUrlRepository;

import java.util.List;
import java.util.Map;

public class ContactIQImageUrlViewModel extends ViewModel {
    private ContactIQImageUrlRepository mContactIQImageUrlRepo = ContactIQImageUrlRepository.getInstance();

    private MutableLiveData<List<String>> mEmailListLiveData = new MutableLiveData<>();

    private LiveData<Map<String, String>> mContactIQImageUrlsLiveData =
            Transformations.switchMap(mEmailListLiveData, new Function<List<String>, LiveData<Map<String, String>>>() {
                @Override
                public LiveData<Map<String, String>> apply(List<String> input) {
                    return mContactIQImageUrlRepo.getContactIQImageUrlLiveData(input);
                }
            });

    /**
     * Uses setValue, so call it on the main thread. A second call replaces the lookup rather than
     * adding to it.
     */
    public void init(List<String> emails) {
        mEmailListLiveData.setValue(emails);
    }

    public LiveData<Map<String, String>> getContactIQImages() {
        return mContactIQImageUrlsLiveData;
    }
}
