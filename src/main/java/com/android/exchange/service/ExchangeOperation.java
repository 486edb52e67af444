/*
 * performOperation runs every request in a fixed order. It calls init, then builds the subclass's
 * entity, headers, URI and content type, and POSTs them through EwsServerConnection, calling
 * onRequestMade afterwards. Authentication and provisioning are checked before the subclass reads
 * the reply. A failing step ends the call with a negative code rather than an exception, and the
 * response is always closed. An operation counts as EAS when getCommand is non-null, which adds
 * the protocol version header.
 */
package com.android.exchange.service;

import android.content.Context;

import com.android.emailcommon.http.HttpEntity;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of one request to an Exchange server (EAS or EWS): a subclass names the command, builds the
 * body and reads the reply; this class sends it through the account's connection and maps the
 * transport outcome to a result code. Results >= 0 are success, the RESULT_ values below failures.
 */
public abstract class ExchangeOperation {
    public static final String LOG_TAG = "Exchange";

    /**
     * The boundary every caller tests against: handleResponse may return any non-negative value,
     * and all of them count as success.
     */
    public static final int RESULT_MIN_OK_RESULT = 0;
    public static final int RESULT_NETWORK_PROBLEM = -4;
    public static final int RESULT_PROVISIONING_ERROR = -6;
    public static final int RESULT_AUTHENTICATION_ERROR = -7;
    public static final int RESULT_ACCOUNT_ID_INVALID = -10;
    public static final int RESULT_MESSAGE_INVALID = -11;
    public static final int RESULT_OTHER_FAILURE = -99;

    /** The request body could not be built from the item it is about. */
    public static class MessageInvalidException extends Exception {
        private static final long serialVersionUID = 1L;

        public MessageInvalidException(String message) {
            super(message);
        }
    }

    protected final Context mContext;
    protected Account mAccount;
    protected EwsServerConnection mConnection;
    /**
     * Fixed for the life of the operation, while mAccount can be reloaded by init.
     */
    private final long mAccountId;

    protected ExchangeOperation(final Context context, final Account account) {
        // Takes the id from the account, or NO_ACCOUNT when there is no account, so getAccountId
        // always has a value.
        this(context, account, account != null ? account.mId : Account.NO_ACCOUNT);
    }

    protected ExchangeOperation(final Context context, final Account account, final long accountId) {
        mContext = context;
        mAccount = account;
        mAccountId = accountId;
    }

    public long getAccountId() {
        return mAccountId;
    }

    /** Loads the account and its connection when needed; a negative result stops the operation. */
    public abstract int init(boolean reinitialize);

    protected abstract String getCommand();

    protected abstract String getRequestUri();

    protected abstract String getRequestContentType();

    protected abstract boolean addPolicyKeyHeaderToRequest();

    protected abstract HttpEntity getRequestEntity() throws IOException, MessageInvalidException;

    protected abstract int handleResponse(EasResponse response)
            throws IOException, CommandStatusException;

    /** The server wants the device provisioned; the result the operation ends with. */
    protected int handleProvisionError() {
        return RESULT_PROVISIONING_ERROR;
    }

    /** Called once the request has been sent, whatever its outcome, to release the body. */
    protected void onRequestMade() {
    }

    /** Sends the request and returns handleResponse's result or a negative RESULT_ code. */
    public int performOperation() {
        // init(false) keeps any state already loaded; a negative result, such as
        // RESULT_ACCOUNT_ID_INVALID (-10), is passed back unchanged.
        final int initResult = init(false);
        if (initResult < 0) {
            return initResult;
        }
        // This one flag decides both the protocol version header here and the kind of provisioning
        // check made on the reply.
        final boolean eas = getCommand() != null;
        final EasResponse response;
        try {
            final HttpEntity entity = getRequestEntity();
            // A null body counts as an invalid message, and nothing is sent.
            if (entity == null) {
                return RESULT_MESSAGE_INVALID;
            }
            final Map<String, String> headers = new HashMap<>();
            if (eas) {
                headers.put("MS-ASProtocolVersion", mConnection.getProtocolVersion());
            }
            if (addPolicyKeyHeaderToRequest()) {
                // The policy key is sent as decimal text taken from the loaded account.
                headers.put("X-MS-PolicyKey", Long.toString(mAccount.mPolicyKey));
            }
            try {
                response = mConnection.executePost(getRequestUri(), getRequestContentType(),
                        entity, headers);
            } finally {
                // In finally, so the body is released whether the POST returns or throws.
                onRequestMade();
            }
        } catch (final MessageInvalidException e) {
            LogUtils.w(LOG_TAG, "Invalid message for %s: %s", getClass().getSimpleName(),
                    e.getMessage());
            return RESULT_MESSAGE_INVALID;
        } catch (final IOException e) {
            LogUtils.w(LOG_TAG, "Network problem for %s: %s", getClass().getSimpleName(),
                    e.getMessage());
            return RESULT_NETWORK_PROBLEM;
        }

        try {
            // Authentication is checked before provisioning, and both before the subclass, so
            // handleResponse runs only for replies that passed both checks.
            if (response.isAuthError()) {
                return RESULT_AUTHENTICATION_ERROR;
            }
            if (response.isProvisionError(eas)) {
                return handleProvisionError();
            }
            return handleResponse(response);
        } catch (final CommandStatusException e) {
            LogUtils.w(LOG_TAG, "Command status %d for %s", e.mStatus, getClass().getSimpleName());
            return CommandStatusException.CommandStatus.isNeedsProvisioning(e.mStatus)
                    ? handleProvisionError() : RESULT_OTHER_FAILURE;
        } catch (final IOException e) {
            LogUtils.w(LOG_TAG, "Error reading reply for %s: %s", getClass().getSimpleName(),
                    e.getMessage());
            return RESULT_NETWORK_PROBLEM;
        } finally {
            // Runs on every path after the POST, including the early returns above, so a subclass
            // cannot rely on the response once handleResponse has returned.
            response.close();
        }
    }
}
