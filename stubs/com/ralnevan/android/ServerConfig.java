/*
 * Stand-in for the platform SDK's server settings: what Ralnevan.initialize was given. Until then
 * getInstance throws, as the platform's does before it has started.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public class ServerConfig {

    private static ServerConfig instance = null;

    private final Ralnevan.Region region;
    public final Ralnevan.ServerMode serverMode;
    public final String appId;
    public final String consumerKey;
    public final String consumerSecret;

    private ServerConfig(Ralnevan.Region region, Ralnevan.ServerMode serverMode, String appId,
            String consumerKey, String consumerSecret) {
        this.region = region;
        this.serverMode = serverMode;
        this.appId = appId;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    static void start(Ralnevan.Region region, Ralnevan.ServerMode serverMode, String appId,
            String consumerKey, String consumerSecret) {
        instance = new ServerConfig(region, serverMode, appId, consumerKey, consumerSecret);
    }

    public static ServerConfig getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("The platform has not started");
        }
        return instance;
    }

    public Ralnevan.Region getRegion() {
        return region;
    }
}
