/*
 * Experiment record: test and treatment names, a definition, a Status of DRAFT, ACTIVE or EXPIRED,
 * and a last update time.
 */
package com.calvovik.dto.client;

public class ExperimentDTO extends AbstractDTO {

	public static enum Status {
		DRAFT, ACTIVE, EXPIRED
	}

	private String test;
	private String treatment;
	private String definition;
	private Status status;
	private long lastUpdate;
}
