/*
 * Shows a popup menu of eighteen image buttons in a four-column grid, plus a close button, over a
 * full-screen background view placed in the host activity's base layout. The constructor adds the
 * background, has createView build the buttons and wire their listeners, then calls layoutSubviews
 * to size and place everything and set the popup's content. displayPage opens the popup under the
 * activity header. Each grid button adds a URL from Config to the activity's web view and calls
 * dismissPage, which removes the background and closes the popup; a close-button or background
 * click only dismisses.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.ralnevan.g13000341.WGFImageButton.State;
import cn.ralnevan.g13000341.WGFImageButton.UnsupportedStateException;
import cn.ralnevan.g13000341.local.Config;

import java.io.IOException;

/**
 * this view group is used for scale page
 */
public class CustomViewGroup extends PopupWindow
{
	/**
	 * Host activity: supplies the base layout that holds the background, the header the popup
	 * opens under, the footer height, and the web view that button clicks load URLs into.
	 */
	private ShellAppClientActivity dashboardVC;
	/**
	 * Full-screen view placed behind the popup; a click on it dismisses the page, and dismissPage
	 * removes it from the base layout again.
	 */
	private HaveBoardView haveBoardView; //背景
	
	/**
	 * Content view of the popup; holds all nineteen buttons, placed by the layout params that
	 * layoutSubviews assigns.
	 */
	private WGFAbsoluteLayout layout;
	private WGFImageButton closeButton;// to dimiss the scale page
	/**
	 * button01 to button18 form the grid in row order, four per row, and buttonNN opens
	 * Config.getCustomButtonURL(NN - 1).
	 */
	private WGFImageButton button01;
	private WGFImageButton button02;
	private WGFImageButton button03;
	private WGFImageButton button04;
	private WGFImageButton button05;
	private WGFImageButton button06;
	private WGFImageButton button07;
	private WGFImageButton button08;
	private WGFImageButton button09;
	private WGFImageButton button10;
	private WGFImageButton button11;
	private WGFImageButton button12;
	private WGFImageButton button13;
	private WGFImageButton button14;
	private WGFImageButton button15;
	private WGFImageButton button16;
	private WGFImageButton button17;
	private WGFImageButton button18;
	/**
	 * Screen size given by the caller; used for the background frame and to derive W and H.
	 */
	int screenWidth,screenHeight;
	private Context context;
	/**
	 * Popup width and height, computed in the constructor and passed to layoutSubviews; W also
	 * centres the popup in displayPage.
	 */
	int W ;
	int H ;
	/**
	 * Footer and header heights, read once in the constructor.
	 */
	int footH,headerH;
	/**
	 * create view
	 * @param context
	 */
	public CustomViewGroup(Context context,ShellAppClientActivity vc,int screenWidth_,int screenHeight_)
	{	
		super(context);

		screenHeight = screenHeight_;
		screenWidth = screenWidth_;
		
		this.context = context;
		this.dashboardVC = vc;
		
		//加入背景
		haveBoardView = new HaveBoardView(context);
		// The background joins the activity's base layout rather than the popup, so dismissPage
		// has to remove it or it stays on screen after the popup closes.
		dashboardVC.getBaseLayout().addView(haveBoardView);
		haveBoardView.setVisibility(View.VISIBLE);
		// Create the buttons and their layout
		createView(context);
		
		// 98% of the screen width in integer math: 1080 gives 1058.
		W = screenWidth * 98 / 100; 
		headerH = vc.getHeader().getHeight();
		footH = vc.getFooter().getHeight();
		
		 // Integer division comes first: footH 90 gives 90 / 6 * 5 = 75, so with screenHeight 1280
		 // and headerH 100, H = 1280 - 75 - 100 = 1105. Heights read before the header or footer
		 // is laid out are 0.
		 H = screenHeight - footH / 6 * 5 - headerH;
		 layoutSubviews(W,H);
      
		// Outside touches are not routed to the popup; dismissal on a tap outside it comes from
		// the background's click listener.
		setOutsideTouchable(false);
		// The background covers the whole screen, so a tap anywhere outside the popup lands on it.
		haveBoardView.setFrameInParent(0, 0, screenWidth, screenHeight);
		haveBoardView.layoutSubviews(screenWidth, screenHeight);
		haveBoardView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view) {
				dismissPage();
				
			}});
	}

	/**
	 * create all the buttons included in this view group
	 * @param context
	 */
	protected void createView(Context context)
	{
		// Create base layout
		layout = new WGFAbsoluteLayout(context);
		
		closeButton = new WGFImageButton(context);
		
		button01 = new WGFImageButton(context);
        
		button02 = new WGFImageButton(context);
		
		button03 = new WGFImageButton(context);
		
		button04 = new WGFImageButton(context);
		
		button05 = new WGFImageButton(context);
		
		button06 = new WGFImageButton(context);
		
		button07 = new WGFImageButton(context);
		
		button08 = new WGFImageButton(context);
		
		button09 = new WGFImageButton(context);
		
		button10 = new WGFImageButton(context);
		
		button11 = new WGFImageButton(context);
		
		button12 = new WGFImageButton(context);
		
		button13 = new WGFImageButton(context);
		
		button14 = new WGFImageButton(context);
		
		button15 = new WGFImageButton(context);
		
		button16 = new WGFImageButton(context);
		
		button17 = new WGFImageButton(context);
		
		button18 = new WGFImageButton(context);
		
		

		// Each button gets its _on image for Normal and its _off image for Pressed. All loads
		// share one try, so when one throws, the loads after it are skipped and the error is only
		// printed.
		try
		{
			button01.loadImage("scale_player_on.png", State.Normal);
			button01.loadImage("scale_player_off.png", State.Pressed);
			button02.loadImage("scale_formation_on.png", State.Normal);
			button02.loadImage("scale_formation_off.png", State.Pressed);
			button03.loadImage("scale_club_on.png", State.Normal);
			button03.loadImage("scale_club_off.png", State.Pressed);
			button04.loadImage("scale_league_matches_on.png", State.Normal);
			button04.loadImage("scale_league_matches_off.png", State.Pressed);
			button05.loadImage("scale_shop_on.png", State.Normal);
			button05.loadImage("scale_shop_off.png", State.Pressed);
			button06.loadImage("scale_player_integral_on.png", State.Normal);
			button06.loadImage("scale_player_integral_off.png", State.Pressed);
			button07.loadImage("scale_card_fragment_on.png", State.Normal);
			button07.loadImage("scale_card_fragment_off.png", State.Pressed);
			button08.loadImage("scale_collect_box_on.png", State.Normal);
			button08.loadImage("scale_collect_box_off.png", State.Pressed);
			button09.loadImage("scale_friend_on.png", State.Normal);
			button09.loadImage("scale_friend_off.png", State.Pressed);
			button10.loadImage("scale_present_on.png", State.Normal);
			button10.loadImage("scale_present_off.png", State.Pressed);
			button11.loadImage("scale_transaction_on.png", State.Normal);
			button11.loadImage("scale_transaction_off.png", State.Pressed);
			button12.loadImage("scale_wish_on.png", State.Normal);
			button12.loadImage("scale_wish_off.png", State.Pressed);
			button13.loadImage("scale_school_on.png", State.Normal);
			button13.loadImage("scale_school_off.png", State.Pressed);
			button14.loadImage("scale_illustrated_handbook_on.png", State.Normal);
			button14.loadImage("scale_illustrated_handbook_off.png", State.Pressed);
			button15.loadImage("scale_statistical_data_on.png", State.Normal);
			button15.loadImage("scale_statistical_data_off.png", State.Pressed);
			button16.loadImage("scale_help_on.png", State.Normal);
			button16.loadImage("scale_help_off.png", State.Pressed);
			button17.loadImage("scale_update_notice_on.png", State.Normal);
			button17.loadImage("scale_update_notice_off.png", State.Pressed);
			button18.loadImage("scale_home_on.png", State.Normal);
			button18.loadImage("scale_home_off.png", State.Pressed);
			closeButton.loadImage("scale_close_on.png", State.Normal);
			closeButton.loadImage("scale_close_off.png", State.Pressed);
		}
		catch (UnsupportedStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	
		// Add buttons to the layout
		layout.addView(button01);
		layout.addView(button02);
		layout.addView(button03);
		layout.addView(button04);
		layout.addView(button05);
		layout.addView(button06);
		layout.addView(button07);
		layout.addView(button08);
		layout.addView(button09);
		layout.addView(button10);
		layout.addView(button11);
		layout.addView(button12);
		layout.addView(button13);
		layout.addView(button14);
		layout.addView(button15);
		layout.addView(button16);
		layout.addView(button17);
		layout.addView(button18);
		// Every button exists by this point, which setCustomEventHandlers needs because it sets a
		// listener on each of them.
		layout.addView(closeButton);
		
	
		// Configuration of the button actions
		setCustomEventHandlers();
		
	}
	
	/**
	 * animation in
	 */
	public void displayPage()
	{
		// The logged y offset is not applied; the popup is shown directly under the header with
		// vertical offset 0.
		Log.i("test"," x = " + (dashboardVC.screenWidth -W)/2 + "y = " + (dashboardVC.screenHeight-dashboardVC.getHeader().getHeight()-dashboardVC.getFooter().getHeight()-H)/3);
		// The x offset centres the popup using the activity's own screenWidth: 1080 and W 1058
		// give (1080 - 1058) / 2 = 11.
		showAsDropDown(dashboardVC.getHeader(), (dashboardVC.screenWidth -W)/2, 0);
	}

	/**
	 * animation out
	 */
	public void dismissPage()
	{
		// Order: the background leaves the base layout, its drawables lose their callbacks, then
		// the popup closes. Every grid button and the close button end up here.
		dashboardVC.getBaseLayout().removeView(haveBoardView);
		unbindDrawables(haveBoardView);
		dismiss();
	}

	/**
	 * this method is used to layout all the views
	 * @param w
	 * @param h
	 */
	public void layoutSubviews(int w,int h)
	{
		//相对于 html5设计稿，按钮大小，募间距，边间距
		float df = 529;
		
		//按钮大小
		int bWidth = (int) (100f*(w/df));
		// Every size is a value from the 529-wide design scaled by w / 529, heights included, so w
		// = 529 gives factor 1: buttons 100x111, side borders 50, top border 30, bottom border 60.
		int bHeight = (int)(111f*(w/df));
		int hBorder = (int) (50f*(w/df));
		int vBorder = (int) (30f*(w/df));
		int boBorder = (int) (60f*(w/df));
		// Four equal columns between the side borders, each button centred in its cell: w 529
		// gives wUnit (529 - 100) / 4 = 107, x1 = (107 - 100) / 2 + 50 = 53, then x2 160, x3 267,
		// x4 374.
		int wUnit= (w-2*hBorder)/4;
		// Five rows share the height left after the top and bottom borders: h 700 gives hUnit (700
		// - 30 - 60) / 5 = 122 and y1 = (122 - 111) / 2 + 30 = 35, then 157, 279, 401, 523. If
		// hUnit is smaller than bHeight the centring offset turns negative and rows overlap.
		int hUnit = (h-vBorder-boBorder)/5;
		
		int x1 = (wUnit-bWidth)/2 +hBorder;
		int x2 = wUnit+(wUnit-bWidth)/2+hBorder;
		int x3 =( 2*wUnit+ (wUnit-bWidth)/2+hBorder);
		int x4 = (3*wUnit+ (wUnit-bWidth)/2+hBorder);
		
		int y1 = (hUnit-bHeight)/2+vBorder;
	
		int y2 = hUnit+(hUnit-bHeight)/2+vBorder;
		int y3 = 2*hUnit+(hUnit-bHeight)/2+vBorder;
		int y4 = 3*hUnit+(hUnit-bHeight)/2+vBorder;
		int y5 = 4*hUnit+(hUnit-bHeight)/2+vBorder;
		
		
		
		
		int cwidth = (int)(78f*(w/df));
		int cHeight = (int)(79f*(w/df));
		// The close button is centred horizontally and rests on the bottom edge: w 529 and h 700
		// give a 78x79 button at (225, 621).
		int cx = (w-cwidth)/2;
		int cy = h-cHeight;
		
		// Cells fill left to right: buttons 1 to 16 take four full rows, while 17 and 18 take only
		// the first two cells of the fifth row.
		button01.setLayoutParams(new WGFViewRect(x1, y1, bWidth, bHeight).getLayoutParams());
		button02.setLayoutParams(new WGFViewRect(x2, y1, bWidth, bHeight).getLayoutParams());
		button03.setLayoutParams(new WGFViewRect(x3, y1, bWidth, bHeight).getLayoutParams());
		button04.setLayoutParams(new WGFViewRect(x4, y1, bWidth, bHeight).getLayoutParams());
		button05.setLayoutParams(new WGFViewRect(x1, y2, bWidth, bHeight).getLayoutParams());
		button06.setLayoutParams(new WGFViewRect(x2, y2, bWidth, bHeight).getLayoutParams());
		button07.setLayoutParams(new WGFViewRect(x3, y2, bWidth, bHeight).getLayoutParams());
		button08.setLayoutParams(new WGFViewRect(x4, y2, bWidth, bHeight).getLayoutParams());
		button09.setLayoutParams(new WGFViewRect(x1, y3, bWidth, bHeight).getLayoutParams());
		button10.setLayoutParams(new WGFViewRect(x2, y3, bWidth, bHeight).getLayoutParams());
		button11.setLayoutParams(new WGFViewRect(x3, y3, bWidth, bHeight).getLayoutParams());
		button12.setLayoutParams(new WGFViewRect(x4, y3, bWidth, bHeight).getLayoutParams());
		button13.setLayoutParams(new WGFViewRect(x1, y4, bWidth, bHeight).getLayoutParams());
		button14.setLayoutParams(new WGFViewRect(x2, y4, bWidth, bHeight).getLayoutParams());
		button15.setLayoutParams(new WGFViewRect(x3, y4, bWidth, bHeight).getLayoutParams());
		button16.setLayoutParams(new WGFViewRect(x4, y4, bWidth, bHeight).getLayoutParams());
		button17.setLayoutParams(new WGFViewRect(x1, y5, bWidth, bHeight).getLayoutParams());
		button18.setLayoutParams(new WGFViewRect(x2, y5, bWidth, bHeight).getLayoutParams());
		
		closeButton.setLayoutParams(new WGFViewRect(cx, cy, cwidth, cHeight).getLayoutParams());
		
		
		Resources resources=context.getResources();
		
		// The popup's background, size, content view and animation are all set in this method, so
		// it must run before displayPage shows the popup.
		Drawable d=resources.getDrawable(R.drawable.scalebg4);

		setBackgroundDrawable(d);
		setHeight(h);
		setWidth(w);
		setContentView(layout);
		
		
		// Set the popup's exit/enter animation
		setAnimationStyle(R.style.PopupAnimation);
		
	}

	/**
	 * set the button actions
	 */
	public void setCustomEventHandlers()
	{
		// Each grid button queues its URL from Config by zero-based index (button01 uses 0,
		// button18 uses 17) on the activity's web view before closing the page.
		button01.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(0));
				dismissPage();
			}

		});
		button02.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(1));
				dismissPage();
			}

		});
		
		button03.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(2));
				dismissPage();
			}

		});
		
		
		button04.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(3));
				dismissPage();
			}

		});
		
		button05.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(4));
				dismissPage();
			}

		});
		
		
		button06.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(5));
				dismissPage();
			}

		});
		
		
		button07.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(6));
				dismissPage();
			}

		});
		
		
		button08.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(7));
				dismissPage();
			}

		});
		
		
	button09.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(8));
				dismissPage();
			}

		});	
		
	
button10.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(9));
				dismissPage();
			}

		});	
	
button11.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(10));
				dismissPage();
			}

		});	
	
button12.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(11));
				dismissPage();
			}

		});	
	

button13.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(12));
				dismissPage();
			}

		});	
	

button14.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(13));
				dismissPage();
			}

		});	
	
	button15.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(14));
				dismissPage();
			}

		});	
	
button16.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(15));
				dismissPage();
			}

		});	
	
	
button17.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(16));
				dismissPage();
			}

		});	
	
button18.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dashboardVC.getWebView().addStringUrl(Config.getCustomButtonURL(17));
				dismissPage();
			}

		});	
	
	
		// The close button only dismisses; it queues no URL.
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dismissPage();
			}

		});
	}


	  /***********************
	   * unbind Drawables 
	   *********************/
    private void unbindDrawables(View view)   
    {   
        // Clears the view's background callback, then for a group recurses into each child before
        // removing all of them, so the whole subtree is detached from its drawables.
        if (view.getBackground() != null)    
        {   
            view.getBackground().setCallback(null);    
        }   
        if (view instanceof ViewGroup)    
        {   
            // Children are visited before removeAllViews empties the group, because getChildAt can
            // only reach children still attached.
            for (int i=0; i<((ViewGroup)view).getChildCount(); i++)    
            {   
                unbindDrawables(((ViewGroup)view).getChildAt(i));  
            }   
            ((ViewGroup)view).removeAllViews();  
        }   
      }  
	   
	
	
}
