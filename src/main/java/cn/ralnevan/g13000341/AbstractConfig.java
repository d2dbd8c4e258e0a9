package cn.ralnevan.g13000341;

import android.content.Context;

import cn.ralnevan.g13000341.local.Config;

import com.ralnevan.android.Ralnevan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Load some configuration items from config.xml in the assets folder
 */
public abstract class AbstractConfig {

    /**
     * Used only as a log tag; it is not final, but nothing here reassigns it.
     */
    private static String TAG = AbstractConfig.class.getSimpleName();

    /**
     * String of server type, defined in config.xml
     */
    public static final String SERVER_TYPE_PROD_SANDBOX = "sandbox";

    /**
     * String of server type, defined in config.xml
     */
    public static final String SERVER_TYPE_PROD_SERVICE = "production";

    /**
     * String of server type, defined in config.xml
     */
    public static final String SERVER_TYPE_DEV_SANDBOX = "dev_sandbox";

    /**
     * String of server type, defined in config.xml
     */
    public static final String SERVER_TYPE_DEV_SERVICE = "dev_production";

    /**
     * Key of config item - appid, defined in config.xml
     */
    private static final String APPID = "appId";

    /**
     * Key of config item - server type, defined in config.xml
     */
    private static final String SERVERTYPE = "serverType";

    /**
     * Key of config item - region, defined in config.xml
     */
    private static final String REGION = "region";

    /**
     * Key of config item - white list, defined in config.xml
     */
    private static final String WHITELIST = "whitelist";

    /**
     * Key of config item - endpoint, defined in config.xml
     */
    private static final String ENDPOINT = "endpoint";

    /**
     * Key of config item - gameserver, defined in config.xml
     */
    private static final String GAMESERVER = "gameserver";

    /**
     * One of Ralnevan Server Mode
     */
    private static Ralnevan.ServerMode serverMode = null;

    /**
     * One of Ralnevan Region
     */
    protected static Ralnevan.Region region = null;

    /**
     * Object of this class
     */
    private static AbstractConfig config = null;

    /**
     * Synchronized lock
     */
    private static Object lock = new Object();

    /**
     * Cookie secret
     */
    protected String cookieSecret;

    /**
     * The app domain container
     */
    protected String domainContainer;

    /**
     * Ralnevan game application id, load from config.xml
     */
    private final String appId;

    /**
     * String definition of Ralnevan Server Mode, load from config.xml, by assigning a string, developers can
     * choose which server mode is used.
     *
     * @see #SERVER_TYPE_PROD_SANDBOX
     * @see #SERVER_TYPE_PROD_SERVICE
     * @see #SERVER_TYPE_DEV_SANDBOX
     * @see #SERVER_TYPE_DEV_SERVICE
     */
    private final String serverType;

    /**
     * String definition of Ralnevan Region
     */
    private final String regionString;

    /**
     * White list URL, load from config.xml
     */
    private final String whiteListURL;

    /**
     * Endpoint URL, load from config.xml
     */
    private final String endpointURL;

    /**
     * Constructor
     *
     * @param appId         Ralnevan game application id
     * @param serverType    String definition of Ralnevan Server Mode
     * @param region        String definition of Ralnevan Region
     * @param whitelistURL  White list URL
     * @param endpointURL   Endpoint URL
     * @param gameServerURL Game server URL (not stored)
     */
    protected AbstractConfig(String appId, String serverType, String region, String whitelistURL,
                             String endpointURL, String gameServerURL) {
        // gameServerURL is accepted but dropped, so callers cannot read it back from this object.
        this.appId = appId;
        this.serverType = serverType;
        this.regionString = region;
        this.whiteListURL = whitelistURL;
        this.endpointURL = endpointURL;

    }

    /**
     * Get ralnevan appid
     *
     * @return ralnevan appid
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Get ralnevan server type
     *
     * @return ralnevan server type
     */
    public String getServerType() {
        return serverType;
    }

    /**
     * Get ralnevan server mode
     *
     * @return ralnevan server mode
     */
    public Ralnevan.ServerMode getServerMode() {
        return serverMode;
    }

    /**
     * Get ralnevan region
     *
     * @return ralnevan region
     */
    public Ralnevan.Region getRegion() {
        return region;
    }

    /**
     * Get ralnevan region string
     *
     * @return ralnevan region string
     */
    public String getRegionString() {
        return regionString;
    }

    /**
     * Get ralnevan whitelist URL
     *
     * @return ralnevan whitelist URL
     */
    public String getWhiteListURL() {
        return whiteListURL;
    }

    /**
     * Get ralnevan endpoint URL
     *
     * @return ralnevan endpoint URL
     */
    public String getEndpointURL() {
        return endpointURL;
    }

    /**
     * Get ralnevan cookies secret
     *
     * @return ralnevan cookies secret
     */
    public String getCookieSecret() {
        return cookieSecret;
    }

    /**
     * Get ralnevan domain container
     *
     * @return ralnevan domain container
     */
    public String getDomainContainer() {
        return domainContainer;
    }

    /**
     * Get instance of this class
     *
     * @param context Context
     * @return Instance of this class
     */
    public static AbstractConfig getInstance(Context context) {

        // The lock makes concurrent first calls share one load. If loading yields null, the field
        // stays null and the next call tries the asset again.
        synchronized (AbstractConfig.lock) {
            if (AbstractConfig.config == null) {
                // This also sets the static serverMode and mVersion, so those getters depend on
                // this having run once.
                AbstractConfig.config = AbstractConfig.loadConfigFromAsset(context);
            }
        }
        return AbstractConfig.config;
    }

    private static final int STATE_UNKNOWN = -1, STATE_APPID = 1, STATE_SERVERTYPE = 2,
            STATE_REGION = 3, STATE_WHITELIST = 4, STATE_ENDPOINT = 5, STATE_GAMESERVER = 6;

    /**
     * Load config.xml
     *
     * @param context Context
     * @return Object of AbstractConfig
     */
    private static AbstractConfig loadConfigFromAsset(Context context) {
        AbstractConfig ret = null;
        InputStream input = null;
        try {
            String appId = null, serverType = null, region = null;
            String whitelistURL = null, endpointURL = null, gameServerURL = null;
            input = context.getAssets().open("config.xml");
            if (null != input) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(input, "UTF-8");
                // State is set by a recognised start tag and cleared by any end tag. Only text
                // that directly follows one of these tags, before the next end tag, is captured.
                // Whitespace between elements arrives while state is STATE_UNKNOWN and is ignored.
                int state = STATE_UNKNOWN;
                int eventType = xpp.getEventType();
                String text;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        text = xpp.getName();
                        if (APPID.equals(text)) {
                            state = STATE_APPID;
                        } else if (SERVERTYPE.equals(text)) {
                            state = STATE_SERVERTYPE;
                        } else if (REGION.equals(text)) {
                            state = STATE_REGION;
                        } else if (WHITELIST.equals(text)) {
                            state = STATE_WHITELIST;
                        } else if (ENDPOINT.equals(text)) {
                            state = STATE_ENDPOINT;
                        } else if (GAMESERVER.equals(text)) {
                            state = STATE_GAMESERVER;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Clearing here keeps the text after a closing tag from overwriting the
                        // value just read.
                        state = STATE_UNKNOWN;
                    } else if (eventType == XmlPullParser.TEXT) {
                        switch (state) {
                            case STATE_APPID:
                                // getText returns the raw text with no trimming, so surrounding
                                // spaces or newlines inside the element stay in the value.
                                appId = xpp.getText();
                                break;
                            case STATE_SERVERTYPE:
                                serverType = xpp.getText();
                                // serverMode is a static shared by all instances. A serverType
                                // string matching none of the four constants leaves it unchanged,
                                // which is null on first load.
                                if (SERVER_TYPE_PROD_SANDBOX.equals(serverType)) {
                                    serverMode = Ralnevan.ServerMode.SANDBOX;
                                } else if (SERVER_TYPE_PROD_SERVICE
                                        .equals(serverType)) {
                                    serverMode = Ralnevan.ServerMode.PRODUCTION;
                                } else if (SERVER_TYPE_DEV_SANDBOX
                                        .equals(serverType)) {
                                    // dev_sandbox maps to ServerMode.UNKNOWN and dev_production to
                                    // ServerMode.RESERVED0. Any mode switch elsewhere must keep
                                    // this pairing.
                                    serverMode = Ralnevan.ServerMode.UNKNOWN;
                                } else if (SERVER_TYPE_DEV_SERVICE
                                        .equals(serverType)) {
                                    serverMode = Ralnevan.ServerMode.RESERVED0;
                                }
                                break;
                            case STATE_REGION:
                                region = xpp.getText();
                                break;
                            case STATE_WHITELIST:
                                whitelistURL = xpp.getText();
                                break;
                            case STATE_ENDPOINT:
                                endpointURL = xpp.getText();
                                break;
                        }
                    }
                    eventType = xpp.next();
                }
                // Config is the concrete subclass built here. Fields whose tags were absent are
                // passed as null.
                ret = new Config(appId, serverType, region, whitelistURL, endpointURL, gameServerURL);
            } else {
                // Returning here skips reading the VERSION asset, unlike the exception path, which
                // falls through to it.
                return ret;
            }
        } catch (Exception err) {
            // if exception raised, do not crash
        } finally {
            try {
                if (null != input)
                    input.close();
            } catch (Exception e2) {
            }
        }

        // VERSION is read even when config loading failed, so mVersion can be set while the
        // returned instance is null.
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            is = context.getAssets().open("VERSION");
            isr = new InputStreamReader(is);
            // Only one read of up to 256 chars is made. Content longer than that is cut off, the
            // JSON parse then fails, and mVersion keeps its previous value.
            char[] buffer = new char[256];
            isr.read(buffer);
            // The whole buffer is converted, including unfilled trailing chars after the data
            // actually read.
            String jsonString = new String(buffer);
            JSONObject json = new JSONObject(jsonString);
            String version = json.optString("version", null);
            // mVersion is only overwritten when the "version" key is present, so a file without it
            // keeps any earlier value.
            if (null != version) {
                mVersion = version;
            }
        } catch (Exception e) {
            // Unlike the config block, failures here are printed instead of silently swallowed.
            // Either way they never stop ret from being returned.
            e.printStackTrace();
        } finally {
            try {
                // is is closed before isr. Each close is guarded separately for null because
                // either open can fail first.
                if (null != is)
                    is.close();
                if (null != isr)
                    isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Open ralnevan document
     *
     * @param path Document path
     */
    public abstract void openDocument(String path);

    /**
     * Version read from the VERSION asset
     */
    private static String mVersion;

    /**
     * Returns the static value loaded with the first instance. It is null if VERSION was missing,
     * unreadable or had no "version" key.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * get market code
     *
     * @return The market code
     */
    public abstract String getMarketCode();

}
