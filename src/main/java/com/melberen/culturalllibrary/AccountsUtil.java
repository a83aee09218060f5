/*
 * Finds the first device account whose name is an e-mail address and keeps it in a static field
 * for the rest of the app to read.
 */
package com.melberen.culturalllibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

public class AccountsUtil {
    /**
     * Shared by the whole process; it keeps its previous value when readEmail finds no matching
     * account or fails.
     */
    public static String email = "";

    /**
     * Takes the first device account whose name is an e-mail address; email stays "" without one
     * or without the permission.
     */
    public static void readEmail(Context ctx) {
        try {
            for (Account account : AccountManager.get(ctx).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    email = account.name;
                    return;
                }
            }
        } catch (Exception e) {
            // The class name from the stack frame is cut after its last dot, so the log shows only
            // the simple class name.
            CultLogger.addRecordToLog("AccountsUtil Exception = " + e, "INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }
}
