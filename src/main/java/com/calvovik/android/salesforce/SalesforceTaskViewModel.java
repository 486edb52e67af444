package com.calvovik.android.salesforce;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.model.Resource;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;

/**
 * ViewModel which will fetch Task Data and Provide LiveData Object, this object can be observed using Observer
 */

public class SalesforceTaskViewModel extends ViewModel {

    private MutableLiveData<String> mTaskIdLiveData;
    private LiveData<Resource<CrmTaskDTO>> mTaskLiveData;
    private SalesforceTaskRepository mSalesforceTaskRepository;

    public SalesforceTaskViewModel() {
        mSalesforceTaskRepository = new SalesforceTaskRepository();
        mTaskIdLiveData = new MutableLiveData<>();

        // switchMap starts a new fetch whenever the id changes and observes only the newest
        // repository LiveData.
        mTaskLiveData = Transformations.switchMap(mTaskIdLiveData, new Function<String, LiveData<Resource<CrmTaskDTO>>>() {
            @Override
            public LiveData<Resource<CrmTaskDTO>> apply(String taskId) {

                return mSalesforceTaskRepository.getTaskLiveData(taskId);
            }
        });
    }

    /**
     * To initialize the view model
     * @param taskId pass salesforce task id
     */
    public void init(String taskId) {
        // Has to be called on the main thread because setValue is used. Calling it again with the
        // same id still fetches again.
        mTaskIdLiveData.setValue(taskId);
    }

    /**
     * Returns the LiveData object which can be observed for resource
     * @return LiveData object
     */
    public LiveData<Resource<CrmTaskDTO>> getTaskLiveData() {
        return mTaskLiveData;
    }
}
