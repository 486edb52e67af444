/*
 * Declares a callback that receives one boolean outcome through onResult.
 */
package com.calvovik.android.crm.share;

public interface ResultCallback {
    public void onResult(boolean value);
}
