/*
 * Parses a layout XML resource with a pull parser into a SACLayout model and a SACSound instance,
 * then builds Android views from that model on request. A stack of tag codes records where each
 * open element sits, so only the expected nesting produces model objects: shellapp, then layout or
 * sound, then webview, header, footer, community or sound, then buttons or music and sound
 * effects. Any other element is pushed as unknown, and its whole subtree is ignored. initialize
 * must run first: inflateHeader and inflateFooter read mLayout's lists directly.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.ralnevan.g13000341.local.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 采用类似Android的LayoutInflater机制，加载布局配置XML资源。
 */
public class SACInflater {

    public static final String SHELLAPP_TAG = "shellapp";

    /**
     * UNKNOWN marks an element that is ignored together with all its children; NONE sits at the
     * bottom of the stack, outside any element.
     */
    private static final int UNKNOWN = -1;
    private static final int NONE = 0;
    private static final int SHELLAPP = 1;
    private static final int LAYOUT = 2;
    private static final int WEBVIEW = 3;
    private static final int FOOTER = 4;
    private static final int HEADER = 5;
    private static final int BUTTON = 6;
    private static final int COMMUNITY = 7;
    /**
     * These codes only need to differ from each other, because they are used as switch labels, not
     * as an order.
     */
    private static final int MUSIC = 9;
    private static final int SOUND = 8;
    private static final int SOUNDEFFECT = 10;

    /*
     * 维护一个TAG-ID映射表，将XML文件的TAG映射为对应的ID，
     * 便于利用switch-case进行标签识别。
     */
    private static final HashMap<String, Integer> sTagIdMap = new HashMap<String, Integer>();

    static {
        // Tag names are matched case-sensitively; a name missing from this map becomes UNKNOWN.
        sTagIdMap.put(SHELLAPP_TAG, SHELLAPP);
        sTagIdMap.put(SACLayout.LAYOUT_TAG, LAYOUT);
        sTagIdMap.put(SACCommunity.COMMUNITY_TAG, COMMUNITY);
        sTagIdMap.put(SACWebView.WEBVIEW_TAG, WEBVIEW);
        sTagIdMap.put(SACHeader.HEADER_TAG, HEADER);
        sTagIdMap.put(SACFooter.FOOTER_TAG, FOOTER);
        sTagIdMap.put(SACButton.BUTTON_TAG, BUTTON);
        sTagIdMap.put("sound", SOUND);
        sTagIdMap.put("music", MUSIC);
        sTagIdMap.put("soundeffect", SOUNDEFFECT);
    }

    /* 用于获取按钮点击的声音、背景音乐等 */
    private SACSound sound = null;

    /**
     * Stays null until a sound element has been parsed in an accepted position.
     */
    public SACSound getSound() {
        return sound;
    }

    /* 程序上下文 */
    private final Context mContext;

    private SACLayout mLayout = null;

    /**
     * Stays null until initialize has met a layout element directly under shellapp.
     */
    public SACLayout getLayout() {
        return mLayout;
    }

    public SACInflater(Context context) {
        mContext = context;
    }

    /**
     * 加载指定的XML布局配置资源。
     */
    public void initialize(int xmlResourceId) throws XmlPullParserException,
            IOException {
        XmlResourceParser xpp;
        int eventType;
        String tag;
        Integer t;
        int tagId;
        int parent;
        // Each start tag clears and refills this one map, so anything that kept the map itself,
        // instead of reading values from it, would see the attributes of later tags.
        HashMap<String, String> attr = new HashMap<String, String>();
        Stack<Integer> stack = new Stack<Integer>();
        // Having NONE at the bottom lets peek work when the root element starts.
        stack.push(NONE);

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int dispWidth = disp.getWidth();
        int dispHeight = disp.getHeight();

        // A 25-unit status bar is assumed and scaled by screen density before being removed from
        // the height. At density 2.0 this is ceil(50.0) = 50, so a 1280-pixel-high display leaves
        // 1230.
        int statusBarHeight = 25;
        float density = mContext.getResources().getDisplayMetrics().density;
        int statusBarDisplayHeight = (int) Math.ceil(statusBarHeight * density);
        dispHeight = dispHeight - statusBarDisplayHeight;

        // Track the most recently opened footer and header, so that nested button elements are
        // attached to them.
        SACFooter currentFooter = null;
        SACHeader currentHeader = null;

        xpp = mContext.getResources().getXml(xmlResourceId);
        // Moves past the start of the document, so the loop begins at the first real event.
        xpp.next();
        eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = xpp.getName();
                t = sTagIdMap.get(tag);
                tagId = t != null ? t.intValue() : UNKNOWN;

                // The code of the enclosing element decides which children are accepted.
                parent = stack.peek().intValue();

                attr.clear();
                // Attributes are copied only when both the parent and this tag are known;
                // otherwise attr stays empty. The root tag's parent is NONE, not UNKNOWN, so it is
                // copied.
                if (parent != UNKNOWN && tagId != UNKNOWN) {
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        attr.put(xpp.getAttributeName(i),
                                xpp.getAttributeValue(i));
                    }
                }
                // Every branch pushes exactly one entry per start tag, which keeps the pops at end
                // tags in step with the nesting.
                switch (parent) {
                    case NONE:
                        if (tagId == SHELLAPP) {
                            stack.push(tagId);
                        } else {
                            // A root element other than shellapp makes the whole document be
                            // ignored.
                            stack.push(UNKNOWN);
                        }
                        break;
                    case SHELLAPP:
                        if (tagId == LAYOUT) {
                            stack.push(tagId);
                            // A second layout element replaces mLayout, dropping everything parsed
                            // into the first one.
                            mLayout = new SACLayout();
                        } else if (tagId == SOUND) {
                            stack.push(tagId);
                            sound = SACSound.getInstance(mContext);
                        } else {
                            stack.push(UNKNOWN);
                        }
                        break;
                    case LAYOUT:
                        if (tagId == WEBVIEW || tagId == FOOTER
                                || tagId == HEADER || tagId == COMMUNITY
                                || tagId == SOUND) {
                            switch (tagId) {
                                case WEBVIEW:
                                    // Only one web view is kept; a later webview element replaces
                                    // this one.
                                    mLayout.webview = new SACWebView(attr, dispWidth, dispHeight);
                                    stack.push(tagId);
                                    break;
                                case HEADER:
                                    currentHeader = new SACHeader(attr, dispWidth, dispHeight);
                                    mLayout.headers.add(currentHeader);
                                    stack.push(tagId);
                                    break;
                                case FOOTER:
                                    currentFooter = new SACFooter(attr, dispWidth, dispHeight);
                                    mLayout.footers.add(currentFooter);
                                    stack.push(tagId);
                                    break;
                                case COMMUNITY:
                                    mLayout.community = new SACCommunity(attr, dispWidth, dispHeight);
                                    stack.push(tagId);
                                    break;
                                // A sound tag under layout works like one at the shellapp level.
                                case SOUND:
                                    stack.push(tagId);
                                    sound = SACSound.getInstance(mContext);
                                    break;
                            }
                        } else {
                            stack.push(UNKNOWN);
                        }
                        break;
                    case FOOTER:
                        // currentFooter was set when this footer was pushed, so it is not null
                        // here.
                        if (tagId == BUTTON) {
                            currentFooter.buttons.add(new SACButton(attr, dispWidth, dispHeight));
                            stack.push(tagId);
                        } else {
                            stack.push(UNKNOWN);
                        }
                        break;
                    case HEADER:
                        if (tagId == BUTTON) {
                            currentHeader.buttons.add(new SACButton(attr, dispWidth, dispHeight));
                            stack.push(tagId);
                        } else {
                            stack.push(UNKNOWN);
                        }
                        break;
                    case SOUND:
                        // sound was assigned when the enclosing sound element was pushed, so the
                        // calls below have an instance.
                        if (tagId == MUSIC || tagId == SOUNDEFFECT) {
                            switch (tagId) {
                                case MUSIC:
                                    sound.addMusic(attr);
                                    stack.push(tagId);
                                    break;
                                case SOUNDEFFECT:
                                    sound.addSoundeffect(attr);
                                    stack.push(tagId);
                                    break;
                            }
                        } else {
                            stack.push(UNKNOWN);
                        }
                        break;
                    // Children of button, webview, community, music, soundeffect or unknown
                    // elements all land here and are ignored.
                    default:
                        stack.push(UNKNOWN);
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Pops the entry pushed by the matching start tag. UNKNOWN entries can stand for
                // any name, so only known entries are checked.
                int current = stack.pop().intValue();
                if (current != UNKNOWN) {
                    tag = xpp.getName();
                    t = sTagIdMap.get(tag);
                    tagId = t != null ? t.intValue() : UNKNOWN;
                    // A known entry must close with a tag of the same code; otherwise an
                    // IllegalStateException names the tag.
                    if (current != tagId) {
                        throw new IllegalStateException("Tag inconsistent: "
                                + tag);
                    }
                }
            }
            eventType = xpp.next();
        }

        xpp.close();
    }

    /**
     * 根据配置生成对应的WebView组件。
     */
    public RalnevanWebView inflateWebView() {
        // Returns null when no layout element or no webview element was parsed.
        RalnevanWebView wv = null;
        if (mLayout != null && mLayout.webview != null) {
            wv = new RalnevanWebView(mContext);

            wv.setScalesToFit(mLayout.webview.scalesToFit);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    mLayout.webview.width, mLayout.webview.height);
            // Top-left gravity makes the margins act as absolute left and top offsets inside a
            // FrameLayout parent.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = mLayout.webview.left;
            params.topMargin = mLayout.webview.top;
            wv.setLayoutParams(params);
        }
        return wv;
    }

    /**
     * 根据配置生成对应的社区按钮。
     */
    public View inflateCommunityButton() {
        // mLayout is passed as is and may be null if initialize found no layout element.
        return Config.inflateCommunityButton(mContext, mLayout);
    }

    /**
     * 根据标题栏名称填充对应的组件。
     */
    public FrameLayout inflateHeader(String name) {

        // Takes the first header whose name equals the argument. A null name throws
        // NullPointerException, and mLayout must already exist.
        SACHeader header = null;
        for (SACHeader h : mLayout.headers) {
            if (name.equals(h.name)) {
                header = h;
                break;
            }
        }

        if (header != null) {
            FrameLayout fl = new FrameLayout(mContext);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    header.width, header.height);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            fl.setLayoutParams(params);

            // Returning true consumes every touch on the bar, so touches there do not fall through
            // to views underneath.
            fl.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (!TextUtils.isEmpty(header.background)) {
                // Any exception from the lookup is swallowed, and the bar is left without a
                // background set here.
                try {
                    int resId = mContext.getResources().getIdentifier(
                            header.background, "drawable",
                            mContext.getPackageName());
                    fl.setBackgroundResource(resId);
                } catch (Exception e) {
                }
            }

            // The outer frame grows to cover every button's right and bottom edge. For a 640x100
            // header, a button at left 600 with width 80 raises maxWidth to 680, and one at top 90
            // with height 20 raises maxHeight to 110.
            int maxWidth = header.width;
            int maxHeight = header.height;
            for (SACButton button : header.buttons) {
                if (maxWidth <= button.left + button.width) {
                    maxWidth = button.left + button.width;
                }
                if (maxHeight <= button.top + button.height) {
                    maxHeight = button.top + button.height;
                }
            }
            FrameLayout baseFrameLayout = new FrameLayout(mContext);
            FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(
                    maxWidth, maxHeight);
            baseParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The outer frame carries the header margins; the bar and the buttons are placed
            // inside it.
            baseParams.topMargin = header.top;
            baseParams.leftMargin = header.left;

            baseFrameLayout.setLayoutParams(baseParams);

            // The bar is added first so the buttons, added after it, are drawn on top of it.
            baseFrameLayout.addView(fl);

            for (SACButton button : header.buttons) {
                // Buttons whose normal image cannot be resolved come back null and are skipped.
                ImageButton bt = inflateButton(button, Gravity.TOP);
                if (bt != null) {
                    baseFrameLayout.addView(bt);
                }
            }

            return baseFrameLayout;
        }
        return null;
    }

    /**
     * 根据底栏名称填充对应的组件。
     */
    public FrameLayout inflateFooter(String name) {

        // Same lookup as inflateHeader: the first footer with an equal name wins.
        SACFooter footer = null;
        for (SACFooter h : mLayout.footers) {
            if (name.equals(h.name)) {
                footer = h;
                break;
            }
        }

        if (footer != null) {
            FrameLayout fl = new FrameLayout(mContext);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    footer.width, footer.height);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            fl.setLayoutParams(params);

            // Consumes touches on the footer bar, as for the header.
            fl.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (!TextUtils.isEmpty(footer.background)) {
                try {
                    int resId = mContext.getResources().getIdentifier(
                            footer.background, "drawable",
                            mContext.getPackageName());
                    fl.setBackgroundResource(resId);
                } catch (Exception e) {
                }
            }

            // Unlike the header, height is measured from the bottom edge: a button with bottom 10
            // and height 120 on a 100-high footer makes maxHeight 130.
            int maxWidth = footer.width;
            int maxHeight = footer.height;
            for (SACButton button : footer.buttons) {
                if (maxWidth <= button.left + button.width) {
                    maxWidth = button.left + button.width;
                }
                if (maxHeight <= button.bottom + button.height) {
                    maxHeight = button.bottom + button.height;
                }
            }

            FrameLayout baseFrameLayout = new FrameLayout(mContext);
            FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(
                    maxWidth, maxHeight);

            // Bottom gravity anchors the outer frame to the parent's bottom, with bottomMargin
            // lifting it and leftMargin shifting it.
            baseParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            baseParams.bottomMargin = footer.bottom;
            baseParams.leftMargin = footer.left;

            baseFrameLayout.setLayoutParams(baseParams);

            baseFrameLayout.addView(fl);

            for (SACButton button : footer.buttons) {
                // Buttons are anchored to the bottom of the outer frame, so their bottom margins
                // apply.
                ImageButton bt = inflateButton(button, Gravity.BOTTOM);
                if (bt != null) {
                    baseFrameLayout.addView(bt);
                }
            }

            return baseFrameLayout;
        }
        return null;
    }

    /**
     * Builds one image button with pressed-state swapping and an optional click sound; returns
     * null when the normal image does not resolve.
     */
    private ImageButton inflateButton(SACButton button, int gravity) {

        ImageButton ib = new ImageButton(mContext);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                button.width, button.height);
        // In a FrameLayout, TOP gravity applies only topMargin vertically and BOTTOM gravity
        // applies only bottomMargin, so setting both margins is harmless.
        params.gravity = gravity | Gravity.LEFT;
        params.topMargin = button.top;
        params.leftMargin = button.left;
        params.bottomMargin = button.bottom;

        // The view tag carries the link target. The production service type uses href only; every
        // other server type prefers hrefSandbox and falls back to href when it is null.
        if (AbstractConfig.getInstance(mContext).getServerType()
                .equals(AbstractConfig.SERVER_TYPE_PROD_SERVICE)) {
            ib.setTag(button.href);
        } else if (AbstractConfig.getInstance(mContext).getServerType()
                .equals(AbstractConfig.SERVER_TYPE_PROD_SANDBOX)) {
            if (button.hrefSandbox != null) {
                ib.setTag(button.hrefSandbox);
            } else {
                ib.setTag(button.href);
            }
        } else {
            if (button.hrefSandbox != null) {
                ib.setTag(button.hrefSandbox);
            } else {
                ib.setTag(button.href);
            }
        }

        ib.setBackgroundColor(Color.TRANSPARENT);

        // Starting at -1 means a null name, or an exception during lookup, fails the positive-id
        // check below.
        int normal = -1, over = -1;

        try {
            if (button.normal != null) {
                // getIdentifier returns 0 for a name that is not found.
                normal = mContext.getResources().getIdentifier(button.normal,
                        "drawable", mContext.getPackageName());
            }
            if (button.over != null) {
                over = mContext.getResources().getIdentifier(button.over,
                        "drawable", mContext.getPackageName());
            }
        } catch (Exception e) {
        }

        // Without a usable normal image, no button is created.
        if (normal <= 0) {
            return null;
        }

        // When the pressed image is missing, the normal image is reused, so pressing shows no
        // visual change.
        if (over <= 0) {
            over = normal;
        }

        // Final copies let the anonymous touch listener capture these values.
        final int normalId = normal, overId = over;
        final String soundeffect = button.soundeffect;
        // The sound instance is fetched here even if no sound element was parsed.
        final SACSound sacSound = SACSound.getInstance(mContext);

        ib.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton b = (ImageButton) v;
                // A press shows the pressed image; a release restores the normal image and plays
                // the sound effect, if one was configured.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    b.setImageResource(overId);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    b.setImageResource(normalId);
                    if (soundeffect != null) {
                        sacSound.playSE(soundeffect);
                    }
                }
                // Returning false lets the button's own touch handling still receive the events,
                // so click handling keeps working.
                return false;
            }
        });
        ib.setImageResource(normal);

        ib.setLayoutParams(params);
        // FIT_XY stretches the image to the button's full size, and zero padding leaves no border
        // around it.
        ib.setScaleType(ImageView.ScaleType.FIT_XY);
        ib.setPadding(0, 0, 0, 0);
        return ib;
    }
}
