/*
 * Stores one user's sharing settings within one organization as boolean flags, with accessors for
 * only two of them.
 */
package com.calvovik.dto.client;

public class UserOrganizationSettingsDTO extends AbstractDTO
{
	private static final long serialVersionUID = -7197962544574712396L;

	private String 	userId;
	private String 	organizationId;

	/**
	 * All flags default to false. Only shareContactsEnabled and shareEventActivityEnabled have a
	 * getter and setter here; the rest can be reached only inside the class.
	 */
	private boolean shareContactsEnabled;
	private boolean shareContactsResponded;
	private boolean shareEventActivityEnabled;
	private boolean shareEventActivityResponded;
	private boolean autoShareContentEnabled;
	private boolean closestConnectionsEnabled;
	private boolean closestConnectionsResponded;


	public boolean isShareContactsEnabled()
	{
		return shareContactsEnabled;
	}
	public void setShareContactsEnabled(boolean shareContactsEnabled)
	{
		this.shareContactsEnabled = shareContactsEnabled;
	}
	public boolean isShareEventActivityEnabled()
	{
		return shareEventActivityEnabled;
	}
	public void setShareEventActivityEnabled(boolean shareEventActivityEnabled)
	{
		this.shareEventActivityEnabled = shareEventActivityEnabled;
	}





}
