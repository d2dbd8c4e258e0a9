/*
 * Reports push notification events to a statistics endpoint as HTTP GET requests. Each public
 * method appends the URL-encoded notification id to a fixed URL for one event type: received in
 * the notification center, clicked there, popup shown, or popup clicked. requestUrl adds the user
 * agent and the WebView cookies, runs the request on a new client, and shuts that client down
 * afterwards. Because the calls block, the callers in this code run them on separate threads.
 * Failures are only logged or dropped.
 */
package com.sydelix.androidpn.client;

import android.webkit.CookieManager;

import com.sydelix.account.http.RalnevanHttpClient;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationCountRecord {
    private static final String TAG = "NotificationCountRecord";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String NOTIFICATION_CENTER_RECEIVED = "https://stats.example/_statistic?_action=pn_received&pn_id=";
    private static final String NOTIFICATION_CENTER_CLICKED = "https://stats.example/_statistic?_action=pn_actived&pn_id=";
    private static final String NOTIFICATION_BAR_SHOWED = "https://stats.example/_statistic?_action=pn_showed&pn_id=";
    private static final String NOTIFICATION_BAR_CLICKED = "https://stats.example/_statistic?_action=pn_clicked&pn_id=";
    
    /* request url when push notification is posted to the notification center */
    public static void requestNotificationCenterReceived(String pnId){
        
        try {
            // URLEncoder does form encoding, which turns spaces into "+", so these are rewritten
            // as "%20". For example, id "a b" becomes "a%20b", while a literal "+" was already
            // encoded as "%2B" and is left alone. UTF-8 is supported on every Java platform, so
            // the catch is not expected to run.
            String url = NOTIFICATION_CENTER_RECEIVED +URLEncoder.encode(pnId, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
    }
    
    /* request url when push notification is clicked in the notification center */
    public static void requestNotificationCenterClicked(String pnId){
        
        try {
            String url = NOTIFICATION_CENTER_CLICKED +URLEncoder.encode(pnId, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
    }
    
    /* request url when push notification popup is shown in the app */
    public static void requestNotificationBarShowed(String pnId){
        
        try {
            String url = NOTIFICATION_BAR_SHOWED +URLEncoder.encode(pnId, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
    
    /* request url when push notification popup is clicked in the app */
    public static void requestNotificationBarClicked(String pnId){
        
        try {
            String url = NOTIFICATION_BAR_CLICKED +URLEncoder.encode(pnId, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
    }
    
    private static void requestUrl(String url){
        HttpGet httpGet = new HttpGet(url);
        // GlobalVAR.userAgent is sent so the request identifies itself like the app's other HTTP
        // calls.
        httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);

        HttpResponse response;
        DefaultHttpClient httpClient = RalnevanHttpClient.createHttpClient();

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are taken from the WebView CookieManager for the app's cookie domain and may
            // be null; only whether they are present is logged, not their value.
            String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
            MLog.d(TAG, "wdp--doHttpsGet url: " + url);
            MLog.i(TAG, "wdp--cookieStr set: " + (cookieStr != null));
            httpGet.setHeader("Cookie", cookieStr);

            response = executeHttpRequest(httpClient, httpGet);

            MLog.d(TAG, "executed HttpsGet for: " + httpGet.getURI().toString());

            // A 302 response is accepted silently and any other status is only logged; in both
            // cases nothing is returned or retried.
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    break;
                default:
                    MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
                    return;
                }
        } catch (IOException e) {
            // I/O failures are swallowed, so a lost statistics request is never reported to the
            // caller.
            return;
        } finally {
            // Each call builds its own client, so its connection manager is shut down here on
            // every path.
            httpClient.getConnectionManager().shutdown();
        }        
    }
    
    private static HttpResponse executeHttpRequest(DefaultHttpClient httpClient, HttpRequestBase httpRequest)
            throws IOException {
        MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());
        try {
            // Expired pooled connections are closed before executing. On an I/O error the request
            // is aborted to release its connection, and the exception is rethrown to requestUrl,
            // which drops it.
            httpClient.getConnectionManager().closeExpiredConnections();
            return httpClient.execute(httpRequest);

        } catch (IOException e) {
            httpRequest.abort();
            throw e;
        }
    }
}
