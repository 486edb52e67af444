/*
 * Looks up a stored email account by its address, returning null without any lookup when the
 * address is null or empty.
 */
package com.android.common

import android.content.Context
import com.android.emailcommon.provider.Account

class AccountProvider(
    private val context: Context
) {

    fun getAccount(emailAddress: String?): Account? {
        return emailAddress?.takeUnless { it.isEmpty() }?.let {
            Account.restoreAccountWithAddress(context, it)
        }
    }
}
