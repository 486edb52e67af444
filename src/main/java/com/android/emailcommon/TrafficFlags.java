/*
 * Builds int traffic flags from an account id. Attachment flags also set bit 20 (1048576), while
 * sync and SMTP flags carry the id alone.
 */
package com.android.emailcommon;

import android.content.Context;

import com.android.emailcommon.provider.Account;

public class TrafficFlags {
 public static int getSyncFlags(Context context, Account account) {
  return 0 | (int) account.mId;
 }

 public static int getAttachmentFlags(Context context, Account account) {
  return 1048576 | (int) account.mId;
 }

 public static int getSmtpFlags(Context context, Account account) {
  return 0 | (int) account.mId;
 }
}
