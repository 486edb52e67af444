/*
 * Fetches one Salesforce task by id and returns LiveData that holds a loading state and then
 * success or an error. An empty id gives error 4 at once with no request. A parse failure or a
 * network error gives error 5.
 */
package com.calvovik.android.salesforce;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.data.model.Resource;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.salesforce.network.NetworkListener;
import com.salesforce.network.SalesforceNetworkRepository;
import com.salesforce.network.SalesforceQueryUtil;

import java.util.List;
import java.util.Map;

/**
 * Methods to fetch Salesforce Task
 */

public class SalesforceTaskRepository {

    private MutableLiveData<Resource<CrmTaskDTO>> mTaskLiveData;

    /**
     * Each call swaps in a new LiveData; a callback still running from an earlier fetch posts
     * to the LiveData of its own call.
     */
    public LiveData<Resource<CrmTaskDTO>> getTaskLiveData(String taskId) {
        mTaskLiveData = new MutableLiveData<>();

        if (!TextUtils.isEmpty(taskId)) {
            mTaskLiveData.setValue(Resource.loading(null));
            fetchTaskByTaskId(taskId);
        } else {
            mTaskLiveData.setValue(Resource.error(4, null, null));
        }

        return mTaskLiveData;
    }

    private void fetchTaskByTaskId(String taskId) {
        String queryBaseUrl = SalesforceQueryUtil.getTaskByIdQuery(taskId);
        // The callback keeps this local reference, so a later call to getTaskLiveData cannot
        // redirect its result.
        final MutableLiveData<Resource<CrmTaskDTO>> taskLiveData = mTaskLiveData;
        SalesforceNetworkRepository.getInstance().sendQueryRequestAsync(queryBaseUrl, new NetworkListener() {
            @Override
            public void onSuccess(String response, int statusCode, Map<String, List<String>> headerMaps) {
                // A null result from parsing becomes error 5 rather than a success with no task.
                SalesforceCrmTaskDTOParcelable taskDTO = SalesforceCrmTaskDTOParcelable.parseTaskFromJson(response);

                if (taskDTO != null) {
                    // postValue can be called from any thread, unlike the setValue calls in
                    // getTaskLiveData.
                    taskLiveData.postValue(Resource.success(taskDTO));
                } else {
                    taskLiveData.postValue(Resource.error(5, null, null));
                }
            }

            @Override
            public void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error error) {
                taskLiveData.postValue(Resource.<CrmTaskDTO>error(5, null, error));
            }
        });
    }
}
