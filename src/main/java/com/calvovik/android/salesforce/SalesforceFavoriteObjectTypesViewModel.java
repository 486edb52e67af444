/*
 * Runs the favorite-object save away from the main thread and publishes its progress and result on
 * one LiveData for the fragment to observe. saveFavoriteObjectTypes first sets a loading value,
 * then calls the network on the network IO executor and posts either success or an error that
 * carries the response's status and error.
 */
package com.calvovik.android.salesforce;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.network.SalesforceNetworkUtil;

import java.util.List;

public class SalesforceFavoriteObjectTypesViewModel extends ViewModel {

  private MutableLiveData<ConsumableResource<Boolean>> mSaveFavoriteObjectTypesResultLiveData = new MutableLiveData<>();

  MutableLiveData<ConsumableResource<Boolean>> getSaveFavoriteObjectTypesResultLiveData() {
    return mSaveFavoriteObjectTypesResultLiveData;
  }

  void saveFavoriteObjectTypes(final String dataSourceId, final List<SalesforceCrmObject> objects) {
    // setValue is synchronous and must be called on the main thread, so observers see loading
    // before the request starts.
    mSaveFavoriteObjectTypesResultLiveData.setValue(ConsumableResource.<Boolean>loading(null));
    // The network call blocks, so it runs on the IO executor and reports back with postValue.
    AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
      @Override
      public void run() {
        Resource<Boolean> saveSalesforceProfileResultResource = SalesforceNetworkUtil.saveFavoriteObjects(
            dataSourceId, objects);
        // Success is posted only for status 1 with non-null data. Status 1 with null data is
        // posted as an error that still carries status 1.
        if (saveSalesforceProfileResultResource.mStatus == 1) {
          if (saveSalesforceProfileResultResource.getData() != null) {
            mSaveFavoriteObjectTypesResultLiveData.postValue(
                ConsumableResource.success(saveSalesforceProfileResultResource.getData()));
          } else {
            mSaveFavoriteObjectTypesResultLiveData.postValue(ConsumableResource.<Boolean>error(
                saveSalesforceProfileResultResource.mStatus, null, saveSalesforceProfileResultResource.getError()));
          }
        } else {
          mSaveFavoriteObjectTypesResultLiveData.postValue(ConsumableResource.<Boolean>error(
              saveSalesforceProfileResultResource.mStatus, null, saveSalesforceProfileResultResource.getError()));
        }
      }
    });
  }
}
