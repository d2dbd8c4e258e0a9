/*
 * Stand-in for the platform SDK's dashboard, which is not rebuilt: the URL opens in the browser.
 */
package com.ralnevan.android.cn;

import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.Ralnevan;

public class LaunchDashBoardItem {
    public static void launchDashboardURL(String url, boolean inDashboard) {
        Ralnevan.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
