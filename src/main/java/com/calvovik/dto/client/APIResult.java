/*
 * Has getters only. The boxed types let a caller tell a missing value apart from false or zero.
 */
package com.calvovik.dto.client;

import lombok.Getter;

/**
 * Outcome of an API call: a success flag, and a status code and message when it failed. Fields
 * the server leaves out stay null.
 */
@Getter
public class APIResult {
	private Boolean success;
	private Integer statusCode;
	private String message;
}
