/*
 * Inflates the board_view layout once, when the view is constructed, and attaches it in
 * layoutSubviews at the given width and height. The layout is added with no parent, so only the
 * size passed to layoutSubviews fixes its extent.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class HaveBoardView extends WGFAbsoluteLayout{
	private View layout;
	private int screenWidth,screenHeight;
	public HaveBoardView(Context context) {
		super(context);
		createView(context);
	}
	
	protected void createView(Context context) {
		layout = LayoutInflater.from(context).inflate(R.layout.board_view, null);
	}
	
	public void layoutSubviews(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		
		WGFAbsoluteLayout.LayoutParams vp= new WGFAbsoluteLayout.LayoutParams(screenWidth, screenHeight);
		// The RelativeLayout params take their width and height from vp.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vp);

	    addView(layout, lp);
	}
}
