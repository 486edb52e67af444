/*
 * Runs the Salesforce variant of the OAuth2 sign-in screen on top of
 * BaseOAuth2AuthenticationActivity, filling in the hooks that the base class calls. It fetches the
 * authorization URL from one of two API services, chosen by the callback type, and points that
 * URL's redirect at the app's own scheme and host. When a code comes back, it runs an
 * OpenRegOAuth2CallbackLoader under loader id 2. On success the resulting credential is returned
 * to the caller as JSON; any other status is routed to handleError.
 */
package com.calvovik.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.OpenRegApiService;
import com.calvovik.dto.client.UserCredentialDTO;

import java.util.Iterator;
import java.util.Set;

public class SalesforceOAuth2AuthenticationActivity
  extends BaseOAuth2AuthenticationActivity
{
  /**
   * Launches this activity from the given one, with the sign-in parameters put on the intent by
   * the base class helper.
   */
  public static void start(Activity activity, String authenticationType, String username, String signInState, int callbackType)
  {
    BaseOAuth2AuthenticationActivity.updateIntentAndStartActivity(activity, new Intent(activity, SalesforceOAuth2AuthenticationActivity.class), authenticationType, username, signInState, callbackType);
  }
  
  @Override
  protected String getAccountTypeLabel()
  {
    return getString(R.string.salesforce);
  }
  
  @Override
  protected void startCallbackLoader(String code)
  {
    // The state, code and callback type reach onCreateLoader through this bundle; onPause,
    // onCreateLoader and onLoadFinished all key on loader id 2, and other ids go to the base
    // class.
    Bundle bundle = new Bundle(3);
    bundle.putString("state", this.mOAuthSignInState);
    bundle.putString("code", code);
    bundle.putInt("callback_type", this.mCallbackType);
    LoaderManager.getInstance(this).initLoader(2, bundle, this);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Destroying the callback loader on pause drops any exchange still running, so the next
    // initLoader with id 2 builds a fresh loader instead of reusing the old one.
    LoaderManager.getInstance(this).destroyLoader(2);
  }
  
  @Override
  protected Uri updateAuthenticationUriQueryParameters(Uri uri)
  {
    Set<String> names = uri.getQueryParameterNames();
    Uri.Builder builder = uri.buildUpon().clearQuery();
    Iterator<String> iterator = names.iterator();
    while (iterator.hasNext())
    {
      String name = iterator.next();
      // The redirect target is replaced by the app's own callback scheme and host
      builder.appendQueryParameter(name, "redirect_uri".equals(name) ? getString(R.string.salesforce_oauth2_intent_data_scheme) + "://" + getString(R.string.salesforce_oauth2_custom_domain_intent_data_host) : uri.getQueryParameter(name));
    }
    return builder.build();
  }
  
  @Override
  public Loader onCreateLoader(int id, Bundle args)
  {
    if (id != 2) {
      return super.onCreateLoader(id, args);
    }
    String state = args.getString("state");
    String code = args.getString("code");
    // A bundle without a callback type falls back to 1.
    int callbackType = args.getInt("callback_type", 1);
    return new OpenRegOAuth2CallbackLoader(this, state, code, callbackType);
  }
  
  @Override
  public void onLoadFinished(Loader loader, Object result)
  {
    if (loader.getId() != 2)
    {
      super.onLoadFinished(loader, result);
      return;
    }
    Resource resource = (Resource)result;
    // The status code passed to handleError stays 0 unless a status-5 error carries a parseable
    // code.
    int statusCode = 0;
    switch (resource.mStatus)
    {
    // All of these statuses get the generic failure message and status code 0.
    case 0: 
    case 2: 
    case 3: 
    case 4: 
    case 6: 
    case 7: 
      handleError(this.mUsername, getString(R.string.authentication_error_fragment_failed_to_authenticate_message), 0);
      break;
    case 1: 
      // Status 1 carries the credential, which goes back to the caller as JSON together with the
      // page name, username and authentication type, with RESULT_OK.
      UserCredentialDTO credential = (UserCredentialDTO)resource.getData();
      Intent intent = new Intent();
      intent.putExtra("page_name", getPageName());
      intent.putExtra("user_credential_dto_in_json", NetworkUtil.sGson.toJson(credential, UserCredentialDTO.class));
      intent.putExtra("username", this.mUsername);
      intent.putExtra("authentication_type", this.mAuthenticationType);
      setResult(-1, intent);
      finish();
      break;
    case 5: 
      String message = null;
      if (resource.getError() != null)
      {
        try
        {
          // A code such as "401" becomes 401, while a non-numeric one is logged and the code stays
          // 0.
          statusCode = Integer.parseInt(resource.getError().statusCode);
        }
        catch (NumberFormatException e)
        {
          Log.e("SfOAuth2AuthActivity", "error parsing status code: " + resource.getError().statusCode, e);
        }
        message = resource.getError().message;
      }
      String errorMessage = TextUtils.isEmpty(message) ? getString(R.string.authentication_error_fragment_failed_to_authenticate_message) : message;
      handleError(this.mUsername, errorMessage, statusCode);
      break;
    default: 
      break;
    }
  }
  
  @Override
  public Resource<String> fetchOAuth2AuthenticationUrl(String authenticationType, String first, String second, String third, String fourth)
  {
    if ("salesforce".equals(authenticationType))
    {
      try
      {
        // Callback type 0 asks the OpenReg service for the URL and passes only the third argument;
        // any other type calls the data-source service with all four arguments.
        String url = (String)(this.mCallbackType == 0
            ? NetworkApi.getInstance().getSalesforceApiService(OpenRegApiService.class).fetchSalesforceAuthorizationUrl(third).execute()
            : NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class).fetchDataSourceOAuth2Url(first, second, third, fourth).execute()).body();
        if (url != null) {
          return Resource.success(url);
        }
        // An empty response body is reported as an error resource with status 5 and no details.
        return Resource.error(5, null, null);
      }
      catch (IQHttpException e)
      {
        return Resource.error(e);
      }
    }
    // Authentication types other than "salesforce" give null, not an error resource.
    return null;
  }
  
  @Override
  protected int getIntentDataSchemeStringRes()
  {
    return R.string.salesforce_oauth2_intent_data_scheme;
  }
  
  @Override
  protected String getPageName()
  {
    return "SalesforceOAuth2AuthenticationActivity";
  }
}
