/*
 * Shape drawer contract: hold data, build it from a target, paint it and hit-test touches.
 */
package com.calvovik.android.ui.cling;

import android.graphics.Canvas;

public interface ClingDrawerAPI<T extends ClingDrawerData> {

	T getData();

	T newDataFromTarget(ClingTarget clingTarget, float centerYOffset);

	void draw(Canvas canvas);

	boolean touchInside(int x, int y);
}
