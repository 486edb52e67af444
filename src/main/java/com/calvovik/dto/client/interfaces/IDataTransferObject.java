/*
 * Base contract of the DTOs: each is Serializable and is known by its id.
 */
package com.calvovik.dto.client.interfaces;

import java.io.Serializable;

/**
 * A data transfer object: anything sent to or received from the server that is known by its id.
 */
public interface IDataTransferObject extends Serializable {

    String getId();
}
