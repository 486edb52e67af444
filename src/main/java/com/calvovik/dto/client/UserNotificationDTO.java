/*
 * Wraps a NotificationDTO with per-user state such as read, deleted and edit flags, a message and
 * referenced people and objects. Convenience getters read values from the wrapped notification and
 * fall back to an empty string or a default when it is absent.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IDataTransferObject;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * A wrapping object for a notification which will be delivered over UMQ.
 */
public class UserNotificationDTO
		extends AbstractDTO
		implements Comparable<UserNotificationDTO>, UserMessagePayload, UmqValue {

	private boolean                 deleted;
	private boolean                 isEdit;
	private boolean                 isPersonal;
	private NotificationDTO         notification;
	private String                  message;
	private String                  people;
	private boolean                 read;
	private PersonDTO               refSourcePerson;
	private IDataTransferObject     refRelated;
	private IDataTransferObject     refParent;
	private String                  preferredEmail;
	private NotificationDTO.NotificationType type;

	public NotificationDTO getNotification()
	{
		return notification;
	}

	public PersonDTO getRefSourcePerson()
	{
		return refSourcePerson;
	}

	/**
	 * @return creation time of the notification in milliseconds
	 */
	public long getTime()
	{
		// Unlike the other getters, this has no guard, so both the notification and its creation
		// date must be set before calling it.
		return getNotification().getCreated().getTime();
	}

	public String getShortMessage()
	{
		// Returns the value stored under key m, or an empty string when the notification or its
		// refstrings are missing.
		if( getNotification() != null && getNotification().getRefstrings() != null )
		{
			return (String) getNotification().getRefstrings().get( "m" );
		}
		else return "";
	}

	public String getVerb()
	{
		if( getNotification() != null )
		{
			// Only the notification is checked for null; its reason must be set.
			return getNotification().getReason().getVerb();
		}
		else return "";
	}

	public String getPeople() {
		return people;
	}

	public NotificationDTO.NotificationReason getReason()
	{
		if( getNotification() != null )
		{
			return getNotification().getReason();
		}
		else
		{
			// Falls back to Unknown when no notification is attached.
			return NotificationDTO.NotificationReason.Unknown;
		}
	}

	public String getELMemberName()
	{
		if( getNotification() != null && getNotification().getRefstrings() != null )
		{
			// Same pattern as getShortMessage, reading the value under key mn.
			return (String) getNotification().getRefstrings().get( "mn" );
		}
		else return "";
	}

	public String getEntityListName()
	{
		if( getNotification() != null && getNotification().getRefstrings() != null )
		{
			// Same pattern, reading the value under key pn.
			return (String) getNotification().getRefstrings().get( "pn" );
		}
		else return "";
	}

	@Override
	public int compareTo(UserNotificationDTO another)
	{
		// The comparison runs in reverse, so sorting yields the opposite of NotificationDTO's
		// order. If either side has no notification, the two compare as equal.
		if( another.notification != null && notification != null )
		{
			return another.notification.compareTo( notification );
		}
		else return 0;
	}

}
