/*
 * Exposes the closest connections for an email as LiveData: each email set through setEmail
 * switches mResponse to the repository's LiveData for that email.
 */
package com.calvovik.android.contactiq.closestconnections;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.model.ClosestConnectionsDTO;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.repository.ClosestConnectionsRepository;

public class ClosestConnectionsViewModel extends ViewModel {

    private final MutableLiveData<String> mEmailQuery = new MutableLiveData<>();
    private final LiveData<Resource<ClosestConnectionsDTO>> mResponse;

    @NonNull
    private final ClosestConnectionsRepository mClosestConnectionsRepository;

    public ClosestConnectionsViewModel() {
        // switchMap calls apply only when mEmailQuery emits while mResponse is observed, which
        // happens after the constructor has assigned the repository. Each new email replaces the
        // previous repository source.
        mResponse = Transformations.switchMap(mEmailQuery, new Function<String,
                LiveData<Resource<ClosestConnectionsDTO>>>() {
            @Override
            public LiveData<Resource<ClosestConnectionsDTO>> apply(String input) {
                return mClosestConnectionsRepository.getClosestConnections(input);
            }
        });
        mClosestConnectionsRepository = ClosestConnectionsRepository.newInstance();
    }

    /**
     * Sets the email query to load the closest connections.
     *
     * @param mailQuery for which closest connections need to be loaded.
     */
    public void setEmail(String mailQuery) {
        // setValue must be called on the main thread.
        mEmailQuery.setValue(mailQuery);
    }

    /**
     * Gets the emitted closest connections for the email query.
     */
    public LiveData<Resource<ClosestConnectionsDTO>> getClosestConnections() {
        return mResponse;
    }

}
