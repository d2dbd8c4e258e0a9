/*
 * Holds the display metrics and a density-based status bar height in static state that init fills
 * from an activity's default display, after which the getters read it. Rect maps can also be
 * converted key by key into screen-sized rects.
 */
package cn.ralnevan.g13000341;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class ScreenUtils {
    /**
     * Stays null until init runs, so the getters below depend on init having been called first.
     */
    private static DisplayMetrics sDisplayMetrics;
    private static int statusBarHeight;
    
    // Status bar height in pixels for each screen density
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    
    public static void init(Activity activity) {
        sDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(sDisplayMetrics);
        
        // Only low, medium and high density get their own height; every other density takes the
        // medium value.
        switch (sDisplayMetrics.densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
            break;
            
        case DisplayMetrics.DENSITY_MEDIUM:
            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            break;
        
        case DisplayMetrics.DENSITY_HIGH:
            statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
            break;
            
        default:
            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            break;
        }
    }
    
    /**
     * Width and height come from the metrics captured at the last init call.
     */
    public static int getScreenWidth() {
        return sDisplayMetrics.widthPixels;
    }
    
    public static int getScreenHeight() {
        return sDisplayMetrics.heightPixels;
    }
    
    public static int getStatusBarHeight() {
        return statusBarHeight;
    }
    
    public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
        // The results go into a new map with the same keys, so the entries of the map passed in
        // are not replaced.
        HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();
        
        for (String key : rects.keySet()) {
            WGFViewRect rect = rects.get(key);
            // A null value for a key would throw here, since the conversion is called on it.
            rect = rect.convertWVGAtoScreenSize();
            
            newRects.put(key, rect);
        }
        
        return newRects;
    }
}
