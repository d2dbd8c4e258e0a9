/*
 * Runs the app under Robolectric against the local game server on port 18341. Before each test,
 * singletons are reset by reflection and the server is started if it is down. start() runs the
 * activity through its launch lifecycle, then polls the main looper until the whitelist task has
 * either loaded a URL or shown its failure dialog. Helpers feed commands to the web view client as
 * a page would and build the URLs expected through the endpoint.
 */
package cn.ralnevan.g13000341;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.sydelix.androidpn.client.NotifacationQueue;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, with the game-server stand-in up, and plays the web view's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Port and host match those passed to GameServer.start in serverUp.
     */
    static final String SERVER = "http://localhost:18341";
    static final String ENDPOINT = SERVER + "/endpoint";

    private static HttpServer server;

    ActivityController<ShellAppClientActivity> controller;
    ShellAppClientActivity activity;
    RalnevanWebView webView;

    @Before
    public void resetSingletons() throws Exception {
        // these keep the context of the test that made them
        clearStatic(WebViewBridgePolicy.class, "webViewBridgePolicy");
        clearStatic(SACSound.class, "sInstance");
        clearStatic(NotifacationQueue.class, "queue");
        // Restarts the server if a previous test stopped it.
        serverUp(true);
    }

    static void clearStatic(Class<?> c, String name) throws Exception {
        // The name must match the declared field exactly, or NoSuchFieldException fails the test.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static void serverUp(boolean up) throws Exception {
        // Calling either way twice does nothing the second time.
        if (up && server == null) {
            server = GameServer.start(18341, "localhost");
        } else if (!up && server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Starts the activity and waits until the whitelist's answer is handled. */
    ShellAppClientActivity start() throws Exception {
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(ShellAppClientActivity.class).setup();
        activity = controller.get();
        webView = activity.getWebView();
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds. It returns silently on timeout, so the
        // caller's asserts decide.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs tasks posted to the main thread, for example by background threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Lets the dismissal and any work it posted run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** A page's call, as invokeNative makes it. */
    boolean command(String command) {
        return client().shouldOverrideUrlLoading(webView, "shellapp:///shellapp/" + command);
    }

    static String throughEndpoint(String url) throws Exception {
        return ENDPOINT + "?url=" + URLEncoder.encode(url, "UTF-8");
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
