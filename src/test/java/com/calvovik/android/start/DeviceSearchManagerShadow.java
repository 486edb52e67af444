/*
 * Answers getSearchableInfo from the package's own data. The activity's info is loaded with
 * GET_META_DATA and its android.app.searchable XML resource is opened. SearchableInfo's non-public
 * static getActivityMetaData is then called through ReflectionHelpers to parse it.
 */
package com.calvovik.android.start;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * SearchManager as a device answers it: an activity's searchable configuration is read from its
 * "android.app.searchable" meta-data (Robolectric's own shadow answers none).
 */
@Implements(SearchManager.class)
public class DeviceSearchManagerShadow extends ShadowSearchManager {
    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        try {
            // An unknown component ends in NameNotFoundException, and an activity without that
            // meta-data gives a null parser; both answer null.
            XmlPullParser xml = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA)
                    .loadXmlMetaData(pm, "android.app.searchable");
            return xml == null ? null : ReflectionHelpers.callStaticMethod(SearchableInfo.class,
                    "getActivityMetaData", ClassParameter.from(Context.class, context),
                    ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, componentName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
