/*
 * Starts the app before each test, sends one platform command through the web view client and
 * checks what follows. That is either the alert dialog's text or the intent started, or, for the
 * device id, the URL loaded with a token computed in the same way.
 */
package cn.ralnevan.g13000341;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlatformCommandTest extends AppTestBase {

    @Before
    public void startApp() throws Exception {
        start();
    }

    /**
     * Robolectric keeps the most recent alert dialog created in this test.
     */
    AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showBankUiShowsTheUnpaidBank() {
        command("showbankui");
        assertTrue(latest().isShowing());
        // The bank's text for an unpaid billing answer.
        assertEquals("No purchase: billing answers unpaid.", shadowOf(latest()).getMessage());
    }

    @Test
    public void logoutDialogClosesBothWays() {
        command("showlogoutdialog");
        AlertDialog logout = latest();
        // Each call builds a new dialog, and either button closes it.
        click(logout, DialogInterface.BUTTON_POSITIVE);
        assertFalse(logout.isShowing());
        command("showlogoutdialog");
        AlertDialog second = latest();
        click(second, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(second.isShowing());
    }

    @Test
    public void openUserProfileTakesTheIdAfterTheLastColon() {
        // "abc:def:123" yields "123"; only the part after the last colon is shown.
        command("openuserprofile?userId=abc:def:123");
        assertEquals("User 123", shadowOf(latest()).getMessage());
    }

    @Test
    public void openDocumentOpensItsPage() {
        command("opendocument?pageType=legal");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The URL comes from the documents properties asset. "nosuch" has no entry, so nothing
        // starts.
        assertEquals(SERVER + "/document/legal", page.getDataString());
        command("opendocument?pageType=nosuch");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlWithBrowserRefusesJavascript() {
        // The url parameter is decoded before use: %3A%2F%2F becomes "://".
        command("openurlwithbrowser?url=http%3A%2F%2Felsewhere.example%2Fa%3Fb%3Dc");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://elsewhere.example/a?b=c", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A javascript: URL starts no activity.
        command("openurlwithbrowser?url=javascript%3Aalert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uniqueIdLoadsTheDevicePageWithItsToken() throws Exception {
        // The command name is matched exactly as written here.
        command("android_unipue_id");
        // no IMEI here: the device id is "null" and the Wi-Fi MAC address, as getDeviceId() joins them
        String deviceId = null + ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress();
        // MD5 of the device id followed by the salt, padded to 32 hex digits, the same way as the
        // cookie signature.
        String token = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest((deviceId + "TOKEN_SALT_PLACEHOLDER").getBytes())));
        String[] urls = activity.getResources().getStringArray(R.array.customButtonURLs);
        // customButtonURLs[18] with deviceId and token appended, loaded through the endpoint.
        assertEquals(throughEndpoint(urls[18] + "?deviceId=" + deviceId + "&token=" + token), lastUrl());
    }
}
