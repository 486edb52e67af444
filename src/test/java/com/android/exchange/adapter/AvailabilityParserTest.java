/*
 * Builds ResolveRecipients replies with Serializer and feeds them to AvailabilityParser. A failing
 * top-level status makes parse return false while a result is still built. A wrong root element, a
 * truncated reply, a non-numeric status and empty input must each throw IOException.
 */
package com.android.exchange.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.exchange.provider.AvailabilityResult;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/** The WBXML reply rules AvailabilityParser rests on: root check, statuses, malformed input. */
public class AvailabilityParserTest {

    private static AvailabilityParser parser(byte[] wbxml) throws IOException {
        return new AvailabilityParser(new ByteArrayInputStream(wbxml));
    }

    /**
     * Leaves the root and status elements open after the status text, so callers decide with end()
     * what else the reply holds.
     */
    private static Serializer reply(int status) {
        return new Serializer().start(Tags.RESOLVE_RECIPIENTS_RESOLVE_RECIPIENTS)
                .start(Tags.RESOLVE_RECIPIENTS_STATUS).text(Integer.toString(status));
    }

    @Test
    public void topLevelFailureStatusStillKeepsResult() throws IOException {
        // end() closes only the status, so the response element that follows stays under the root
        // and carries its own status "4".
        Serializer s = reply(5).end();
        s.start(Tags.RESOLVE_RECIPIENTS_RESPONSE).data(Tags.RESOLVE_RECIPIENTS_TO, "a@x.test")
                .data(Tags.RESOLVE_RECIPIENTS_STATUS, "4").end().end().done();
        AvailabilityParser p = parser(s.toByteArray());
        assertFalse(p.parse());
        assertNotNull(p.getResult());
    }

    @Test
    public void wrongRootOrMalformedReplyThrows() throws IOException {
        Serializer wrongRoot = new Serializer().start(Tags.RESOLVE_RECIPIENTS_RESPONSE).end();
        // The two end() calls close the status and then the root, giving a complete reply; cutting
        // its last two bytes below gives the truncated case.
        byte[] ok = reply(1).end().end().toByteArray();
        byte[] notNumber = new Serializer().start(Tags.RESOLVE_RECIPIENTS_RESOLVE_RECIPIENTS)
                .data(Tags.RESOLVE_RECIPIENTS_STATUS, "x").end().toByteArray();
        for (byte[] bad : Arrays.asList(wrongRoot.toByteArray(), Arrays.copyOf(ok, ok.length - 2),
                notNumber, new byte[0])) {
            try {
                parser(bad).parse();
                fail("accepted " + Arrays.toString(bad));
            } catch (IOException expected) {
                // malformed
            }
        }
        // The same bytes left whole parse as a success, so each failure above comes only from the
        // damage done to the input.
        assertTrue(parser(ok).parse());
    }
}
