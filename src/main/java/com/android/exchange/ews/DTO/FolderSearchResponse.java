package com.android.exchange.ews.DTO;

/**
 * This Folder Search Response object will be returned from EWS to
 * provide info about the search for folders
 */
public class FolderSearchResponse 
{
	private String mFolderId;
	private String mChangeKey;
	private String mResponseStatus;
	
	/**
	 * All three values are stored as given; none is checked for null.
	 */
	public FolderSearchResponse(String folderId, String changeKey, String responseStatus)
	{
		mFolderId = folderId;
		mChangeKey = changeKey;
		mResponseStatus = responseStatus;
	}
	
	public String getFolderId()
	{
		return mFolderId;
	}

	public String getChangeKey()
	{
		return mChangeKey;
	}

	public String getResponseStatus()
	{
		return mResponseStatus;
	}

}
