/*
 * Per-user opt-outs from email and push notifications by category, plus the badge count. Each flag
 * is a boxed Boolean left null until set, so an unset flag differs from an explicit false.
 */
package com.calvovik.dto.client;

public class SubscriptionOptionsDTO {
	private Boolean noReceivedEmail;

	private Boolean noFollowUpAssignEmail;
	private Boolean noFollowUpCompleteEmail;

	private Boolean noInviteAcceptEmail;
	private Boolean noInviteAcceptPush;

	private Boolean noAddedToListEmail;
	private Boolean noAddedToListPush;

	private Boolean noCommentEmail;
	private Boolean noCommentPush;

	private Boolean noBadgeCount;

	private Boolean	noEventActivityPush;

	private Boolean noPixelTrackingPush;

	private Boolean noPreMeetingPush;
	private Boolean noPostMeetingPush;
	private Boolean noPostCallPush;

}
