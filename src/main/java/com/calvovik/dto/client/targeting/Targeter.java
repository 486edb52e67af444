/*
 * Targeter interface whose only member is the shared CONTROL string constant.
 */
package com.calvovik.dto.client.targeting;

public interface Targeter {
	public static final String CONTROL = "control";
}
