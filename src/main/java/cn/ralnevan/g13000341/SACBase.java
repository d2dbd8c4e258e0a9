/*
 * Reads a box's top, left, width, height and bottom from string attributes, maps each through
 * SACLayout.getPix against the display width, and nudges the origin back when the box overflows
 * the display.
 */
package cn.ralnevan.g13000341;

import android.text.TextUtils;

import java.util.Map;

public abstract class SACBase {
	private static final String TOP = "top";
	private static final String LEFT = "left";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String BOTTOM = "bottom";

	public int top;
	public int left;
	public int width;
	public int height;
	public int bottom;

	/**
	 * Missing or empty attributes become 0; height and bottom are also scaled by dispWidth, while
	 * dispHeight is used only for the overflow check.
	 */
	public SACBase(Map<String, String> attr, int dispWidth, int dispHeight) {

		String topStr = attr.get(TOP);
		String leftStr = attr.get(LEFT);
		String widthStr = attr.get(WIDTH);
		String heightStr = attr.get(HEIGHT);
		String bottomStr = attr.get(BOTTOM);
		top = TextUtils.isEmpty(topStr) ? 0 : SACLayout.getPix(topStr,
				dispWidth);
		left = TextUtils.isEmpty(leftStr) ? 0 : SACLayout.getPix(leftStr,
				dispWidth);
		width = TextUtils.isEmpty(widthStr) ? 0 : SACLayout.getPix(widthStr,
				dispWidth);
		height = TextUtils.isEmpty(heightStr) ? 0 : SACLayout.getPix(heightStr,
				dispWidth);
		bottom = TextUtils.isEmpty(bottomStr) ? 0 : SACLayout.getPix(
				bottomStr, dispWidth);
		// pull the origin back one pixel when the box runs past the display edge
		if (top + height > dispHeight) {
			// Only one pixel is removed: with top 100, height 50 and dispHeight 140, top becomes
			// 99 and the box still ends at 149.
			top--;
		}
		if (left + width > dispWidth) {
			left--;
		}
	}

}
