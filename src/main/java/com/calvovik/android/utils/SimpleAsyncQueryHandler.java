/*
 * Concrete AsyncQueryHandler whose completion callbacks keep the base class's empty defaults.
 */
package com.calvovik.android.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

public class SimpleAsyncQueryHandler extends AsyncQueryHandler {

	public SimpleAsyncQueryHandler(ContentResolver resolver) {
		super(resolver);
	}

}
