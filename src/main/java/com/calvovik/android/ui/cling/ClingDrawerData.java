package com.calvovik.android.ui.cling;

import android.graphics.Point;

import java.util.Locale;

/**
 * In general you can build any shape you want and you can automate all its transitions.
 * The class defines what kind of universal properties that have.
 * Shape specific data will need to extend this class with more fields.
 */
public class ClingDrawerData {

	/**
	 * Relative point to ClingLayout origin on the screen.
	 */
	Point mRelativeClingPosition = new Point();

	/**
	 * Absolute point on the screen
	 */
	Point mAbsoluteClingPosition = new Point();

	/**
	 * Optional. If null, the ClingLayout stroke color will be used instead.
	 */
	Integer mStrokeColor = null;

	/**
	 * Formatted with the default locale; a null color prints as NULL.
	 */
	@Override
	public String toString() {
		return String.format(Locale.getDefault(),
				"Cling Drawer: position=(%d, %d), absolute=(%d, %d), stroke (color: %s)",
				mRelativeClingPosition.x, mRelativeClingPosition.y,
				mAbsoluteClingPosition.x, mAbsoluteClingPosition.y,
				mStrokeColor != null ? String.valueOf(mStrokeColor) : "NULL"
		);
	}
}
