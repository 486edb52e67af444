package com.android.exchange.ews;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.exchange.service.EwsServerConnection;
import com.android.exchange.service.ExchangeOperation;

/**
 * Base for EWS calls: plain XML sent over an EwsServerConnection, with no command name and no
 * policy key header.
 */
public abstract class EwsOperation extends ExchangeOperation {

    protected EwsOperation(final Context context, final Account account) {
        this(context, account, account != null ? account.mId : Account.NO_ACCOUNT);
    }

    /**
     * A null account (deleted) builds no connection; init then finds no account of accountId and
     * ends the operation.
     */
    protected EwsOperation(final Context context, final Account account, final long accountId) {
        super(context, account, accountId);
        if (account != null) {
            mConnection = new EwsServerConnection(context, account,
                    account.getOrCreateHostAuthRecv(context));
        }
    }

    @Override
    protected String getRequestUri() {
        return mConnection.makeUriString(null);
    }

    @Override
    public int init(final boolean reinitialize) {
        // If the account is null, the account has been deleted
        // If so, the operation cannot be performed
        if ((mAccount == null) || reinitialize) {
            mAccount = Account.restoreAccountWithId(mContext, getAccountId());
            if (mAccount != null) {
                mConnection = new EwsServerConnection(mContext, mAccount,
                        mAccount.getOrCreateHostAuthRecv(mContext));
            }
        }

        // If the account still exists, then we can proceed with the operation
        return (mAccount == null) ? -10 : 0;
    }

    @Override
    protected String getCommand() {
        return null;
    }

    @Override
    protected int handleProvisionError() {
        return -99;
    }

    @Override
    protected String getRequestContentType() {
        // Ews doesn't do wbxml requests
        return "text/xml";
    }

    @Override
    protected boolean addPolicyKeyHeaderToRequest() {
        // Ews doesn't send the policy key like eas does.
        return false;
    }
}
