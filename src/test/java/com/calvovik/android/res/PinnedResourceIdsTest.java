/*
 * Checks on the resource table Robolectric loads that fixed numeric ids resolve to the expected
 * entry names and type, and that the generated com.android.email.R constant holds the same value
 * as the literal.
 */
package com.calvovik.android.res;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The resource pipeline: aapt's table (read by Robolectric from the resource apk) must give the ids
 * pinned in res/values/public.xml to the resources of the same names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    @Test
    public void givenIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // string/hierarchical_folder_top
        assertEquals("hierarchical_folder_top", res.getResourceEntryName(2131887324));
        // Comparing the literal with the R field fails as soon as the generated R gives this
        // string a different id, even if the name lookup above would still pass for the old id.
        assertEquals(2131887324, com.android.email.R.string.hierarchical_folder_top);
        // color/abc_background_cache_hint_selector_material_dark
        assertEquals("abc_background_cache_hint_selector_material_dark", res.getResourceEntryName(0x7f060000));
        // style/Base.Theme.AppCompat
        assertEquals("Base.Theme.AppCompat", res.getResourceEntryName(2131951735));
        // Beyond the entry name, the id must also fall in the string type.
        assertEquals("string", res.getResourceTypeName(2131887324));
    }
}
