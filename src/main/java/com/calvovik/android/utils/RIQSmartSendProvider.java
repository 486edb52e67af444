/*
 * Adds open tracking to outgoing mail in two phases that share one SmartSendData object. Before
 * sending, prepareSmartSendData parses the message's custom metadata and decides whether tracking
 * applies. If it does, it fetches a pixel key from the tracking service and rewrites the stored
 * body with the pixel image. After sending, handlePostSmartSend registers the recipients and
 * subject with the tracking service and saves any calendar event request, but only when a key was
 * obtained. It then schedules a remind-me follow-up either way. Network calls are synchronous
 * execute() calls, and IQHttpException failures are logged rather than thrown.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.SmartSendProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.EwsSmartSendInfo;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.EmailTrackingUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.data.network.dto.MessageCustomMetadataDTO;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DynamicCalApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.EmailTrackingApiService;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelKeyDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessageTrackDTO;
import com.calvovik.dto.client.EmailTrackingDTO.SfdcTrackingInfoDTO;
import com.calvovik.dto.client.MessageInfoDTO;
import com.calvovik.dto.client.PersonEmailDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RIQSmartSendProvider implements SmartSendProvider<SmartSendData> {

	private static final String TAG = "RIQSmartSendProvider";
	/**
	 * Matches an img tag whose src starts with the tracking URI, up to the first closing angle
	 * bracket, so only the tracking pixel and not neighbouring markup is removed.
	 */
	private static final String EMAIL_TRACKING_TAG_REGEX = "<img [^<>]* src=\"" + EmailTrackingUtil.getEmailTrackingUri() + "[^<>]+?>";

	private static RIQSmartSendProvider sInstance;

	/**
	 * Returns one shared provider, created on the first call and reused afterwards.
	 */
	public static RIQSmartSendProvider getInstance() {
		if (sInstance == null) {
			sInstance = new RIQSmartSendProvider();
		}
		return sInstance;
	}

	/**
	 * Metadata is parsed only when the message has non-empty custom metadata, so it stays null
	 * otherwise and every later metadata check short-circuits. When tracking applies and a key
	 * arrives, the key id is copied into the event request, so the saved event and the pixel carry
	 * the same id. The returned object must be passed unchanged to handlePostSmartSend.
	 */
	@Override
	public SmartSendData prepareSmartSendData(Context context, Message message) {
		MessageCustomMetadataDTO messageCustomMetadata = null;
		if (!TextUtils.isEmpty(message.mCustomMetadata)) {
			messageCustomMetadata = MessageCustomMetadataDTO.newInstance(message.mCustomMetadata);
		}
		boolean isEmailTrackingEnabled = isEmailTrackingEnabled(message, messageCustomMetadata);
		MessagePixelKeyDTO messagePixelKey = null;
		if (isEmailTrackingEnabled) {
			messagePixelKey = injectSmartSendData(context, message, messageCustomMetadata);
			// set event request id
			if (messagePixelKey != null && messageCustomMetadata != null) {
				EventRequestDTO eventRequest = messageCustomMetadata.eventRequest;
				if (eventRequest != null) {
					eventRequest.setId(messagePixelKey.getId());
				}
			}
		}
		return new SmartSendData(messageCustomMetadata, messagePixelKey, isEmailTrackingEnabled);
	}

	/**
	 * Registration and the event-request save need a pixel key, so a failed token fetch skips
	 * both. Remind-me scheduling runs regardless and may receive a null key. requestId is
	 * registered as the message id; it and threadId may be empty and are then replaced by
	 * generated ids.
	 */
	@Override
	public void handlePostSmartSend(Context context, Message outgoingMessage, SmartSendData smartSendData, String account, String requestId, String threadId) {
		if (smartSendData.mIsEmailTrackingEnabled && smartSendData.mMessagePixelKey != null) {
			MessagePixelKeyDTO messagePixelKey = smartSendData.mMessagePixelKey;
			String datasourceId = setEwsSmartSendInfo(context, outgoingMessage, messagePixelKey, account);
			// To, Cc and Bcc headers are parsed into address arrays, which the private overload
			// turns into de-duplicated string sets.
			registerTrackingData(context, outgoingMessage.mSubject, account, Address.fromHeader(outgoingMessage.mTo), Address.fromHeader(outgoingMessage.mCc), Address.fromHeader(outgoingMessage.mBcc), messagePixelKey, requestId, threadId, datasourceId);
			sendCalendarEventRequestIfEnabled(smartSendData.mMessageCustomMetadata);
		}
		scheduleRemindMeIfEnabled(context, outgoingMessage, smartSendData.mMessageCustomMetadata, smartSendData.mMessagePixelKey);
	}

	/**
	 * Sets the EWS smart-send info of a tracked message, or none without a datasource id for the
	 * account, and returns that datasource id.
	 */
	public String setEwsSmartSendInfo(Context context, Message outgoingMessage, MessagePixelKeyDTO messagePixelKey, String account) {
		String datasourceId = DataSourceManager.getDataSourceIdForEmail(context, account);
		// Overwrites any earlier value, so an empty or null datasource id clears the info. The
		// returned id is forwarded to registerTrackingData, which sends it whenever it is
		// non-null, even if empty.
		outgoingMessage.mEwsSmartSendInfo = !TextUtils.isEmpty(datasourceId) ? new EwsSmartSendInfo(datasourceId, messagePixelKey.getId()) : null;
		return datasourceId;
	}

	/**
	 * Null or empty HTML is returned as given.
	 */
	public String removeEmailTrackingTags(String html) {
		return removeEmailTrackingTagsImpl(html);
	}

	/**
	 * Only when the key has an encrypted id does this load the stored body (or start an empty
	 * one), tag availability links if an event request exists, append the pixel and write the
	 * whole body back by message id. The key is returned even without an encrypted id, and null
	 * means the request failed or returned no body.
	 */
	public MessagePixelKeyDTO injectSmartSendData(Context context, Message message, MessageCustomMetadataDTO messageCustomMetadata) {
		MessagePixelKeyDTO messagePixelKey = null;
		try {
			EmailTrackingApiService emailTrackingApiService = NetworkApi.getInstance().getSalesforceApiService(EmailTrackingApiService.class);
			messagePixelKey = emailTrackingApiService.createEmailTrackingToken().execute().body();
		} catch (IQHttpException e) {
			Log.e(TAG, "Failed to obtain tracking pixel from SalesforceIQ", e);
		}
		if (messagePixelKey != null && messagePixelKey.getEncryptedId() != null) {
			Body body = Body.restoreBodyWithMessageId(context, message.mId);
			// With no stored body the HTML starts as null, and appendEmailTracking turns it into a
			// div holding only the pixel image.
			if (body == null) {
				body = new Body();
			}
			if (shouldCalendarSendEventRequest(messageCustomMetadata)) {
				// The event-request check guarantees the metadata and its event request are
				// non-null here.
				body.mHtmlContent = injectEmailTrackingToAvailabilityHtml(body.mHtmlContent, messagePixelKey, messageCustomMetadata.eventRequest.getHost());
			}
			body.mHtmlContent = appendEmailTracking(body.mHtmlContent, messagePixelKey);
			Body.updateBodyWithMessageId(context, message.mId, body.toContentValues());
		} else {
			Log.w(TAG, "Failed to obtain tracking pixel from SalesforceIQ");
		}
		return messagePixelKey;
	}

	// Tracking applies when the message has flag 0x400000 set or carries a calendar event request
	private static boolean isEmailTrackingEnabled(Message message, MessageCustomMetadataDTO metadata) {
		return (message.mFlags & 0x400000) != 0 || shouldCalendarSendEventRequest(metadata);
	}

	/**
	 * Null address arrays become empty sets rather than null.
	 */
	private static void registerTrackingData(Context context, String subject, String fromEmail, Address[] to, Address[] cc, Address[] bcc, MessagePixelKeyDTO pixelKey, String messageId, String threadId, String datasourceId) {
		registerTrackingData(context, subject, fromEmail, addressArrayToStringSet(to), addressArrayToStringSet(cc), addressArrayToStringSet(bcc), pixelKey, messageId, threadId, datasourceId);
	}

	/**
	 * Builds a pixel record for the key and posts it. A null key returns before any network call.
	 * Success is judged only by the server echoing back the same pixel id, and a mismatch is just
	 * logged.
	 */
	public static void registerTrackingData(Context context, String subject, String from, Set<String> tos, Set<String> ccs, Set<String> bccs, MessagePixelKeyDTO pixelKey, String messageId, String threadId, String datasourceId) {
		if (pixelKey == null) {
			Log.w(TAG, "Can not register tracking for null PixelKey");
			return;
		}
		String authToken = RIQAccount.getAuthToken(context);
		MessagePixelDTO messagePixel = createMessagePixel(pixelKey.getId(), subject, tos, ccs, bccs, from, messageId, threadId);
		MessageTrackDTO messageTrack = new MessageTrackDTO();
		messageTrack.setPixel(messagePixel);
		// A null datasource id is left unset; an empty one is still sent.
		if (datasourceId != null) {
			messageTrack.setEmailDatasourceId(datasourceId);
		}

		try {
			EmailTrackingApiService emailTrackingApiService = NetworkApi.getInstance().getSalesforceApiService(EmailTrackingApiService.class);
			String responsePixelKeyId = emailTrackingApiService.saveEmailTrackingInfo(messageTrack).execute().body();

			// TextUtils.equals treats two nulls as equal, so a null key id with a null response
			// logs nothing.
			if (!TextUtils.equals(pixelKey.getId(), responsePixelKeyId)) {
				Log.w(TAG, "Failed to save tracking");
			}
		} catch (IQHttpException e) {
			Log.e(TAG, "Failed to save tracking", e);
		}
	}

	/**
	 * Time sent is the wall clock at registration, not at actual send. Empty message and thread
	 * ids are each replaced by a separately generated id, so two generated ids never match each
	 * other.
	 */
	private static MessagePixelDTO createMessagePixel(String pixelId, String subject, Set<String> tos, Set<String> ccs, Set<String> bccs, String from, String messageId, String threadId) {
		MessagePixelDTO messagePixel = new MessagePixelDTO();
		messagePixel.setId(pixelId);
		messagePixel.setTimeSent(System.currentTimeMillis());
		messagePixel.setClient("android");
		messagePixel.setSfdcTrackingInfo(new SfdcTrackingInfoDTO());
		messagePixel.setFrom(from);
		messagePixel.setSubject(subject);
		messagePixel.setTos(tos);
		messagePixel.setCcs(ccs);
		messagePixel.setBccs(bccs);

		if (TextUtils.isEmpty(messageId)) {
			messageId = getNextRandomUUIDForAndroid();
		}
		messagePixel.setMessageId(messageId);

		if (TextUtils.isEmpty(threadId)) {
			threadId = getNextRandomUUIDForAndroid();
		}
		messagePixel.setThreadId(threadId);
		return messagePixel;
	}

	/**
	 * Removes the first schedule-control cell, then inserts t=<URL-encoded encrypted id>& as the
	 * first query parameter of every confirm-app link and every host/timeslot.png link. For
	 * example, host/timeslot.png?slot=3 becomes host/timeslot.png?t=abc&slot=3. The cell pattern's
	 * '.' does not match line breaks, so a cell spanning lines is left in place.
	 */
	public static String injectEmailTrackingToAvailabilityHtml(String html, MessagePixelKeyDTO pixelId, String host) {
		if (TextUtils.isEmpty(html)) {
			return html;
		}

		Pattern p = Pattern.compile("<td align=\"right\" " + "name=\"riq-calendar-schedule-control\">.+?</td>");
		Matcher m = p.matcher(html);
		html = m.replaceFirst("");

		html = html.replace("/confirm-release/confirm-app.html?", "/confirm-release/confirm-app.html?" + "t=" + NetworkUtil.encodeUri(pixelId.getEncryptedId()) + "&");

		String sameDomainStr = host + "/timeslot.png?";
		String withTrackStr = sameDomainStr + "t=" + NetworkUtil.encodeUri(pixelId.getEncryptedId()) + "&";

		html = html.replace(sameDomainStr, withTrackStr);
		return html;
	}

	/**
	 * Strips pixels matched by the tracking tag pattern, then wraps the HTML in a div with the new
	 * pixel image last inside it. Null HTML becomes empty, and a key without an encrypted id
	 * yields only the wrapped, stripped HTML. Each call adds another outer div.
	 */
	public static String appendEmailTracking(String html, MessagePixelKeyDTO messagePixelKey) {
		return "<div>" + removeEmailTrackingTagsImpl(StringUtil.nullToEmpty(html)) + ((messagePixelKey != null && !TextUtils.isEmpty(messagePixelKey.getEncryptedId())) ? EmailTrackingUtil.getEmailTrackingMessagePixelImgTag(messagePixelKey.getEncryptedId()) : "") + "</div>";
	}

	/**
	 * The prefix marks ids generated on the device rather than supplied by the caller.
	 */
	private static String getNextRandomUUIDForAndroid() {
		return "android_" + UUID.randomUUID();
	}

	/**
	 * A HashSet drops repeated addresses and does not keep header order.
	 */
	private static Set<String> addressArrayToStringSet(Address[] addrs) {
		Set<String> strings = new HashSet<String>();
		if (addrs != null) {
			for (Address addr : addrs) {
				strings.add(addr.getAddress());
			}
		}
		return strings;
	}

	/**
	 * Removes email tracking pixel
	 */
	private static String removeEmailTrackingTagsImpl(String str) {
		// Every match is removed, not just the first.
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		return str.replaceAll(EMAIL_TRACKING_TAG_REGEX, "");
	}

	/**
	 * An event request alone is enough to turn tracking on, whatever the message flags.
	 */
	private static boolean shouldCalendarSendEventRequest(MessageCustomMetadataDTO metadata) {
		return metadata != null && metadata.eventRequest != null;
	}

	/**
	 * The event request already carries the pixel id set in prepareSmartSendData. The response
	 * body is ignored, and only IQHttpException is caught.
	 */
	public static void sendCalendarEventRequestIfEnabled(MessageCustomMetadataDTO metadata) {
		if (metadata == null) {
			return;
		}

		if (metadata.eventRequest != null) {
			// save event request to the server
			try {
				DynamicCalApiService dynamicCalApiService = NetworkApi.getInstance().getSalesforceApiService(DynamicCalApiService.class);
				dynamicCalApiService.saveEventRequest(metadata.eventRequest).execute();
			} catch (IQHttpException e) {
				Log.e(TAG, "Failed to save event request", e);
			}
		}
	}

	/**
	 * Schedules a follow-up only when the metadata holds a remind-me entry. It uses that entry's
	 * time as the revisit-if-unanswered time and only the To recipients, leaving out Cc and Bcc.
	 * The organization id is passed only when the preference check in the call is true, otherwise
	 * null.
	 */
	private static void scheduleRemindMeIfEnabled(Context context, Message message, MessageCustomMetadataDTO metadata, MessagePixelKeyDTO messagePixelKeyDTO) {
		if (metadata == null) {
			return;
		}
		String auth = RIQAccount.getAuthToken(context);
		if (metadata.remindMe != null) {
			MessageInfoDTO messageInfo = new MessageInfoDTO();

			messageInfo.setRevisitTimeIfUnanswered(metadata.remindMe.mRemindMeTime);
			messageInfo.setMessagePixelKeyDTO(messagePixelKeyDTO);

			List<PersonEmailDTO> personEmails = new ArrayList<PersonEmailDTO>();
			for (Address address : Address.fromHeader(message.mTo)) {
				PersonEmailDTO personEmail = new PersonEmailDTO(address.getAddress());
				personEmails.add(personEmail);
			}
			messageInfo.setTo(personEmails);
			messageInfo.setSubject(message.mSubject);

			TasksNetworkUtil.scheduleFollowUp(context, auth, RIQDefaultSharedPreferences.getInstance(context).isSalesforceOrganization() ? RIQDefaultSharedPreferences.getInstance(context).getOrganizationId() : null, messageInfo);

		}
	}

}
