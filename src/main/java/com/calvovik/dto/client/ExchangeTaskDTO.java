/*
 * Exchange task fields; dueDate is a nullable Long, so it may be absent.
 */
package com.calvovik.dto.client;

public class ExchangeTaskDTO {

    private String subject;

    private String owner;

    private String description;

    private Long dueDate;

}
