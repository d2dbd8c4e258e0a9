/*
 * Keeps at most one header and one footer inside a base ViewGroup, each built by name through an
 * SACInflater loaded from the shellapp xml resource. showHeader and showFooter swap in the named
 * view and tag it with its name. They give its ImageView children the stored click listener, slide
 * it in only when nothing was shown before, and then put the community icon back on top. The hide
 * methods slide the view out and detach it, so the next show slides in again. The click listener
 * is applied only when a view is shown, so it has to be set before the show calls that should use
 * it.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.ralnevan.g13000341.local.Config;

import java.util.Iterator;

public class LayoutController {

    /**
     * All headers, footers, the web view, sound and the community icon come from this inflater.
     */
    private final SACInflater mInflater;

    // 基底となるlayout
    private final ViewGroup mBase;

    // 現在のheader
    private ViewGroup mCurrentHeader = null;

    // 現在のfooter
    private ViewGroup mCurrentFooter = null;

    // Buttonに設定されたOnClickListenerを保持しておく
    private View.OnClickListener mOnClickListener = null;

    public static final String TAG = LayoutController.class.getSimpleName();

    // コミュニティボタン
    private View mIcon =null;
    
    public static final int ICON_TOP_LEFT=1;
    public static final int ICON_TOP_RIGHT=2;
    public static final int ICON_BOTTOM_LEFT=3;
    public static final int ICON_BOTTOM_RIGHT=4;
    

    public LayoutController(Context context, ViewGroup base) {
        mInflater = new SACInflater(context);
        mBase = base;

        // initialize配置fileを読み込み
        try {
            // getIdentifier returns 0 when no resource matches the name; any exception from the
            // lookup or initialize is dropped and construction continues.
            int id = context.getResources().getIdentifier("shellapp", "xml",
                    context.getPackageName());
            mInflater.initialize(id);
        } catch (Exception e) {
            // shellapp.xmlが無い場合
        }
    }

    public RalnevanWebView getWebView() {
        // Delegates to the inflater; the controller keeps no reference to the returned view.
        return mInflater.inflateWebView();
    }

    public final SACLayout getSACLayout() {
        return mInflater.getLayout();
    }
    
	public ViewGroup getHeader() {
		return mCurrentHeader;
	}
	
	public ViewGroup getFooter() {
		return mCurrentFooter;
	}
    

    public final SACSound getSACSound() {
        return mInflater.getSound();
    }

    // レイアウトを隠すメソッド
    public synchronized void hideHeader() {
        // Does nothing when no header is shown; otherwise the header is detached and forgotten, so
        // mCurrentHeader is null and the next showHeader slides in.
        if (mCurrentHeader != null) {
        	// The view is removed right away; its parent keeps drawing it until the slide-out ends.
        	hideHeaderAnimation(mCurrentHeader);
            mCurrentHeader.setVisibility(View.GONE);
            mBase.removeView(mCurrentHeader);
            mCurrentHeader = null;
        }
    }

    public synchronized void hideFooter() {
        if (mCurrentFooter != null) {
        	hideFooterAnimation(mCurrentFooter);
            mCurrentFooter.setVisibility(View.GONE);
            mBase.removeView(mCurrentFooter);
            mCurrentFooter = null;
        }
    }

    // レイアウトを表示するメソッド
    public synchronized void showHeader(final String name) {
    	// True only when no header is shown, so replacing one header with another swaps it without
    	// sliding.
    	boolean needAnimation = false;
        if (mCurrentHeader != null) {
            String currentName = (String) mCurrentHeader.getTag();
            if (currentName != null && currentName.equals(name)) {
                // すでに同じのが表示されている
                // Animationもさせない
                return;
            }
        } else {
        	//現在のheaderが無い場合のみ、Animationをさせる
        	needAnimation = true;
        }

        // An unknown name yields null, and the current header is hidden; e.g. showHeader with a
        // name the layout lacks clears the header.
        ViewGroup next = mInflater.inflateHeader(name);
        if (next == null) {
            hideHeader();

        } else {
            next.setTag(name);
            setButtonClickListener(next);
            // Adding the new view before removing the old one keeps a header attached at every
            // moment.
            mBase.addView(next);

            if (mCurrentHeader != null) {
                mCurrentHeader.setVisibility(View.GONE);
                mBase.removeView(mCurrentHeader);
            }
            mCurrentHeader = next;
            
            if( needAnimation ){
            	showHeaderAnimation(mCurrentHeader);
            }
            // Re-adding the icon after the new header has been added keeps the icon above it.
            showIconOnTop();
        }
    }

    public synchronized void showFooter(final String name) {
    	boolean needAnimation = false;
    	
        if (mCurrentFooter != null) {
            String currentName = (String) mCurrentFooter.getTag();
            if (currentName != null && currentName.equals(name)) {
                // すでに同じのが表示されている
                // Animationもさせない
                return;
            }
        } else{
        	//現在のfooterが無い場合のみ、Animationをさせる
        	needAnimation = true;
        }
        // Same flow as showHeader: a null result hides the footer, and a slide happens only when
        // no footer was shown.
        ViewGroup next = mInflater.inflateFooter(name);

        if (next == null) {
            hideFooter();

        } else {
            next.setTag(name);
            setButtonClickListener(next);
            
            mBase.addView(next);

            if (mCurrentFooter != null) {
                mCurrentFooter.setVisibility(View.GONE);
                mBase.removeView(mCurrentFooter);
            }
            mCurrentFooter = next;
            
            if( needAnimation ){
            	showFooterAnimation(mCurrentFooter);
            }
            showIconOnTop();
        }
    }
    
	private void showHeaderAnimation(ViewGroup vg){
		// Requires FrameLayout.LayoutParams on the view, or the cast throws ClassCastException.
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)vg.getLayoutParams();
		// The slide covers height plus top margin; e.g. height 100 and topMargin 20 start the
		// header at -120 px and move it to 0.
		int totalHeight = p.height + p.topMargin;
		slide(vg,totalHeight*-1,0,true);
	}
    
	private void hideHeaderAnimation(ViewGroup vg){
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)vg.getLayoutParams();
		int totalHeight = p.height + p.topMargin;
		slide(vg,0,totalHeight*-1,false);
	}
	
	private void showFooterAnimation(ViewGroup vg){
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)vg.getLayoutParams();
		// The offset is positive for a footer: with height 80 and bottomMargin 10 it starts 90 px
		// below its place and rises to 0.
		int totalHeight = p.height + p.bottomMargin;
		slide(vg,totalHeight,0,true);
	}
	
	private void hideFooterAnimation(ViewGroup vg){
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)vg.getLayoutParams();
		int totalHeight = p.height + p.bottomMargin;
		slide(vg,0,totalHeight,false);
	}
	
	
	private void slide( final ViewGroup vg,int start,int end, final boolean in ){
		// A sliding-in view is set INVISIBLE here and made VISIBLE only in onAnimationEnd; for a
		// slide-out, visibility is left to the caller.
		if(in)vg.setVisibility(View.INVISIBLE);
		// Padding is cleared on every slide, so padding from the inflated layout does not survive
		// the first animation.
		vg.setPadding(0,0,0,0);
		TranslateAnimation ta = new TranslateAnimation(0,0,start,end);
		ta.setDuration(800);
		// With fill-after off, the offset is dropped when the 800 ms animation ends and the view
		// draws at its laid-out position.
		ta.setFillAfter(false);
		ta.setFillBefore(true);
		ta.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(in)vg.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		vg.startAnimation(ta);
	}
    

    public synchronized void showDefaultHeader() {
        // Shows the first header in list order whose def flag is set; with no layout or no flagged
        // header, nothing changes.
        SACLayout layout = mInflater.getLayout();
        if (layout != null) {
            for (SACHeader h : layout.headers) {
                if (h.def) {
                    showHeader(h.name);
                    break;
                }
            }
        }
    }

    public synchronized void showDefaultFooter() {
        // Same as showDefaultHeader, but for the footers list.
        SACLayout layout = mInflater.getLayout();
        if (layout != null) {
            for (SACFooter f : layout.footers) {
                if (f.def) {
                    showFooter(f.name);
                    break;
                }
            }
        }
    }

    /*
     * 
     * 以下layoutにboundしたImageViewのOnClickListenerの設定
     */

    // Buttonに設定されたOnClickListenerのsetter
    public void setLayoutButtonOnClickListener(final View.OnClickListener listener) {
        // Only headers, footers and the icon shown after this call get the new listener; views
        // already shown keep the old one.
        mOnClickListener = listener;
    }

    private void setButtonClickListener(ViewGroup vg) {
        // xmlからviewを生成した際にレイアウトにaddしたbuttonのリスナ更新
        
        int count = vg.getChildCount();
        // Only direct children that are ImageViews are reached; nested ones keep their own
        // listeners. If no listener was set, null is passed.
        for (int i = 0; i < count; i++) {
            View v = vg.getChildAt(i);
            if (v != null) {
                if (v instanceof ImageView) {
                    v.setOnClickListener(mOnClickListener);
                }
            }
        }
    }
    
    /*
     * コミュニティアイコンの表示
     * 
     */
    public void addIconView( View icon,View.OnClickListener listener )
    {
    	// Placement within mBase is left to Config.addIconView.
    	Config.addIconView( mBase, icon, listener );
    }
    
    public void showIconOnTop(){
    	// The icon is inflated once and kept. Later calls detach the same view from mBase and hand
    	// it to addIconView again, with the listener current at that moment.
    	if(mIcon==null){
    		//generate commubutton
    		mIcon = mInflater.inflateCommunityButton();
    	}
    	else{
    		//一度意図的に紐付けをやり直さないとaddViewしない
    		mIcon.setVisibility(View.GONE);
    		mBase.removeView(mIcon);
    	}
    	
    	//add it and show
    	addIconView(mIcon,mOnClickListener);
    	mIcon.setVisibility(View.VISIBLE);
    }

}
