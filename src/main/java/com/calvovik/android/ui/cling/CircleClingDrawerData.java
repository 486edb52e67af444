/*
 * Adds the circle radius to the shared position and colour data.
 */
package com.calvovik.android.ui.cling;

public class CircleClingDrawerData extends ClingDrawerData {

	float mClingRadius;

	@Override
	public String toString() {
		return super.toString() + " radius=" + mClingRadius;
	}
}
