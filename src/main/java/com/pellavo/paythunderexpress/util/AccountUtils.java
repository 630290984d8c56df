package com.pellavo.paythunderexpress.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device knows of its user, to prefill forms: the e-mail addresses of its accounts and
 * the phone number of its line.
 */
public class AccountUtils {

    public static class AccountInfo {
        private final List<String> emails = new ArrayList<String>();
        private final List<String> phones = new ArrayList<String>();

        public List<String> getEmails() {
            return emails;
        }

        public List<String> getPhones() {
            return phones;
        }
    }

    /** Never null; lists stay empty where the permission or the data is missing. */
    public static AccountInfo getAccountInfo(Context context) {
        AccountInfo info = new AccountInfo();
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !info.emails.contains(account.name)) {
                    info.emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            AppUtils.logMessage("AccountUtils", "accounts: " + e.getMessage());
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String line = tm == null ? null : tm.getLine1Number();
            if (line != null && !line.isEmpty()) {
                info.phones.add(line);
            }
        } catch (SecurityException e) {
            AppUtils.logMessage("AccountUtils", "phone: " + e.getMessage());
        }
        return info;
    }
}
