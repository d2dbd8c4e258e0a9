/*
 * Turns a map of string layout attributes into pixel insets and flags for a web view, and derives
 * the view's width and height by subtracting those insets from the display size passed in.
 */
package cn.ralnevan.g13000341;

import android.text.TextUtils;

import java.util.Map;

public class SACWebView {
	private static final String TOP = "top";
	private static final String LEFT = "left";
	private static final String BOTTOM = "bottom";
	private static final String RIGHT = "right";
	private static final String SCALESTOFIT = "scalesToFit";
	private static final String BACKKEYTOEXIT = "backkeyToExit";
	public static final String WEBVIEW_TAG = "webview";

	public static final String TAG = SACWebView.class.getSimpleName();
	
	public int top, left, bottom, right;
	public int width, height;
	public boolean scalesToFit, backkeyToExit;

	public SACWebView(Map<String, String> attr, int dispWidth, int dispHeight) {
		String _top = attr.get(TOP);
		String _left = attr.get(LEFT);
		String _bottom = attr.get(BOTTOM);
		String _right = attr.get(RIGHT);
		String _scalesToFit = attr.get(SCALESTOFIT);
		String _backkeyToExit = attr.get(BACKKEYTOEXIT);
		
		// A missing or empty attribute gives an inset of 0; each of the four insets, top and
		// bottom included, is converted against the display width.
		top = TextUtils.isEmpty(_top) ? 0 : SACLayout.getPix(_top, dispWidth);
		left = TextUtils.isEmpty(_left) ? 0 : SACLayout.getPix(_left, dispWidth);
		bottom = TextUtils.isEmpty(_bottom) ? 0 : SACLayout.getPix(_bottom, dispWidth);
		right = TextUtils.isEmpty(_right) ? 0 : SACLayout.getPix(_right, dispWidth);
		// Boolean.valueOf yields true only for "true" in any letter case, so any other text gives
		// false.
		scalesToFit = TextUtils.isEmpty(_scalesToFit) ? false : Boolean.valueOf(_scalesToFit);
		backkeyToExit = TextUtils.isEmpty(_backkeyToExit) ? false : Boolean.valueOf(_backkeyToExit);
		
        // For example, with dispWidth 480, left 10 and right 20, width is 450; insets larger than
        // the display give a negative size.
        width = dispWidth - right - left;
        height = dispHeight - top - bottom;
	}
}
