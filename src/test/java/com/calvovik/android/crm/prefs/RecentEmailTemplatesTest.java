/*
 * Fills the recent email templates list in RIQDefaultSharedPreferences past its limit, adds one
 * template a second time, and checks the order, the cap, that each id appears once, that stored
 * fields are kept, and that removal works.
 */
package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;

import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The recently used email templates: newest first, one entry per id, at most ten, values kept. */
@RunWith(RobolectricTestRunner.class)
public class RecentEmailTemplatesTest {

    private static CrmEmailTemplateDTO template(int n) {
        CrmEmailTemplateDTO t = new CrmEmailTemplateDTO();
        t.setId("t" + n);
        t.setName("Template " + n);
        t.setFolderId("folder");
        return t;
    }

    @Test
    public void keepsTheTenNewestOncePerIdWithTheirNames() {
        RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Adding t1 to t12 keeps only the ten newest, t12 down to t3. Adding t5 again moves it to
        // the front: t5, t12, t11, t10, t9, t8, t7, t6, t4, t3. That is ten entries, with t3 at
        // index 9.
        for (int n = 1; n <= 12; n++) {
            prefs.addRecentEmailTemplate(template(n));
        }
        prefs.addRecentEmailTemplate(template(5));

        List<CrmEmailTemplateDTO> recent = prefs.getRecentEmailTemplates();
        assertEquals(10, recent.size());
        assertEquals("t5", recent.get(0).getId());
        // The name and folder id must come back as well, not just the id.
        assertEquals("Template 5", recent.get(0).getName());
        assertEquals("folder", recent.get(0).getFolderId());
        assertEquals("t12", recent.get(1).getId());
        assertEquals("t3", recent.get(9).getId());

        // A new object with id t12 removes the stored entry, and t11 moves up to index 1.
        prefs.removeRecentEmailTemplate(template(12));
        assertEquals("t11", prefs.getRecentEmailTemplates().get(1).getId());
    }
}
