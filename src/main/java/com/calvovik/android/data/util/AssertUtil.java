/*
 * Holds a UI-thread check hook whose body is empty, so calls do nothing.
 */
package com.calvovik.android.data.util;

public class AssertUtil
{
	public static void warnIfUiThread(String operationDescription)
	{
	}

}
