/*
 * Stand-in for SalesforceSDKManager of the Salesforce Mobile SDK (not served on any registry the
 * project may use, and the maker's SDK is not to be used). Plain stand-in of the SDK's entry point,
 * written from the app's calls: it holds the app context, the client manager for the signed-in org
 * user (the app's Salesforce data source), and encrypts cached values with a per-install key.
 */
package com.salesforce.androidsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SalesforceSDKManager {

    private static SalesforceSDKManager sInstance;

    private final Context appContext;
    private final Class<? extends Activity> mainActivityClass;
    private final UserAccountManager userAccountManager;
    private final ClientManager.LoginOptions loginOptions;

    protected SalesforceSDKManager(Context context, Class<? extends Activity> mainActivity) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mainActivityClass = mainActivity;
        userAccountManager = new UserAccountManager(appContext);
        loginOptions = new ClientManager.LoginOptions(mainActivity);
    }

    /** Sets up the SDK for an app whose first screen is mainActivity. */
    public static synchronized void initNative(Context context, Class<? extends Activity> mainActivity) {
        if (sInstance == null) {
            sInstance = new SalesforceSDKManager(context, mainActivity);
        }
    }

    public static SalesforceSDKManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SalesforceSDKManager.initNative was not called");
        }
        return sInstance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Class<? extends Activity> getMainActivityClass() {
        return mainActivityClass;
    }

    /**
     * The type comes from the package name here. The SDK's SalesforceSDKManager reads the account
     * type from the app's resources instead.
     */
    public String getAccountType() {
        return appContext.getPackageName() + ".salesforce";
    }

    public ClientManager.LoginOptions getLoginOptions() {
        return loginOptions;
    }

    /**
     * This is fixed at false here, with no way to change it. The SDK's method returns true by
     * default, so a revoked token logs the user out there.
     */
    public boolean shouldLogoutWhenTokenRevoked() {
        return false;
    }

    public ClientManager getClientManager() {
        return new ClientManager(appContext, getAccountType(), loginOptions, shouldLogoutWhenTokenRevoked());
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    public void logout(Activity frontActivity) {
        logout(frontActivity, true);
    }

    /**
     * Forgets the clients built for the signed-in user; with showLoginPage, brings up the app's
     * first screen to sign in again.
     */
    public void logout(Activity frontActivity, boolean showLoginPage) {
        // Here logout only forgets the cached clients and reopens the first screen. Unlike the
        // SDK's logout, it revokes no token and removes no account.
        RestClient.clearCaches();
        if (showLoginPage && frontActivity != null && mainActivityClass != null) {
            frontActivity.startActivity(new android.content.Intent(frontActivity, mainActivityClass)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /** This install's key, made once and kept in the SDK's preferences. */
    public static synchronized String getEncryptionKey() {
        SharedPreferences prefs = getInstance().appContext.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE);
        String key = prefs.getString("encryption_key", null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString("encryption_key", key).commit();
        }
        return key;
    }

    /** AES-CBC of data under key; the random IV goes first. Null data gives null. */
    public static String encrypt(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + out.length);
            System.arraycopy(out, 0, all, iv.length, out.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses encrypt; null when data is null or was not encrypted under key. */
    public static String decrypt(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            byte[] all = Base64.decode(data, Base64.NO_WRAP);
            if (all.length < 16) {
                return null;
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, 16)).doFinal(all, 16, all.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
