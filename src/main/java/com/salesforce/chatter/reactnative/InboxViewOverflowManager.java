/*
 * Registers InboxViewOverflowLayout with React Native as the native component named
 * InboxViewOverflow and maps two JS style props onto its corner radii.
 */
package com.salesforce.chatter.reactnative;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewBackgroundDrawable;

public class InboxViewOverflowManager extends ViewGroupManager<InboxViewOverflowLayout> {
    public static final String REACT_CLASS = "InboxViewOverflow";

    @Override
    protected InboxViewOverflowLayout createViewInstance(ThemedReactContext reactContext) {
        return new InboxViewOverflowLayout(reactContext);
    }

    /**
     * Only the top corners are exposed; each setter passes the BorderRadiusLocation ordinal as the
     * corner index that ReactViewGroup.setBorderRadius takes.
     */
    @ReactProp(name = "borderTopLeftRadius")
    public void setBorderTopLeftRadius(InboxViewOverflowLayout view, float borderRadius) {
        view.setBorderRadius(borderRadius, ReactViewBackgroundDrawable.BorderRadiusLocation.TOP_LEFT.ordinal());
    }

    @ReactProp(name = "borderTopRightRadius")
    public void setBorderTopRightRadius(InboxViewOverflowLayout view, float borderRadius) {
        view.setBorderRadius(borderRadius, ReactViewBackgroundDrawable.BorderRadiusLocation.TOP_RIGHT.ordinal());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
