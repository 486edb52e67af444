/*
 * Robolectric tests of ContactIQActivity against a BackendStandIn whose contactIQ record gives one
 * address a summary with a name and a company. setUp starts the backend, adds that record and
 * stores the user's token in RIQAccount; each test opens the screen through open and polls with
 * waitFor until the fetched data reaches the views. row scrolls a RecyclerView position by
 * position, because only rows near the visible area have bound view holders, and is reused on the
 * connections list and the all-sources list.
 */
package com.calvovik.android.contactiq;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsViewMoreActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24: the Contact IQ screen shows what the backend knows about an email address. */
@RunWith(RobolectricTestRunner.class)
public class ContactIQTest {

    /**
     * The user whose records the backend holds and whose token the app uses.
     */
    private static final String USER = "ann@example.test";

    static {
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private BackendStandIn mBackend;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(mContext);
        // One summary section with name and company properties; the screen shows the server's name
        // in place of the name passed in.
        mBackend.add(USER, "contactIQ", JsonParser.parseString("{\"id\":\"bob@acme.test\",\"sections\":[{\"name\":\"summary\","
                + "\"properties\":[{\"name\":\"name\",\"value\":\"Robert Stone\",\"displayValue\":\"Robert Stone\"},"
                + "{\"name\":\"company\",\"value\":\"Acme\",\"displayValue\":\"Acme\"}]}]}").getAsJsonObject());
        // The token goes only to RIQAccount; no AccountManager account is created here.
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(mContext, USER, "secret").getToken());
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private ContactIQActivity open(String email, String name) {
        Intent intent = new Intent(mContext, ContactIQActivity.class)
                .putExtra("email", email).putExtra("name", name);
        // The screen reads the address and the fallback name from the email and name extras.
        return Robolectric.buildActivity(ContactIQActivity.class, intent).setup().get();
    }

    @Test
    public void theServersSummaryNameAndCompanyAreShown() throws Exception {
        ContactIQActivity activity = open("bob@acme.test", "Bob");
        TextView company = activity.findViewById(R.id.contactiq_company);
        // Polled because the summary arrives through an asynchronous backend call.
        waitFor(() -> "Acme".contentEquals(company.getText()));
        assertEquals("Robert Stone", ((TextView) activity.findViewById(R.id.contactiq_name)).getText().toString());
        assertEquals("bob@acme.test", ((TextView) activity.findViewById(R.id.contactiq_email)).getText().toString());
        // The header's company line lies within the screen.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        company.getLocationInWindow(at);
        // at[1] is the line's top in the window; top plus height must not pass the decor view's
        // height.
        assertTrue(company.getHeight() > 0 && at[1] + company.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void withoutServerDataTheGivenNameIsShown() throws Exception {
        // No record exists for this address, so the given name stays and the company line is
        // hidden.
        ContactIQActivity activity = open("eve@nowhere.test", "Eve");
        TextView name = activity.findViewById(R.id.contactiq_name);
        waitFor(() -> "Eve".contentEquals(name.getText()));
        assertEquals(View.GONE, activity.findViewById(R.id.contactiq_company).getVisibility());
    }

    /** The row of the list whose view textId shows the text, scrolled to. */
    private static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolls to each position and idles so its holder is bound before it is read; returns
            // the first match, or null after the last item.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView shown = row.findViewById(textId);
            // Rows of other types may lack the view textId, so a missing view counts as no match.
            if (shown != null && text.contentEquals(shown.getText())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void viewMoreListsEveryConnectionAndAllSourcesOpens() throws Exception {
        for (String name : new String[] {"Carol", "Dan", "Erin", "Frank"}) {
            // Four connections for the same address, so the view-more screen must list all four.
            mBackend.add(USER, "closestConnections", JsonParser.parseString("{\"forEmail\":\"bob@acme.test\",\"mailbox\":\""
                    + name.toLowerCase() + "@acme.test\",\"name\":\"" + name + "\",\"rawScore\":1}").getAsJsonObject());
        }
        ContactIQActivity activity = open("bob@acme.test", "Bob");
        RecyclerView list = activity.findViewById(R.id.contact_iq_properties_list);
        // More than eight items shows the connection rows have loaded along with the summary and
        // footers.
        waitFor(() -> list.getAdapter().getItemCount() > 8);

        row(list, R.id.contact_iq_footer_item_label, "View more").performClick();
        ClosestConnectionsViewMoreActivity more = Robolectric.buildActivity(ClosestConnectionsViewMoreActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(4, ((RecyclerView) more.findViewById(R.id.closest_connections_view_more_recycler_view)).getAdapter().getItemCount());

        row(list, R.id.contact_iq_footer_item_label, "Show all contact sources").performClick();
        ContactIQAllSourcesActivity all = Robolectric.buildActivity(ContactIQAllSourcesActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView sources = all.findViewById(R.id.contact_iq_all_sources_recycler_view);
        // Polled because the all-sources list fills from its own asynchronous load.
        waitFor(() -> row(sources, R.id.contact_iq_property_value, "Acme") != null);
    }
}
