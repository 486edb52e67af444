/*
 * Holds a client string and an id for read receipt info, with no accessors.
 */
package com.calvovik.dto.client;

public class ReadReceiptInfoDTO {
    private String client;
    private String id;

}
