package com.calvovik.android.utils;

import com.calvovik.android.data.network.dto.MessageCustomMetadataDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelKeyDTO;

/**
 * Holds data used by smartsend. Created in {@link RIQSmartSendProvider#prepareSmartSendData(android.content.Context, com.android.emailcommon.provider.EmailContent.Message)}
 * and consumed in {@link RIQSmartSendProvider#handlePostSmartSend(android.content.Context, com.android.emailcommon.provider.EmailContent.Message, SmartSendData, String, String, String)}.
 */
public class SmartSendData {
	/**
	 * Null when the message has no custom metadata.
	 */
	public final MessageCustomMetadataDTO mMessageCustomMetadata;
	/**
	 * Null when tracking is off or the token request failed.
	 */
	public final MessagePixelKeyDTO mMessagePixelKey;
	/**
	 * Can be true while the pixel key is null; the post-send step checks both.
	 */
	public final boolean mIsEmailTrackingEnabled;

	public SmartSendData(MessageCustomMetadataDTO messageCustomMetadata, MessagePixelKeyDTO messagePixelKey, boolean isEmailTrackingEnabled) {
		mMessageCustomMetadata = messageCustomMetadata;
		mMessagePixelKey = messagePixelKey;
		mIsEmailTrackingEnabled = isEmailTrackingEnabled;
	}
}
