/*
 * Static helpers for closest connections. They turn a normalized score into a 0/1/2 strength
 * bucket, set a strength-indicator drawable from that bucket, and hold three lazily built string
 * sets: a fixed list of email domains, the emails of the device's accounts, and the domains of
 * those emails. The domain set depends on the email set, so its first call also fills the
 * account-email cache.
 */
package com.calvovik.android.contactiq.closestconnections;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.android.calendar.event.EventViewUtils;
import com.calvovik.android.R;

import java.util.HashSet;
import java.util.Set;

public class ClosestConnectionsUtils {

    /**
     * These caches are shared by all callers for the life of the process. Each is filled on first
     * use, and later calls return the same mutable set.
     */
    private static Set<String> sGenericEmailDomains;
    private static Set<String> sAccountDomains;
    private static Set<String> sAccountEmails;

    /**
     * Uses the same 0/1/2 buckets as getConnectionStrengthFromNormalizedScore, but sets the
     * strength-indicator drawables; bucket 0 and any other value show the weak one.
     */
    public static void setClosestConnectionStrength(Context context, ImageView mClosestConnectionStrengthBar, int
            normalizedScore) {
        switch (getConnectionStrengthFromNormalizedScore(normalizedScore)) {
            case 2:
                mClosestConnectionStrengthBar.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_connections_strength_indicator_strong));
                break;
            case 1:
                mClosestConnectionStrengthBar.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_connections_strength_indicator_average));
                break;
            case 0:
            default:
                mClosestConnectionStrengthBar.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_connections_strength_indicator_weak));
                break;
        }
    }

    /**
     * Built on the first call; the returned set is the cached instance itself.
     */
    public static Set<String> getGenericEmailDomains() {
        if (sGenericEmailDomains == null) {
            sGenericEmailDomains = new HashSet<>();
            sGenericEmailDomains.add("gmail.com");
            sGenericEmailDomains.add("yahoo.com");
            sGenericEmailDomains.add("hotmail.com");
            sGenericEmailDomains.add("aol.com");
            sGenericEmailDomains.add("comcast.net");
            sGenericEmailDomains.add("sbcglobal.net");
            sGenericEmailDomains.add("msn.com");
            sGenericEmailDomains.add("craigslist.org");
            sGenericEmailDomains.add("mac.com");
            sGenericEmailDomains.add("message.myspace.com");
            sGenericEmailDomains.add("reply.github.com");
            sGenericEmailDomains.add("earthlink.net");
            sGenericEmailDomains.add("me.com");
            sGenericEmailDomains.add("yahoo.co.in");
            sGenericEmailDomains.add("verizon.net");
            sGenericEmailDomains.add("googlegroups.com");
            sGenericEmailDomains.add("googlemail.com");
            sGenericEmailDomains.add("mail.vresp.com");
            sGenericEmailDomains.add("postmaster.twitter.com");
            sGenericEmailDomains.add("att.net");
            sGenericEmailDomains.add("cox.net");
            sGenericEmailDomains.add("yahoogroups.com");
            sGenericEmailDomains.add("live.com");
            sGenericEmailDomains.add("email.att-mail.com");
            sGenericEmailDomains.add("plus.google.com");
            sGenericEmailDomains.add("rediffmail.com");
            sGenericEmailDomains.add("alum.mit.edu");
            sGenericEmailDomains.add("pacbell.net");
            sGenericEmailDomains.add("optonline.net");
            sGenericEmailDomains.add("groupon.com");
            sGenericEmailDomains.add("bellsouth.net");
            sGenericEmailDomains.add("calendar-server.bounces.google.com");
            sGenericEmailDomains.add("bounce.linkedin.com");
            sGenericEmailDomains.add("yahoo.co.uk");
            sGenericEmailDomains.add("ymail.com");
            sGenericEmailDomains.add("facebookmail.com");
            sGenericEmailDomains.add("linkedin.com");
            sGenericEmailDomains.add("facebook.com");
        }
        return sGenericEmailDomains;
    }

    /**
     * Built once from getAccountEmails, so the domains match the accounts present on the first
     * call. Once the cache exists, the context passed in is ignored.
     */
    public static Set<String> getAccountDomains(Context context) {
        if (sAccountDomains == null) {
            sAccountDomains = new HashSet<>();
            Set<String> accountEmails = getAccountEmails(context);
            for (String eachMail : accountEmails) {
                sAccountDomains.add(EventViewUtils.extractDomainNameFromEmail(eachMail));
            }
        }
        return sAccountDomains;
    }

    /**
     * Reads account names from AccountManager on the first call only. Accounts added or removed
     * later are not reflected, and later context arguments go unused.
     */
    public static Set<String> getAccountEmails(Context context) {
        if (sAccountEmails == null) {
            sAccountEmails = new HashSet<>();
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                sAccountEmails.add(account.name);
            }
        }
        return sAccountEmails;
    }

    /**
     * Scores from 0 to 59 give 0, scores from 60 to 89 give 1, and 90 or more gives 2. For
     * example, 59 gives 0, 60 gives 1 and 90 gives 2.
     */
    public static int getConnectionStrengthFromNormalizedScore(int normalizedScore) {
        if (normalizedScore >= 0 && normalizedScore < 60) {
            return 0;
        } else if (normalizedScore >= 60 && normalizedScore < 90) {
            return 1;
        } else {
            return 2;
        }
    }
}
