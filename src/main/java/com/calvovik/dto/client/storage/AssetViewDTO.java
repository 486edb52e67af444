/*
 * Holds a stored asset's metadata, such as size, content type, owning field, list and member ids,
 * name, kind, ids, upload URL and creation time, and exposes getters for six of these fields.
 */
package com.calvovik.dto.client.storage;

public class AssetViewDTO {
	private long size;
	private String contentType;
	private String fieldId;
	private String listId;
	private String listMemberId;
	private String assetName;
	private AssetTypeDTO assetType;
	private String stringId;
	private String stringAssetId;
	private String uploadURL;
	/**
	 * Boxed so it can be absent, unlike the primitive size, which defaults to 0.
	 */
	private Long createdTime;
	
	
	public enum AssetTypeDTO {
		Asset,
		Event
	}


	public String getAssetName() {
		return assetName;
	}


	public long getSize() {
		return size;
	}


	public String getStringId() {
		return stringId;
	}


	public String getStringAssetId() {
		return stringAssetId;
	}


	public String getUploadURL() {
		return uploadURL;
	}


	public String getFieldId() {
		return fieldId;
	}
	
}
