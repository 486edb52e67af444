/*
 * Fetches locale information for one locale string through the Salesforce API service on the
 * loader's background thread and wraps it in a Resource. Loading starts whenever the loader starts
 * and is cancelled when it stops.
 */
package com.calvovik.android.salesforce;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.LocaleInformationDTO;

/**
 * Used to load locale information async regardless of Activity life cycle.
 */
public class SalesforceLocaleAsyncTaskLoader extends AsyncTaskLoader<Resource<LocaleInformationDTO>> {

  private String mLocale;

  public SalesforceLocaleAsyncTaskLoader(Context context, String locale) {
    super(context);
    mLocale = locale;
  }

  @Override
  public Resource<LocaleInformationDTO> loadInBackground() {
    // A null locale returns the error with code 4 without any network call.
    if (mLocale != null) {
      SalesforceApiService service = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
      try {
        // execute is a blocking call, which is fine here because loadInBackground runs off the
        // main thread. An empty body gives the error with code 5.
        LocaleInformationDTO body = (LocaleInformationDTO) service.getLocaleInfo(mLocale).execute().body();
        if (body != null) {
          return Resource.success(body);
        } else {
          return Resource.error(5, null, null);
        }
      } catch (IQHttpException e) {
        // The HTTP exception becomes an error Resource instead of propagating.
        return Resource.error(e);
      }
    }

    return Resource.error(4, null, null);
  }

  @Override
  protected void onStartLoading() {
    // Every start reloads, because no earlier result is cached or delivered again.
    forceLoad();
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }
}
