/*
 * Fills in the EAS half of ExchangeOperation's hooks. init loads the account and builds its
 * EwsServerConnection, the request URI is made from the subclass's command, and the body goes out
 * as WBXML with the policy key header. Subclasses still supply the command, the entity and the
 * handling of the reply.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.http.ByteArrayEntity;
import com.android.emailcommon.http.HttpEntity;
import com.android.emailcommon.provider.Account;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.service.EwsServerConnection;
import com.android.exchange.service.ExchangeOperation;

/**
 * Base for EAS commands: a WBXML body POSTed to the ActiveSync endpoint with the command name in
 * the URI and the account's policy key as a header.
 */
public abstract class EasOperation extends ExchangeOperation {

    /**
     * No account object is passed in, so init must load it from the id before performOperation can
     * send anything.
     */
    protected EasOperation(final Context context, final long accountId) {
        super(context, null, accountId);
    }

    @Override
    public int init(final boolean reinitialize) {
        // Reloads only when asked to or when nothing is loaded yet, so repeated performOperation
        // calls reuse the same account and connection.
        if (mAccount == null || reinitialize) {
            mAccount = Account.restoreAccountWithId(mContext, getAccountId());
        }
        if (mAccount == null) {
            return RESULT_ACCOUNT_ID_INVALID;
        }
        if (mConnection == null || reinitialize) {
            mConnection = new EwsServerConnection(mContext, mAccount,
                    mAccount.getOrCreateHostAuthRecv(mContext));
        }
        return RESULT_MIN_OK_RESULT;
    }

    @Override
    protected String getRequestUri() {
        // Given a non-null command, makeUriString builds the ActiveSync URI with the Cmd, User and
        // DeviceId fields rather than returning the EWS endpoint.
        return mConnection.makeUriString(getCommand());
    }

    @Override
    protected String getRequestContentType() {
        return "application/vnd.ms-sync.wbxml";
    }

    @Override
    protected boolean addPolicyKeyHeaderToRequest() {
        return true;
    }

    /**
     * Turns the serialized WBXML into an in-memory entity, which executePost then copies into its
     * own buffer before sending.
     */
    protected static HttpEntity makeEntity(final Serializer s) {
        return new ByteArrayEntity(s.toByteArray());
    }
}
