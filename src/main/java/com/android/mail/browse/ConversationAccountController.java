/*
 * Lets conversation views reach the account they are shown in.
 */
package com.android.mail.browse;

import com.android.mail.providers.Account;

/**
 * Gives the views of a conversation the account it belongs to.
 */
public interface ConversationAccountController {
    Account getAccount();
}
