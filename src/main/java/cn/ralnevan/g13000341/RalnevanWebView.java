/*
 * A WebView that runs JavaScript, sends URLs through an optional WebViewBridgePolicy and replaces
 * file-scheme pages with a message built from string resources. Its WebViewClient shows a progress
 * overlay when a page starts. On finish it loads the policy's preset script and hides the splash
 * the first time. onLoadResource ignores a repeat of the last custom-command URL until no command
 * has arrived for one second, while other resources go to the policy every time. loadUrl is
 * overridden so non-javascript URLs refresh the cookie and pass through the policy first.
 * setActivity must be called before the first page starts, because the overlay is added to the
 * activity's base layout.
 */
package cn.ralnevan.g13000341;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ralnevan.g13000341.local.Config;

import com.ralnevan.android.Ralnevan;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Stack;

public class RalnevanWebView extends WebView {

	/**
	 * Seeded from the clock in init and passed to Config.setCookie on every setCookie call.
	 */
	private Random mRand;
	private WebChromeClient mWebChromeClient;
	private Context mContext;
	private ShellAppClientActivity activity;

	//only use in private
	private WebViewBridgePolicy mPolicy = null;
	/**
	 * The last custom-command URL seen by onLoadResource; Priventer empties it one second after
	 * the latest command.
	 */
	private String lastUrlOnLoad = "";
    /**
     * Shared by all instances and bound to the Looper of the thread that first initializes this
     * class; Handler() throws if that thread has none.
     */
    private static Handler handler = new Handler();
    /**
     * Each web view has its own preventer.
     */
    private Runnable preventerRunnable = null;
    /**
     * Debounce window in milliseconds for repeated custom-command URLs.
     */
    private static int PREVENTER_INTERVAL = 1000;
    public Stack<String> backHistory,forwardHistory;
    private SACProgressDialog loadingDialog;
    private boolean splashHidden = false;
    private int screenHeight,screenWidth;
    View layout;
    private String TAG = "RalnevanWebView";

	public void setActivity(ShellAppClientActivity activity) {
		this.activity = activity;
	}
	public int getScreenHeight(){
    	return screenHeight;
    }
    public void setScreenSize(int h,int w){
    	screenHeight = h;
    	screenWidth = w;
    }
	public RalnevanWebView(Context context){
		super(context);
		// init takes the context directly because mContext is set only afterwards; the client
		// callbacks read mContext later, by which time it is set.
		init(context);
		mContext = context;
	}
	
	public RalnevanWebView(Context context, AttributeSet attrs){
		super(context,attrs);
		init(context);
		mContext = context;
	}
	
	public RalnevanWebView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init(context);
		mContext = context;
	}
	


	private void init(final Context context) {

        mRand = new Random(System.currentTimeMillis());

        // createInstance returns the existing instance if one was already made, so each new view
        // can call it.
        CookieSyncManager.createInstance(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginsEnabled(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(true);
        setVerticalScrollbarOverlay(true);


        mWebChromeClient = new ShellChromeClient();
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(new WebViewClient() {

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {

	            // For a file: URL the page is replaced by the message. For other URLs the cookie
	            // is refreshed, and the policy can claim the URL by returning true, so the WebView
	            // does not load it; false lets the WebView handle the URL itself.
	            Uri uri = Uri.parse(url);
	            if (uri.getScheme().equalsIgnoreCase("file")) {
	                setViewBlank(view);
	            }
	            else {
		            setCookie();

		            if( mPolicy != null ){
		                boolean ret = mPolicy.handleUrl(getContext(), view, url);
		                if(ret){
		                	return true;
		                }
		            }
	            }
	            
	            return false;
	        }
	        
	        @Override
	        public void onLoadResource(WebView view,String url ){
	            // Each command URL restarts the one-second timer. Example: a URL handled at t=0
	            // and repeated at 0.5 s is skipped and pushes the reset to 1.5 s. After that it is
	            // handled again. A different command URL is handled at once.
	            if(url.startsWith(WebViewBridgePolicy.CUSTOM_COMMAND_PREFIX)){
	                if( preventerRunnable == null ){
	                    preventerRunnable = new Priventer();
	                }else{
	                    handler.removeCallbacks(preventerRunnable);
	                }
	                handler.postDelayed(preventerRunnable,PREVENTER_INTERVAL);
	                if( !lastUrlOnLoad.equals(url) ){
			            Uri uri = Uri.parse(url);
			            if (uri.getScheme().equalsIgnoreCase("file")) {
			                setViewBlank(view);
			            }else{
	                        if( mPolicy != null ){
	                            mPolicy.handleUrl(getContext(), view, url);
	                        }
	                    }
	                }
	                lastUrlOnLoad = url;
	            }else{
		            // Non-command resources go to the policy on every load, without any debounce,
		            // and its return value is ignored.
		            Uri uri = Uri.parse(url);
		            if (uri.getScheme().equalsIgnoreCase("file")) {
		                setViewBlank(view);
		            }else{
                        if( mPolicy != null ){
                            mPolicy.handleUrl(getContext(), view, url);
                        }
                    }
	            }
	        }
	        
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
			    // The overlay is created on the first page start and reused with show() on later
			    // ones.
			    if(loadingDialog==null){
				    loadingDialog = new SACProgressDialog(getContext(),screenWidth, screenHeight);
				    activity.getBaseLayout().addView(loadingDialog);
			    }
			    else{
			    	loadingDialog.show();
			    	
			    }
			}
			@Override
            public void onPageFinished(WebView view, String url){
                if (mPolicy != null && !TextUtils.isEmpty(mPolicy.getPresetJS())) {
                    // The preset script goes through this view's loadUrl, so unless it starts with
                    // javascript: it is routed like any other URL.
                    view.loadUrl(mPolicy.getPresetJS());
                }
                mPolicy.deleteRemoteNotificationPayload();
                // The splash screen is hidden only on the first finished load; addView also sets
                // splashHidden, which stops this from happening.
                if(!splashHidden){
	            	 Ralnevan.hideSplashScreen();	
	            	splashHidden = true;
	            }
		        loadingDialog.dismiss();
			}
			@Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
                // A failing file: URL gets the message page; for any error the notification
                // payload is deleted and the overlay dismissed.
                Uri uri = Uri.parse(failingUrl);
                if (uri.getScheme().equalsIgnoreCase("file")) {

                    setViewBlank(view);
                }
                mPolicy.deleteRemoteNotificationPayload();
                loadingDialog.dismiss();
            }
        });
	}
	
    public void addView(){
        // Adds the splash layout to the activity's base layout, then re-adds the community icon so
        // it stays above the splash.
        layout = LayoutInflater.from(mContext).inflate(R.layout.splash,null);    	        
        activity.getBaseLayout().addView(layout);
		activity.getController().showIconOnTop();
        splashHidden = true;
    } 
    
    public void addStringUrl(String s){
		if(s.toLowerCase().startsWith("http://")||s.toLowerCase().startsWith("https://"))
		{
			try{
				String tmpUrl = AbstractConfig.getInstance(mContext).getEndpointURL()+"?url="+URLEncoder.encode(s,"UTF-8");
				loadUrl(tmpUrl);
			}catch(Exception e){
			}
		}
    }
    
    private class ShellChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            android.util.Log.d(TAG, "alert message is " + message);
            // A dialog that cannot be cancelled leaves OK as the only way out, and OK calls
            // result.confirm() so the page's script continues; returning true tells the WebView
            // the alert was handled here.
            new AlertDialog.Builder(mContext)
                .setTitle(R.string.js_dialog)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
            return true;
        }
    }
	@Override
	public void loadUrl(String url){
		
		if (!url.toLowerCase().startsWith("javascript:")) {

			setCookie();

			if (mPolicy != null) {
				boolean ret = mPolicy.handleUrl(getContext(), null, url);
				if (ret) {
					if (url.startsWith("file:///android_asset")) {
						super.loadUrl(url);
					}

					return;
				}
				super.loadUrl(url);
			}
			return;
		}

		super.loadUrl(url);
	}
	
	public void setWebViewBridgePolicy(WebViewBridgePolicy policy) {
		mPolicy = policy;
	}

	
	public void setCookie(){
		Config.setCookie(mRand, mContext);
	}
	
    public void setScalesToFit(boolean scalesToFit) {
        // When scalesToFit is false the settings are left as they are. If the private field is
        // missing or inaccessible, the public setter turns built-in zoom off instead.
        if (scalesToFit) { 
            WebSettings ws = this.getSettings(); 
            ws.setBuiltInZoomControls(true); 
            ws.setLoadWithOverviewMode(true); 

            // 内部フィールドを直接書き換えてズームコントロールを無効化する
            try { 
                Class<?> clazz = ws.getClass(); 
                Field nameField = clazz.getDeclaredField("mBuiltInZoomControls"); 
                nameField.setAccessible(true); 
                nameField.set(ws, false); 
            } catch (Exception e) {
                ws.setBuiltInZoomControls(false); 
            } 
        } 
    }
    
    /**
     * Runs one second after the latest command URL; clearing preventerRunnable makes the next
     * command create a fresh one.
     */
    private class Priventer implements Runnable{
        public void run() {
            lastUrlOnLoad = "";
            preventerRunnable = null;
            android.util.Log.v("Priventer", "Priventer End");
        }
    }
    
    private void setViewBlank(WebView view) {
    	// Loads the illegal_dialog_title and illegal_dialog_message strings, looked up by name and
    	// joined by a line break, as HTML with about:blank as the base URL.
    	view.loadDataWithBaseURL("about:blank", mContext.getString(getResources().getIdentifier("illegal_dialog_title","string", mContext.getPackageName()))+"<BR/>"+ mContext.getString(getResources().getIdentifier("illegal_dialog_message","string", mContext.getPackageName())), "text/html", "UTF-8", null);
    }
}
