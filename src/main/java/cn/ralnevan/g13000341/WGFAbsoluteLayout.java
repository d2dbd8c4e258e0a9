/*
 * Positions widgets inside an AbsoluteLayout. setFrameInParent gives the layout itself a top-left
 * anchored box in a FrameLayout, using its margins as offsets. The nested params reorder x, y,
 * width, height into the superclass's width, height, x, y order.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

/**
 * Absolute layout whose params take the position first. setFrameInParent places the layout itself
 * inside the activity's FrameLayout.
 */
@SuppressWarnings("deprecation")
public class WGFAbsoluteLayout extends AbsoluteLayout {

	public WGFAbsoluteLayout(Context context) {
		super(context);
	}

	public void setFrameInParent(int x, int y, int width, int height) {
		// With top-left gravity, the margins act as coordinates: (10, 20, 100, 50) gives a 100 by
		// 50 box whose corner sits at 10, 20.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {

		public LayoutParams(int x, int y, int width, int height) {
			super(width, height, x, y);
		}

		/**
		 * Places the child at the origin.
		 */
		public LayoutParams(int width, int height) {
			super(width, height, 0, 0);
		}
	}
}
