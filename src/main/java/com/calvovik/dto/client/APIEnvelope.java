package com.calvovik.dto.client;

/**
 * result may hold a single object or an array, depending on T.
 */
public class APIEnvelope<T> extends APIResult {
	
	/*
	 * This could be an array, could be a single object
	 */
	private T result;

	public T getResult() {
		return result;
	}
	
}
