/*
 * Contract for smart send: build provider data of type T from a message, then handle the message
 * with that data and its cc, bcc and to strings.
 */
package com.android.emailcommon;

import android.content.Context;

import com.android.emailcommon.provider.EmailContent;

public abstract interface SmartSendProvider<T> {
	public abstract T prepareSmartSendData(Context context, EmailContent.Message message);

	public abstract void handlePostSmartSend(Context context, EmailContent.Message message,
			T smartData, String cc, String bcc, String to);
}
