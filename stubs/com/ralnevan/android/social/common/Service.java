/*
 * Stand-in for the platform SDK's social service. Billing (the bank) and the user profile are
 * platform services, not rebuilt: each is a plain dialog that says what it stands for and calls
 * back when it closes. The bank sells nothing: billing answers unpaid.
 */
package com.ralnevan.android.social.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.Ralnevan;

public class Service {

    public interface OnDialogComplete {
        void onDismiss();
    }

    public static void showBankUi(OnDialogComplete listener) {
        show("Bank (platform stand-in)", "No purchase: billing answers unpaid.", listener);
    }

    public static void openUserProfile(String userId, OnDialogComplete listener) {
        show("User profile (platform stand-in)", "User " + userId, listener);
    }

    private static void show(String title, String message, final OnDialogComplete listener) {
        new AlertDialog.Builder(Ralnevan.getCurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismiss();
                    }
                })
                .show();
    }
}
