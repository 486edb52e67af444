/*
 * Parses an Exchange ActiveSync ResolveRecipients reply from the input stream into one
 * AvailabilityResult. parse walks the top-level tags and hands each Response to parseResponse,
 * which hands each Recipient to parseRecipient; all three add to the same result object.
 * Recipients with availability status 1 get their merged free/busy string, and other addresses are
 * recorded as excluded. Call parse before getResult.
 */
package com.android.exchange.adapter;

import com.android.exchange.provider.AvailabilityResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * A parser to handle the server's reply to an Availability command.
 */
public class AvailabilityParser extends Parser {
    /**
     * Assigned only at the end of parse, so it stays null if parse throws or was never called.
     */
    private AvailabilityResult mResult;

    public AvailabilityParser(InputStream in) throws IOException {
        super(in);
    }

    public AvailabilityResult getResult() {
        return mResult;
    }

    @Override
    public boolean parse() throws IOException {
        int status = -1;
        // The first tag must be the ResolveRecipients root; anything else aborts with an
        // IOException.
        if (nextTag(START_DOCUMENT) != Tags.RESOLVE_RECIPIENTS_RESOLVE_RECIPIENTS) {
            throw new IOException("ResolveRecipients malformed EAS response");
        }
        AvailabilityResult result = new AvailabilityResult();
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == Tags.RESOLVE_RECIPIENTS_STATUS) {
                status = getValueInt();
            } else if (tag == Tags.RESOLVE_RECIPIENTS_RESPONSE) {
                parseResponse(result);
            } else {
                skipTag();
            }
        }
        mResult = result;
        // Success depends only on the top-level status, which starts at -1, so a reply without one
        // returns false even though mResult was already set.
        return status == 1;
    }

    private void parseResponse(AvailabilityResult result) throws IOException {
        int status = -1;
        String emailAddress = null;
        while (nextTag(Tags.RESOLVE_RECIPIENTS_RESPONSE) != END) {
            switch (tag) {
                case Tags.RESOLVE_RECIPIENTS_STATUS:
                    status = getValueInt();
                    break;
                case Tags.RESOLVE_RECIPIENTS_RECIPIENT:
                    parseRecipient(result);
                    break;
                case Tags.RESOLVE_RECIPIENTS_TO:
                    emailAddress = getValue();
                    break;
                default:
                    skipTag();
            }
        }
        // A missing status counts as failure too; if no To element arrived, null is passed as the
        // excluded address.
        if (status != 1) {
            // No information is available for this email address
            result.addExcludedEmail(emailAddress);
        }
    }

    private void parseRecipient(AvailabilityResult result) throws IOException {
        int status = -1;
        String emailAddress = null;
        String availStatus = null;
        while (nextTag(Tags.RESOLVE_RECIPIENTS_RECIPIENT) != END) {
            switch (tag) {
                case Tags.RESOLVE_RECIPIENTS_AVAILABILITY:
                    // Availability nests its own status and merged free/busy value; if several
                    // blocks appear, the last values read win.
                    while (nextTag(Tags.RESOLVE_RECIPIENTS_AVAILABILITY) != END) {
                        switch (tag) {
                            case Tags.RESOLVE_RECIPIENTS_STATUS:
                                status = getValueInt();
                                break;
                            case Tags.RESOLVE_RECIPIENTS_MERGED_FREE_BUSY:
                                availStatus = getValue();
                                break;
                            default:
                                skipTag();
                        }
                    }
                    break;
                case Tags.RESOLVE_RECIPIENTS_EMAIL_ADDRESS:
                    emailAddress = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // emailAddress may still be null here when the Recipient had no EmailAddress element.
        if (status == 1) {
            result.addAvailability(emailAddress, availStatus);
        } else {
            // No availability information for this recipient
            result.addExcludedEmail(emailAddress);
        }
    }
}
