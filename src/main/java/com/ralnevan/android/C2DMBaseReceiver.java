/*
 * Turns incoming push broadcasts into a status bar notification or an in-app popup, and stores the
 * registration ID used by the JP push path. onReceive picks the path from the region. In JP,
 * registration intents go to _handleRegistration and message intents go to _handleMessage. In CN,
 * every intent is treated as a message. The region comes from ServerConfig, or from the
 * "XMPP_REGION" preference (default "CN") when ServerConfig throws SDKException. _handleMessage
 * either posts a status bar notification on a worker thread or starts the NotifacationQueue popup
 * timer and forwards the intent to the listener. The static _context set by onReceive is read by
 * getRegistrationId and extractPayloadFromIntent, so onReceive must have run before they are used.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.sydelix.androidpn.client.NotifacationQueue;
import com.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to receive messages from Android Cloud to Device Messaging (C2DM).
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
    private static final String TAG = "C2DMBaseReceiver";
    /**
     * Name of the private preferences file that holds the JP registration ID, stored under
     * REGISTRATION_ID_KEY.
     */
    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String REGISTRATION_ID_KEY = "dm_registration";

    /**
     * Style of a notification message.
     */
    public static final String STYLE_NORMAL = "normal";

    /**
     * Style of a notification message.
     */
    public static final String STYLE_LARGEICON = "largeIcon";

    /**
     * Notification ID used for the status bar notifications posted by this receiver.
     */
    public static final int C2DM_BASE_RECEIVER_NOTIFICATION_ID = 1;

    /**
     * Applied separately as the connect timeout and the read timeout when the icon image is
     * downloaded.
     */
    private static final int ICON_TIMEOUT_MSEC = 5000;

    /**
     * Context from the latest onReceive call, shared with the static helpers that have no context
     * parameter of their own.
     */
    private static Context _context = null;

    /**
     * This method is called when an intent arrives. Depending on the region, registration
     * intents are stored and message intents are handled.
     * 
     * @param context The Context in which the receiver is running
     * @param intent The intent being received
     */
    public void onReceive(Context context, Intent intent) {
        MLog.i(TAG, "Received Intent: " + intent.toString());
        // Stored before any handler runs, because extractPayloadFromIntent reads _context rather
        // than the context argument.
        _context = context;

        try {
            // ServerConfig is asked first; if it throws SDKException, the catch block repeats the
            // same dispatch using the region string saved in preferences.
            Region region = ServerConfig.getInstance().getRegion();
            if (region == Region.JP) {
                if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                    _handleRegistration(context, intent);
                } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    _handleMessage(context, intent);
                }
            } else if (region == Region.CN) {
                // CN has no registration step, so every intent, whatever its action, is handled as
                // a message.
                _handleMessage(context, intent);
            }
        } catch (SDKException e) {
            // An unset preference gives "CN", so with no stored region the receiver behaves as in
            // CN; any value other than the JP or CN name matches neither branch and the intent is
            // dropped.
            String region = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString(
                    "XMPP_REGION", "CN");
            if (region.equals(Region.JP.name())) {
                if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                    _handleRegistration(context, intent);
                } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    _handleMessage(context, intent);
                }
            } else if (region.equals(Region.CN.name())) {
                _handleMessage(context, intent);
            }
        }
    }

    /**
     * Null until setListener is called; while null, foreground messages only start the popup
     * timer.
     */
    private static RemoteNotification.RemoteNotificationListener _listener = null;

    /**
     * Sets the listener that receives the notification intents handled by this receiver.
     * 
     * @param listener the listener class that should handle the actual remote notification
     */
    public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
        _listener = listener;
    }

    /**
     * Returns the stored C2DM registration ID, but only in the JP region and only after onReceive
     * has set _context. In every other case it returns the initial empty string.
     */
    public static String getRegistrationId() {
        String out = "";

        try {
            Region region = ServerConfig.getInstance().getRegion();
            if (region == Region.JP) {
                if (_context != null) {
                    SharedPreferences prefs = _context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                    out = prefs.getString(REGISTRATION_ID_KEY, "");
                    if (out.length() > 0) {
                        MLog.v(TAG, "Got stored C2DM registration key.");
                    } else {
                        MLog.v(TAG, "No stored C2DM registration key to be recovered.");
                    }
                } else {
                    MLog.v(TAG, "Context == null");
                }
            }
        } catch (SDKException e) {
            // With no context to read preferences from, the region defaults to "CN", so the result
            // stays empty.
            String region = _context == null ? "CN" : _context.getSharedPreferences("client_preferences",
                    Context.MODE_PRIVATE).getString("XMPP_REGION", "CN");
            if (region.equals(Region.JP.name())) {
                if (_context != null) {
                    SharedPreferences prefs = _context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                    out = prefs.getString(REGISTRATION_ID_KEY, "");
                    if (out.length() > 0) {
                        MLog.v(TAG, "Got stored C2DM registration key.");
                    } else {
                        MLog.v(TAG, "No stored C2DM registration key to be recovered.");
                    }
                } else {
                    MLog.v(TAG, "Context == null");
                }
            }
        }

        return out;
    }

    /**
     * Writes the ID only when the region is JP; in CN the call does nothing.
     */
    protected static void setRegistrationId(Context context, String registrationId) {
        try {
            Region region = ServerConfig.getInstance().getRegion();
            if (region == Region.JP) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(REGISTRATION_ID_KEY, registrationId);
                // commit writes synchronously, so a getRegistrationId call made after this returns
                // sees the new value.
                editor.commit();
                MLog.v(TAG, "C2DM registration key set");
            }
        } catch (SDKException e) {
            String region = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString(
                    "XMPP_REGION", "CN");
            if (region.equals(Region.JP.name())) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(REGISTRATION_ID_KEY, registrationId);
                editor.commit();
                MLog.v(TAG, "C2DM registration key set");
            }
        }
    }

    /**
     * Builds and posts the status bar notification for a push intent. The payload is queued for
     * the in-app popup in every case. The system notification is posted only when the app icon was
     * resolved and the root activity is paused. A custom RemoteViews layout is used when its
     * resources exist, otherwise the standard layout.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        CharSequence appName = "";
        int appIcon = -1;
        try {
            // If the package lookup throws, appName stays "" and appIcon stays -1; that icon value
            // later fails the appIcon > 0 test, so no notification is posted.
            if (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null) {
                appName = context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            } else {
                appName = "";
            }

            if (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null) {
                appIcon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            } else {
                appIcon = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null payload means the stored region matched neither JP nor CN, or the CN message was
        // not valid JSON; nothing is queued or shown in that case.
        final RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        if (payload == null) {
            return;
        }

        CharSequence tickerText = payload.getMessage();
        CharSequence contentTitle = appName;
        CharSequence contentText = payload.getMessage();

        final CharSequence id = payload.getId();
        // Queued before the pause check, so a payload that gets no system notification can still
        // be shown later by the popup timer.
        NotifacationQueue.getInstance().offer(payload);

        // A status bar entry is posted only while the root activity is paused; in the foreground
        // the popup queue covers it.
        if (appIcon > 0 && Ralnevan.isRootActivityPaused()) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification n = new Notification(appIcon, tickerText, System.currentTimeMillis());
            // Auto-cancel removes the entry once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent that simply relaunches the app's launch activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Zero defaults means no default sound, vibration or lights.
            n.defaults = 0;

            // getIdentifier returns 0 when the host app defines no such resource, and the test
            // below treats any 0 as a reason to fall back to the standard layout.
            int imageId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            int titleId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            int textId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            int timeId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());

            int layoutId;
            String timeString;

            // Large-icon style shows the locale's short date and time. Every other style shows
            // only the time, for example "3:07 PM" from the "h:mm a" pattern.
            if (STYLE_LARGEICON.equals(payload.getStyle())) {
                layoutId = context.getResources().getIdentifier("notification_largeicon", "layout",
                        context.getPackageName());
                DateFormat dateFormat = DateFormat.getInstance();
                timeString = dateFormat.format(new Date());
            } else {
                layoutId = context.getResources().getIdentifier("notification_normal", "layout",
                        context.getPackageName());
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("h:mm a");
                timeString = sdfDateTime.format(new Date(System.currentTimeMillis()));
            }

            // The custom layout needs Gingerbread or later, all five resources present, and either
            // a non-empty icon URL or the large-icon style. Missing any of these gives the
            // standard setLatestEventInfo layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && layoutId > 0 && imageId > 0 && titleId > 0
                    && textId > 0 && timeId > 0
                    && ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || STYLE_LARGEICON
                            .equals(payload.getStyle()))) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId);

                if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
                    // Blocking network call; in this code the method is reached from the worker
                    // thread started in _handleMessage.
                    Bitmap bm = _fetchImage(payload.getIconUrl());
                    if (bm != null) {
                        contentView.setImageViewBitmap(imageId, bm);
                    } else {
                        MLog.e(TAG, "Invalid icon URL: " + payload.getIconUrl());
                        // Falls back to the app icon when the download or decode produced no
                        // bitmap.
                        contentView.setImageViewResource(imageId, appIcon);
                    }
                } else {
                    contentView.setImageViewResource(imageId, appIcon);
                }
                contentView.setTextViewText(titleId, contentTitle);
                contentView.setTextViewText(textId, contentText);
                contentView.setTextViewText(timeId, timeString);
                n.contentView = contentView;

                n.contentIntent = contentIntent;
            } else {
                n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            }
            // The collapse key is the notification tag and the ID is fixed at 1. A new message
            // with the same collapse key replaces the earlier entry, while different keys stay as
            // separate entries.
            notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);

            // The statistics request does blocking HTTP, so it runs on its own thread instead of
            // delaying the broadcast's completion.
            new Thread() {
                public void run() {
                    NotificationCountRecord.requestNotificationCenterReceived(id.toString());
                }
            }.start();
        }
    }

    /**
     * Bundle.getString gives null both for a missing key and for a stored null, and both cases
     * return the default.
     */
    private static String _getStringFromBundle(Bundle bundle, String key, String defaultValue) {
        String out = bundle.getString(key);

        if (out == null) {
            out = defaultValue;
        }

        return out;
    }

    /**
     * Parses push extras into a payload, using the region name from preferences only and never
     * ServerConfig. JP reads flat extras: message, style, sound, collapseKey, iconUrl, plus an
     * "extras" JSON string. CN reads NOTIFICATION_MESSAGE as a JSON object and uses
     * NOTIFICATION_ID as the collapse key. For example, {"message":"Hi","id":"42"} gives message
     * "Hi", id "42", style normal, an empty iconUrl and an empty extras map.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        RemoteNotificationPayload payload = null;
        Bundle bundle = intent.getExtras();

        Region region = null;
        SharedPreferences sharedPrefs = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        // An unrecognised region string leaves region null, so neither branch runs and null is
        // returned.
        String regionName = sharedPrefs.getString("XMPP_REGION", "CN");
        if (regionName.equals(Region.JP.name())) {
            region = Region.JP;
        } else if (regionName.equals(Region.CN.name())) {
            region = Region.CN;
        }

        if (region == Region.JP) {

            String message = _getStringFromBundle(bundle, "message", "");
            String style = _getStringFromBundle(bundle, "style", STYLE_NORMAL);
            String sound = _getStringFromBundle(bundle, "sound", "");
            String collapseKey = _getStringFromBundle(bundle, "collapseKey", "");
            String iconUrl = _getStringFromBundle(bundle, "iconUrl", "");
            Map<String, String> extras = new HashMap<String, String>();

            payload = new RemoteNotificationPayload(message);
            payload.setStyle(style);
            payload.setCollapseKey(collapseKey);
            payload.setIconUrl(iconUrl);
            payload.setSound(sound);

            try {
                // A missing "extras" key parses as "{}"; malformed JSON is logged and leaves the
                // map empty, while the payload itself is still returned.
                JSONObject jo = new JSONObject(_getStringFromBundle(bundle, "extras", "{}"));
                Iterator<String> keys = jo.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values into text, so a number 5 becomes "5" and a
                    // nested object becomes its JSON text.
                    String val = jo.optString(key);

                    if (val != null) {
                        extras.put(key, val);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            payload.setExtras(extras);
        } else if (region == Region.CN) {
            String message = _getStringFromBundle(bundle, "NOTIFICATION_MESSAGE", "");
            String collapseKey = _getStringFromBundle(bundle, "NOTIFICATION_ID", "");
            JSONObject jo = null;
            try {
                jo = new JSONObject(message);
                String style = jo.optString("style", STYLE_NORMAL);
                String iconUrl = jo.optString("iconUrl", "");
                String msg = jo.optString("message", "");
                String id = jo.optString("id", "");
                // The constructor receives the raw JSON text; setMessage just below replaces it
                // with the inner "message" field.
                payload = new RemoteNotificationPayload(message);
                payload.setStyle(style);
                payload.setMessage(msg);
                payload.setCollapseKey(collapseKey);
                payload.setIconUrl(iconUrl);
                payload.setId(id);

                Map<String, String> extras = new HashMap<String, String>();
                try {
                    JSONObject ex = new JSONObject(jo.optString("extras", "{}"));
                    Iterator<String> keys = ex.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = ex.optString(key);

                        if (val != null) {
                            extras.put(key, val);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                payload.setExtras(extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return payload;
    }

    /*
     * Stores the registration ID delivered with a C2DM registration intent
     */
    private void _handleRegistration(Context context, Intent intent) {
        // An error or unregistered extra takes priority; the ID is stored only when neither is
        // present.
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            MLog.e(TAG, "Error on registration:" + intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            MLog.v(TAG, "Unregistered.");
        } else if (registration != null) {
            setRegistrationId(context, registration);
            MLog.d(TAG, "Registration ID set: " + registration);
        }
    }

    // This block of code is for debugging
    @SuppressWarnings("unused")
    private void _showAlert(Context context, String message) {
        // The dialog is built on the current activity, not on the receiver context, because a
        // dialog needs an activity window.
        if (context != null) {

            AlertDialog alertDialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity()).create();
            alertDialog.setTitle("C2DMBaseReceiver");
            alertDialog.setMessage(message);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Chooses between the background status bar path and the foreground popup path, depending on
     * whether a live activity is showing.
     */
    private void _handleMessage(final Context context, final Intent intent) {
        Activity activity = Ralnevan.getCurrentActivity();
        
        if(activity == null || activity.isFinishing()){
            // the icon is fetched over the network, which the main thread may not do
            final PendingResult result = goAsync();
            new Thread() {
                public void run() {
                    displayStatusBarNotification(context, intent);
                    result.finish();
                }
            }.start();
        }else{
            // The foreground path starts the popup timer over whatever is already queued and does
            // not parse this intent itself; the intent goes to the listener as it is.
            NotifacationQueue.getInstance().scheduleView();
            _notificationOccurred(context, intent);
        }
    }

    private void _notificationOccurred(Context context, Intent intent) {
        _notifyListenersOfReceive(context, intent);
    }

    /**
     * Downloads and decodes an image, returning null for a malformed URL, any I/O failure, or data
     * that BitmapFactory cannot decode.
     */
    private static Bitmap _fetchImage(String urlStr) {
        Bitmap bm = null;
        try {
            try {
                URL imageURL = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(ICON_TIMEOUT_MSEC);
                conn.setReadTimeout(ICON_TIMEOUT_MSEC);
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null rather than throwing for unrecognised data, which is
                // also reported to the caller as a null bitmap.
                bm = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (MalformedURLException me) {
                MLog.e(TAG, "Image URL is malformed: " + urlStr);
                me.printStackTrace();
            }
        } catch (Exception ex) {
            MLog.e(TAG, "Image not found at URL: " + urlStr);
            ex.printStackTrace();
        }
        return bm;
    }

    /**
     * Without a registered listener the intent is silently ignored.
     */
    private static void _notifyListenersOfReceive(Context context, Intent intent) {
        if (_listener != null) {
            _listener.handleReceive(context, intent);
        }
    }
}
