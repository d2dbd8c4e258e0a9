/*
 * Settings for this build on top of AbstractConfig. The constructor turns the region string into
 * the platform's enum by exact name match, stores the cookie secret and derives the cookie's
 * domain from the endpoint. Static helpers serve the web view and the bars. setCookie signs a
 * fresh nonce. getCustomButtonURL indexes a string array. inflateCommunityButton sizes and anchors
 * the icon in a corner. openDocument looks up a page type in an asset properties file and hands
 * the URL to another app.
 */
package cn.ralnevan.g13000341.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.ralnevan.g13000341.AbstractConfig;
import cn.ralnevan.g13000341.R;
import cn.ralnevan.g13000341.SACCommunity;
import cn.ralnevan.g13000341.SACLayout;

import com.ralnevan.android.Ralnevan;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Random;

/**
 * This build's settings beside config.xml: region, cookie, market, community icon, the menu page's
 * URLs and the document pages.
 */
public class Config extends AbstractConfig {

    private static final String COOKIE_NAME = "shellapp";

    private static final String COOKIE_SECRET = "COOKIE_SECRET_PLACEHOLDER";

    private static final String MARKET_CODE = "default";

    // pageType -> URL, in the assets
    private static final String DOCUMENTS = "documents.properties";

    public Config(String appId, String serverType, String region, String whitelistURL,
                  String endpointURL, String gameServerURL) {
        super(appId, serverType, region, whitelistURL, endpointURL, gameServerURL);
        // Only an exact, case-sensitive constant name matches; any other string leaves the static
        // region as it was.
        for (Ralnevan.Region r : Ralnevan.Region.values()) {
            if (r.name().equals(region)) {
                AbstractConfig.region = r;
            }
        }
        cookieSecret = COOKIE_SECRET;
        // the cookie goes to the endpoint's site
        Uri endpoint = Uri.parse(endpointURL);
        domainContainer = endpoint.getScheme() + "://" + endpoint.getAuthority();
    }

    @Override
    public String getMarketCode() {
        return MARKET_CODE;
    }

    /**
     * Sets a fresh token, a random nonce signed with the cookie secret, before each load.
     */
    public static void setCookie(Random rand, Context context) {
        AbstractConfig config = AbstractConfig.getInstance(context);
        // Unsigned hex with no padding: -1 gives "ffffffffffffffff", 255 gives "ff".
        String nonce = Long.toHexString(rand.nextLong());
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // BigInteger with signum 1 keeps the digest positive. %032x restores any leading zero
            // bytes, so the signature is always 32 hex digits.
            String sign = String.format("%032x",
                    new BigInteger(1, md5.digest((nonce + config.getCookieSecret()).getBytes())));
            // The value is "shellapp=<nonce>.<sign>", so the server can recompute the signature
            // from the nonce and its own copy of the secret.
            CookieManager.getInstance().setCookie(config.getDomainContainer(),
                    COOKIE_NAME + "=" + nonce + "." + sign);
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, no cookie is set and the load goes on.
            e.printStackTrace();
        }
    }

    @Override
    public void openDocument(String pageType) {
        // The properties file is read again on each call from the activity in front.
        Activity activity = Ralnevan.getCurrentActivity();
        Properties documents = new Properties();
        try {
            InputStream input = activity.getAssets().open(DOCUMENTS);
            documents.load(input);
            input.close();
        } catch (IOException e) {
            // An unreadable file means no page opens.
            return;
        }
        String url = documents.getProperty(String.valueOf(pageType));
        // A page type with no entry starts nothing.
        if (url != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static String getCustomButtonURL(int index) {
        // The index is not checked: one past the array's end throws
        // ArrayIndexOutOfBoundsException.
        return Ralnevan.getCurrentActivity().getResources()
                .getStringArray(R.array.customButtonURLs)[index];
    }

    /**
     * The community icon, sized and placed in its corner as shellapp.xml says.
     */
    public static View inflateCommunityButton(Context context, SACLayout layout) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ralnevan_bar_icon_normal);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                layout.community.width, layout.community.height);
        // Any position other than the three named ones puts the icon top left.
        switch (layout.community.position) {
            case SACCommunity.POSITION_TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case SACCommunity.POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case SACCommunity.POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
        }
        icon.setLayoutParams(params);
        return icon;
    }

    public static void addIconView(ViewGroup base, View icon, View.OnClickListener listener) {
        // The listener is set before the icon is added.
        icon.setOnClickListener(listener);
        base.addView(icon);
    }
}
