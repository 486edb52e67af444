/*
 * Android service that the account manager binds to for account authentication.
 */
package com.calvovik.android.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the account manager to the {@link Authenticator} of the "com.calvovik.android" accounts
 * (declared with res/xml/calvovik_authenticator.xml).
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // One Authenticator is created per service instance, so every bind gets the same binder
        // from it.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
