package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IDataTransferObject;

/**
 * Marker interface for DTOs that carry remote images.
 */
public interface HasRemoteImagesDTO extends IDataTransferObject {

}
