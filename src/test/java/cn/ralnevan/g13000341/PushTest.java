/*
 * Sends push messages into the app's receiver as broadcasts. With the activity gone, a message
 * posts a status-bar notification and queues its payload. While the activity runs, the payload
 * waits for the next finished page and is used once. A payload queued while the app was away shows
 * as a popup on the next start and opens its URL when clicked. Two more checks: a slow icon
 * download does not hold up delivery, and a registration broadcast stores its id before the
 * platform is initialized.
 */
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
import com.sun.net.httpserver.HttpServer;
import com.sydelix.androidpn.client.NotifacationQueue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Queue;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {

    /**
     * Action prefix; RECEIVE and REGISTRATION are appended to it.
     */
    static final String C2DM = "com.google.android.c2dm.intent.";

    static void deliver(Intent intent) {
        // C2DM intents carry the app's package as their category.
        intent.addCategory("cn.ralnevan.g13000341");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the receiver's onReceive on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent message(String message, String style, String url) {
        // The message text doubles as its id and collapse key: message("hello", …) gives
        // NOTIFICATION_ID "key-hello" and "_mUrl" set to the given url.
        return new Intent(C2DM + "RECEIVE")
                .putExtra("NOTIFICATION_ID", "key-" + message)
                .putExtra("NOTIFICATION_MESSAGE", "{\"message\":\"" + message + "\",\"id\":\"" + message
                        + "\",\"style\":\"" + style + "\",\"extras\":{\"_mUrl\":\"" + url + "\"}}");
    }

    void leaveTheApp() {
        // Runs onDestroy, so later messages take the status-bar path.
        activity.finish();
        controller.pause().stop().destroy();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    Notification posted(String message) throws Exception {
        // A notification is matched by ticker text equal to the message.
        Supplier<Notification> find = () -> notifications().stream()
                .filter(n -> message.equals(n.tickerText)).findFirst().orElse(null);
        // the receiver posts from its own thread
        waitFor(() -> find.get() != null);
        return find.get();
    }

    static int queued() throws Exception {
        // The private queue is read by reflection to count the waiting payloads.
        Field f = NotifacationQueue.class.getDeclaredField("payloads");
        f.setAccessible(true);
        return ((Queue<?>) f.get(NotifacationQueue.getInstance())).size();
    }

    @Test
    public void messageWithoutTheAppPostsAStatusBarNotification() throws Exception {
        start();
        leaveTheApp();
        deliver(message("big", C2DMBaseReceiver.STYLE_LARGEICON, SERVER + "/game/present"));
        Notification large = posted("big");
        // The large-icon style uses its own custom layout.
        assertEquals(R.layout.notification_largeicon, large.contentView.getLayoutId());

        deliver(message("small", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/present"));
        Notification small = posted("small");
        // The normal style carries its title and text as extras.
        assertEquals("ShellApp", small.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("small", small.extras.getString(Notification.EXTRA_TEXT));
        // One payload is queued for each notification posted.
        assertEquals(2, queued());

        // a message that isn't JSON is dropped
        C2DMBaseReceiver.displayStatusBarNotification(RuntimeEnvironment.getApplication(),
                new Intent(C2DM + "RECEIVE").putExtra("NOTIFICATION_MESSAGE", "not json"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void iconIsFetchedOffTheMainThread() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer icons = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        icons.createContext("/icon.png", exchange -> {
            byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
            try {
                // A fetch on the delivering thread would make delivery take over 2 seconds.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        icons.start();
        start();
        leaveTheApp();
        long begun = System.currentTimeMillis();
        deliver(new Intent(C2DM + "RECEIVE").putExtra("NOTIFICATION_MESSAGE",
                "{\"message\":\"icon\",\"id\":\"1\",\"iconUrl\":\"http://localhost:"
                        + icons.getAddress().getPort() + "/icon.png\"}"));
        // Delivery returned well within the icon's 2-second delay.
        assertTrue(System.currentTimeMillis() - begun < 1000);
        // The icon message has no style, so the normal layout is used once the icon arrives.
        assertEquals(R.layout.notification_normal, posted("icon").contentView.getLayoutId());
        icons.stop(0);
    }

    @Test
    public void messageWhileTheAppRunsReachesTheNextPageOnce() throws Exception {
        start();
        deliver(message("hello", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/present"));
        // With the activity running, the receiver posts no notification.
        assertTrue(notifications().isEmpty());
        // A page load as the web view would report it. On finishing, the client loads JS carrying
        // the waiting payload.
        client().onPageStarted(webView, ENDPOINT, null);
        client().onPageFinished(webView, ENDPOINT);
        assertTrue(lastUrl().contains("{message:'hello', collapseKey:'key-hello', style:'normal'"));
        assertTrue(lastUrl().contains("extras:{'_mUrl': 'http:"));
        // A second finished page gets null: the payload was used only once.
        client().onPageFinished(webView, ENDPOINT);
        assertTrue(lastUrl().contains("var object =       null;"));
    }

    @Test
    public void queuedMessageShowsAsAPopupThatOpensItsUrl() throws Exception {
        start();
        leaveTheApp();
        // Queued while the app is away; the next start shows it even though a live message arrives
        // afterwards.
        deliver(message("queued", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/present"));
        start();
        deliver(message("live", C2DMBaseReceiver.STYLE_NORMAL, SERVER + "/game/wish"));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Button message = (Button) popup.getContentView();
        assertEquals("queued", message.getText().toString());
        // The click opens the queued message's URL in another activity.
        message.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SERVER + "/game/present", opened.getDataString());
    }

    @Test
    public void registrationIntentStoresTheId() throws Exception {
        // the platform has not started: the receiver takes the region it stored
        clearStatic(ServerConfig.class, "instance");
        clearStatic(C2DMBaseReceiver.class, "_context");
        // Empty before any registration.
        assertEquals("", C2DMBaseReceiver.getRegistrationId());
        RuntimeEnvironment.getApplication().getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
                .edit().putString("XMPP_REGION", "JP").commit();
        deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-42"));
        // The id from the REGISTRATION broadcast is now returned.
        assertEquals("reg-42", C2DMBaseReceiver.getRegistrationId());
    }
}
