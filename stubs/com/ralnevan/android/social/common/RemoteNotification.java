/*
 * Stand-in for the platform SDK's remote notification API: the listener that push intents reach.
 */
package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;

public class RemoteNotification {
    public interface RemoteNotificationListener {
        void handleReceive(Context context, Intent intent);
    }
}
