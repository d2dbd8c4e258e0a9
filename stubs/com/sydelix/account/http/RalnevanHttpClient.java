/*
 * Stand-in for the platform SDK's HTTP client factory: a plain Apache HttpClient.
 */
package com.sydelix.account.http;

import org.apache.http.impl.client.DefaultHttpClient;

public class RalnevanHttpClient {
    public static DefaultHttpClient createHttpClient() {
        return new DefaultHttpClient();
    }
}
