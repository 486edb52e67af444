/*
 * React Native module that gives JavaScript access to Salesforce OAuth state, with the client
 * field as the one piece of shared state. authenticate builds a ClientManager from SDK-wide
 * settings, waits for an authenticated client, caches it and then reports through
 * getAuthCredentials. getAuthCredentials answers from the cached client, else from a client peeked
 * from the SDK's manager, else with a "Not authenticated" error. logoutCurrentUser empties the
 * cache before asking the SDK to log out.
 */
package com.salesforce.chatter.reactnative;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;

public class SalesforceOauthReactBridge extends ReactContextBaseJavaModule {

    @SuppressLint("SalesforceStrings")
    private static final String TAG = "SalesforceOauthReactBridge";

    /**
     * Set by authenticate, by getAuthCredentials when a peeked client exists, and reset to null by
     * logoutCurrentUser; a non-null value lets getAuthCredentials skip the SDK lookup.
     */
    private RestClient client;

    public SalesforceOauthReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public void setClient(RestClient client) {
        this.client = client;
    }

    @ReactMethod
    public void authenticate(final ReadableMap args, final Callback successCallback,
                             final Callback errorCallback) {
        final Activity currentActivity = getCurrentActivity();
        // The manager takes the account type, login options and token-revocation logout setting
        // from the SDK singleton, so the client matches the app's SDK configuration.
        ClientManager clientManager = new ClientManager(currentActivity,
                SalesforceSDKManager.getInstance().getAccountType(),
                SalesforceSDKManager.getInstance().getLoginOptions(),
                SalesforceSDKManager.getInstance().shouldLogoutWhenTokenRevoked());
        // The client arrives through the callback; credentials are sent only after it is cached,
        // and the call to getAuthCredentials then takes its cached-client branch.
        clientManager.getRestClient(currentActivity, new ClientManager.RestClientCallback() {
            @Override
            public void authenticatedRestClient(RestClient client) {
                setClient(client);
                getAuthCredentials(args, successCallback, errorCallback);
            }
        });
    }

    @ReactMethod
    public void getAuthCredentials(final ReadableMap args, final Callback successCallback,
                                   final Callback errorCallback) {
        // A client already held is reused; logoutCurrentUser clears it.
        if (client != null) {
            // Either callback may be null from JavaScript, so each is invoked only when present.
            if (successCallback != null) {
                ReactBridgeHelper.invokeSuccess(successCallback, client.getJSONCredentials());
            }
        } else {
            try {
                // Peek and use existing REST client if one is available.
                final ClientManager clientManager =
                        SalesforceSDKManager.getInstance().getClientManager();
                // A null result means no signed-in client exists yet and is reported as not
                // authenticated.
                final RestClient restClient = clientManager.peekRestClient();
                if (restClient != null) {
                    setClient(restClient);
                    if (successCallback != null) {
                        ReactBridgeHelper.invokeSuccess(successCallback, client.getJSONCredentials());
                    }
                } else {
                    if (errorCallback != null) {
                        errorCallback.invoke("Not authenticated");
                    }
                }
            } catch (ClientManager.AccountInfoNotFoundException e) {
                if (errorCallback != null) {
                    errorCallback.invoke("Not authenticated");
                }
            }
        }
    }

    @ReactMethod
    public void logoutCurrentUser(final ReadableMap args, final Callback successCallback,
                                  final Callback errorCallback) {
        // The cached client is dropped so later credential lookups do not report the old user.
        setClient(null);
        SalesforceSDKManager.getInstance().logout(getCurrentActivity());
        if (successCallback != null) {
            // Success is reported, with no arguments, straight after the SDK logout call returns.
            successCallback.invoke();
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so it must match the name used on the JS
        // side.
        return "SalesforceOauthReactBridge";
    }
}
