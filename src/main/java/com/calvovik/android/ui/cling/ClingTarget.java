package com.calvovik.android.ui.cling;

import android.graphics.Point;

/**
 * Positions come in pairs: relative ones place the drawing inside ClingLayout, absolute ones are
 * for hit-testing touches.
 */
public interface ClingTarget {

	/**
	 * @return The view id of the ClingTarget
	 */
	int getId();

	/**
	 * @return A relative point to ClingLayout of the center position
	 */
	Point getRelativeCenter();

	/**
	 * @return The center position on the screen (absolute location, meaning pretty much in
	 * onTouchEvent(), getRawX() and getRawY())
	 */
	Point getAbsoluteCenter();

	/**
	 * @return The top left point relative to the ClingLayout
	 */
	Point getRelativeTopLeft();

	/**
	 * @return The top left point on the screen
	 */
	Point getAbsoluteTopLeft();

	/**
	 * @return The width of the target view
	 */
	int getWidth();

	/**
	 * @return The height of the target view
	 */
	int getHeight();

	/**
	 * @return The margin of the target view (explicitly defined)
	 */
	float getMargin();

	/**
	 * @return Stroke color or null if you want to use the common stroke color.
	 */
	Integer getStrokeColor();
}
