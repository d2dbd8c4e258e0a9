package cn.ralnevan.g13000341;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.ServerConfig;
import com.sydelix.androidpn.client.NotifacationQueue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {

    static final String C2DM = "com.google.android.c2dm.intent.";

    static void deliver(Intent intent) {
        intent.addCategory("cn.ralnevan.g13000341");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent message(String message, String style, String url) {
        return new Intent(C2DM + "RECEIVE")
                .putExtra("NOTIFICATION_ID", "key-" + message)
                .putExtra("NOTIFICATION_MESSAGE", "{\"message\":\"" + message + "\",\"id\":\"" + message
                        + "\",\"style\":\"" + style + "\",\"extras\":{\"_mUrl\":\"" + url + "\"}}");
    }

    void leaveTheApp() {
        activity.finish();
        controller.pause().stop().destroy();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    Notification posted(String message) {
        for (Notification n : notifications()) {
            if (message.equals(n.tickerText)) {
                return n;
            }
        }
        return null;
    }

    static int queued() throws Exception {
        Field f = NotifacationQueue.class.getDeclaredField("notifacationStr");
        f.setAccessible(true);
        return ((Queue<?>) f.get(NotifacationQueue.getInstance())).size();
    }

    @Test
    public void messageWithoutTheAppPostsAStatusBarNotification() throws Exception {
        start();
        leaveTheApp();
        deliver(message("big", C2DMBaseReceiver.STYLE_LARGEICON, SERVER + "/game/present"));
        Notification large = posted("big");
        assertEquals(R.layout.notification_largeicon, large.contentView.getLayoutId());

        deliver(message("small", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/present"));
        Notification small = posted("small");
        assertEquals("ShellApp", small.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("small", small.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, queued());
    }

    @Test
    public void messageWhileTheAppRunsReachesTheNextPageOnce() throws Exception {
        start();
        deliver(message("hello", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/present"));
        assertTrue(notifications().isEmpty());
        client().onPageStarted(webView, ENDPOINT, null);
        client().onPageFinished(webView, ENDPOINT);
        assertTrue(lastUrl().contains("{message:'hello', collapseKey:'key-hello', style:'normal'"));
        assertTrue(lastUrl().contains("extras:{'_mUrl': 'http:"));
        client().onPageFinished(webView, ENDPOINT);
        assertTrue(lastUrl().contains("var object =       null;"));
    }

    @Test
    public void queuedMessageShowsAsAPopupThatOpensItsUrl() throws Exception {
        start();
        leaveTheApp();
        deliver(message("queued", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/present"));
        start();
        deliver(message("live", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/wish"));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Button message = (Button) popup.getContentView();
        assertEquals("queued", message.getText().toString());
        message.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SERVER + "/game/present", opened.getDataString());
    }

    @Test
    public void registrationIntentStoresTheId() throws Exception {
        // the platform has not started: the receiver takes the region it stored
        clearStatic(ServerConfig.class, "instance");
        RuntimeEnvironment.getApplication().getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
                .edit().putString("XMPP_REGION", "JP").commit();
        deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", C2DMBaseReceiver.getRegistrationId());
    }
}
