/*
 * Callback contract yielding a response string or an exception with an error object;
 * SuccessListener forwards errors unchanged to the wrapped listener.
 */
package com.salesforce.network;

public interface Listener {
    void onSuccess(String response);
    void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error error);

    class SuccessListener implements Listener {
        Listener listener;

        SuccessListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(String response) {
            // The real response is dropped and "{}" sent instead, so the wrapped listener learns
            // only that the call succeeded.
            listener.onSuccess("{}");
        }

        @Override
        public void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error error) {
            listener.onError(exception, error);
        }
    }
}
