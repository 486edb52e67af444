/*
 * Holds the shared log tag and compile-time switches for debug and sensitive logging.
 */
package com.android.emailcommon;

import com.android.mail.utils.LogTag;

public class Logging {
	public static final String LOG_TAG = LogTag.getLogTag();

	public static final boolean LOGD = false;
	public static final boolean DEBUG_SENSITIVE = false;
}
