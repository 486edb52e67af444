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
 * that the tree's hand-written tables (com/android/mail/R$string.java, com/android/exchange/R.java,
 * com/android/mail/R$style.java) hold to the resources of the same names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    @Test
    public void givenIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // com.android.mail.R$string.hierarchical_folder_top
        assertEquals("hierarchical_folder_top", res.getResourceEntryName(2131887324));
        assertEquals(2131887324, com.android.email.R.string.hierarchical_folder_top);
        // com.android.exchange.R.color.abc_background_cache_hint_selector_material_dark
        assertEquals("abc_background_cache_hint_selector_material_dark", res.getResourceEntryName(0x7f060000));
        // com.android.mail.R$style.Base_Theme_AppCompat
        assertEquals("Base.Theme.AppCompat", res.getResourceEntryName(2131951735));
        assertEquals("string", res.getResourceTypeName(2131887324));
    }
}
