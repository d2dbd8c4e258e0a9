/*
 * Stand-in for the platform SDK's entry point, which can't be had here. Sign-in is not rebuilt: the
 * start call keeps the app's settings, shows a plain splash in place of the platform's, and the
 * activity tells it when it resumes and pauses. Its logout screen is a plain dialog.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class Ralnevan {

    public enum ServerMode {
        SANDBOX, PRODUCTION, UNKNOWN, RESERVED0
    }

    public enum Region {
        JP, CN
    }

    public interface OnLogoutComplete {
        void onSuccess();

        void onCancel();
    }

    private static Activity currentActivity = null;
    private static boolean paused = true;
    private static Dialog splash = null;

    public static void initialize(Activity activity, Region region, ServerMode serverMode, String appId,
            String consumerKey, String consumerSecret) {
        currentActivity = activity;
        ServerConfig.start(region, serverMode, appId, consumerKey, consumerSecret);
        // the receiver reads the region from here while the platform has not started
        activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
                .putString("XMPP_REGION", region.name()).commit();
        TextView text = new TextView(activity);
        text.setText("Platform splash (stand-in)");
        splash = new Dialog(activity);
        splash.setContentView(text);
        splash.show();
    }

    public static void onResume(Activity activity) {
        currentActivity = activity;
        paused = false;
    }

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isRootActivityPaused() {
        return paused;
    }

    public static void hideSplashScreen() {
        if (splash != null) {
            splash.dismiss();
        }
    }

    public static void showLogoutDialog(final OnLogoutComplete listener) {
        new AlertDialog.Builder(currentActivity)
                .setTitle("Logout (platform stand-in)")
                .setMessage("Sign-in is not rebuilt here.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
