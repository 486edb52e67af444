/*
 * Receives the fields collected by the Exchange sign-in form so the host can authenticate.
 */
package com.calvovik.android.auth;

public interface ExchangeAuthenticationListener {
  void onPostExchangeAuthentication(
      String emailAddress,
      String password,
      String dataSourceId,
      String domain,
      String serverEndpoint,
      boolean allowAllCerts);
}
