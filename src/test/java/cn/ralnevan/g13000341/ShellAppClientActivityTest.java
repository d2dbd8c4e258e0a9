/*
 * Robolectric tests for ShellAppClientActivity; each test calls start() to bring the activity up
 * against a whitelist server on port 18341. The start tests check two things. The endpoint loads,
 * with a shellapp cookie, once a whitelist with domains arrives. A server that is down, a body
 * with no domains, or a socket that never answers each ends in the network dialog instead. The
 * other tests drive the WebView's clients directly: URL routing, the page-load overlay, script
 * injection and splash, JS alerts, the back key, view stacking and the platform settings passed on
 * at start.
 */
package cn.ralnevan.g13000341;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.widget.ImageView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShellAppClientActivityTest extends AppTestBase {

    @Test
    public void startFetchesTheWhitelistThenLoadsTheEndpointWithItsCookie() throws Exception {
        start();
        assertEquals(ENDPOINT, lastUrl());
        assertTrue(CookieManager.getInstance().getCookie(SERVER).startsWith("shellapp="));
        // the whitelist's domain is now allowed
        assertFalse(client().shouldOverrideUrlLoading(webView, SERVER + "/game/home"));
    }

    @Test
    public void withoutTheWhitelistTheNetworkDialogEndsTheApp() throws Exception {
        serverUp(false);
        start();
        // With the whitelist server down, no URL is ever loaded, so the endpoint waits on the
        // whitelist.
        assertNull(lastUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_dialog_message), shadowOf(dialog).getMessage());
        // Pressing the positive button finishes the activity; nothing retries the fetch.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWhitelistWithoutDomainsFailsTheStart() throws Exception {
        serverUp(false);
        // HttpServer.create binds at once and throws a BindException if port 18341 is still held,
        // so serverUp(false) has to come first.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18341), 0);
        server.createContext("/whitelist", exchange -> {
            // The declared length 2 matches the two bytes of "{}", a valid JSON object that has no
            // domains key.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            start();
            assertNull(lastUrl());
            assertEquals(activity.getString(R.string.network_dialog_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            // stop(0) frees the port without delay, even when an assertion failed, so later tests
            // can bind it again.
            server.stop(0);
        }
    }

    @Test
    public void aLaterStartStillTimesOutOnAStalledWhitelist() throws Exception {
        start();
        controller.pause().stop().destroy();
        serverUp(false);
        // takes the request and never answers
        try (ServerSocket stalled = new ServerSocket(18341)) {
            // setup() runs create, start and resume on a fresh activity, which begins a new
            // whitelist fetch against the silent socket.
            activity = Robolectric.buildActivity(ShellAppClientActivity.class).setup().get();
            // This advances the main looper's clock by exactly TIMEOUT_MSEC, so a timeout handled
            // there must have fired and shown the dialog by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DomainListTask.TIMEOUT_MSEC));
            assertEquals(activity.getString(R.string.network_dialog_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void urlPolicy() throws Exception {
        start();
        // command must answer true even for a name the app does not know.
        assertTrue(command("nosuchcommand"));
        // false keeps the load inside the WebView, so a subdomain of localhost counts as allowed.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://www.localhost/page"));

        // An outside https URL is taken away from the WebView (true) and handed on through an
        // ACTION_VIEW intent that carries the same URL.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page", browser.getDataString());

        // The return value is not checked for a file: URL. Instead, the WebView must be given
        // inline data that starts with the illegal-page title and a <BR/>.
        client().shouldOverrideUrlLoading(webView, "file:///sdcard/page.html");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .startsWith(activity.getString(R.string.illegal_dialog_title) + "<BR/>"));
    }

    @Test
    public void pageLoadShowsTheOverlayThenInjectsTheApiAndHidesTheSplash() throws Exception {
        start();
        // The first dialog shown during start() is the platform splash. It must survive
        // onPageStarted and be gone after onPageFinished.
        Dialog platformSplash = ShadowDialog.getShownDialogs().get(0);
        WebViewBridgePolicy.getInstance(activity).setRemoteNotificationPayload(
                new com.ralnevan.android.social.common.RemoteNotificationPayload("hi"));

        client().onPageStarted(webView, ENDPOINT, null);
        ViewGroup base = activity.getBaseLayout();
        SACProgressDialog overlay = (SACProgressDialog) base.getChildAt(base.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());
        assertTrue(platformSplash.isShowing());

        // onPageFinished loads a javascript: URL, so lastUrl now gives the injected script instead
        // of ENDPOINT.
        client().onPageFinished(webView, ENDPOINT);
        String js = lastUrl();
        assertTrue(js.startsWith("javascript:"));
        // The script reports the WebView's layout-param sizes as raw numbers, so a MATCH_PARENT
        // height would appear as -1.
        assertTrue(js.contains("this.getHeight = function() {    return " + webView.getLayoutParams().height + ";"));
        assertTrue(js.contains("this.getWidth = function() {    return " + webView.getLayoutParams().width + ";"));
        assertTrue(js.contains("this.getVersionName = function() {    return '1.0';"));
        assertTrue(js.contains("this.getRuntimeVersion = function() {    return '1.0.0';"));
        assertTrue(js.contains("{message:'hi'"));
        assertTrue(WebViewBridgePolicy.getInstance(activity).getPresetJS().contains("var object =       null;"));
        // INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
        assertEquals(View.INVISIBLE, overlay.getChildAt(0).getVisibility());
        assertFalse(platformSplash.isShowing());
    }

    @Test
    public void alertShowsTheJsDialog() throws Exception {
        start();
        // The one-element array lets the anonymous receiver set a flag, since captured locals must
        // be effectively final.
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        // Returning true tells the WebView that the client shows the dialog itself and will settle
        // result.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, ENDPOINT, "hello", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.js_dialog), shadowOf(dialog).getTitle());
        assertEquals("hello", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
    }

    @Test
    public void backKeyAsksToLeaveOrGoesBack() throws Exception {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.getController().getSACLayout().webview.backkeyToExit);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.finish_dialog_message), shadowOf(finish).getMessage());
        click(finish, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // With the flag off and two history entries, the back key calls goBack once instead of
        // asking to leave.
        activity.getController().getSACLayout().webview.backkeyToExit = false;
        shadowOf(webView).pushEntryToHistory(ENDPOINT);
        shadowOf(webView).pushEntryToHistory(SERVER + "/game/home");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        activity.getController().getSACLayout().webview.backkeyToExit = true;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashLiesOverThePageUnderTheCommunityIcon() throws Exception {
        start();
        webView.addView();
        ViewGroup base = activity.getBaseLayout();
        // Children are drawn in index order, so the last child, the icon, lies on top of the
        // splash.
        View icon = base.getChildAt(base.getChildCount() - 1);
        View splash = base.getChildAt(base.getChildCount() - 2);
        assertEquals(R.drawable.ralnevan_bar_icon_normal,
                shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ralnevan_splash, shadowOf(((ImageView) splash).getDrawable()).getCreatedFromResId());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
    }

    @Test
    public void credentialsAndConfigReachThePlatform() throws Exception {
        start();
        ServerConfig platform = ServerConfig.getInstance();
        // These values get here through Ralnevan.initialize during start();
        // ServerConfig.getInstance throws if initialize never ran.
        assertEquals("CONSUMER_KEY_PLACEHOLDER", platform.consumerKey);
        assertEquals("CONSUMER_SECRET_PLACEHOLDER", platform.consumerSecret);
        assertEquals("13000341", platform.appId);
        assertEquals(Ralnevan.ServerMode.SANDBOX, platform.serverMode);
        assertEquals(Ralnevan.Region.CN, platform.getRegion());
        assertEquals("CN", AbstractConfig.getInstance(activity).getRegionString());
    }
}
