/*
 * Classifies mail accounts by comparing an account's type string with account manager types read
 * from string resources. A lazily created singleton loads the three type strings once, on the
 * first getInstance call. Each check then compares against those stored strings.
 */
package com.android.mail.providers;

import android.content.Context;

import com.calvovik.android.R;

public class AccountTypeUtil {
  private static String sAccountTypeExchange = "";
  private static String sAccountTypeGmail = "";
  private static String sAccountTypeOffice365 = "";
  private static AccountTypeUtil sInstance;

  public static AccountTypeUtil getInstance(Context context) {
    // The context is read only on the call that creates the instance; later calls ignore it.
    if (sInstance == null) synchronized (AccountTypeUtil.class) {
      if (sInstance == null) {
        sInstance = new AccountTypeUtil();
        sAccountTypeExchange = context.getString(R.string.account_manager_type_exchange);
        sAccountTypeGmail = context.getString(R.string.account_manager_type_gmail);
        sAccountTypeOffice365 = context.getString(R.string.account_manager_type_office_api);
      }
    }
    return sInstance;
  }

  private AccountTypeUtil() {
  }

  public boolean isExchangeAccount(Account account) {
    return account != null && sAccountTypeExchange.equals(account.getType());
  }

  public boolean isGmailAccount(Account account) {
    return account != null && sAccountTypeGmail.equals(account.getType());
  }

  /**
   * A null account gives false; otherwise either type matches.
   */
  public boolean isExchangeOrOffice365Account(Account account) {
    return account != null && (sAccountTypeOffice365.equals(account.getType()) ||
        sAccountTypeExchange.equals(account.getType()));
  }
}
