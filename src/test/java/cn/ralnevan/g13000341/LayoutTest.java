/*
 * Checks the bars from the layout configuration through the running activity. It covers the
 * default "main" bars and their stacking, commands that swap or hide them, hide_head_foot resizing
 * the web view, a button's press images and href, and the menu page. The menu page opens from the
 * menu button or the icon and closes three ways. The child counts and indexes follow this build's
 * layout file.
 */
package cn.ralnevan.g13000341;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LayoutTest extends AppTestBase {

    @Test
    public void defaultBarsShowWithTheIconAboveThem() throws Exception {
        start();
        ViewGroup base = activity.getBaseLayout();
        // The tag holds the name of the layout the bar was built from.
        assertEquals("main", activity.getHeader().getTag());
        assertEquals("main", activity.getFooter().getTag());
        assertSame(webView, base.getChildAt(0));
        // The icon is added after both bars, so it is drawn above them.
        View icon = base.getChildAt(base.getChildCount() - 1);
        assertTrue(base.indexOfChild(icon) > base.indexOfChild(activity.getHeader()));
        assertTrue(base.indexOfChild(icon) > base.indexOfChild(activity.getFooter()));
        // two buttons over the header's background, four over the footer's
        assertEquals(3, activity.getHeader().getChildCount());
        assertEquals(5, activity.getFooter().getChildCount());
    }

    @Test
    public void pagesSwapAndHideTheBars() throws Exception {
        start();
        command("setheaderlayout?name=sub");
        assertEquals("sub", activity.getHeader().getTag());
        // "undefined" hides the header; a missing name does the same for the footer below.
        command("setheaderlayout?name=undefined");
        assertNull(activity.getHeader());
        command("setfooterlayout?name=sub");
        assertEquals("sub", activity.getFooter().getTag());
        command("setfooterlayout");
        assertNull(activity.getFooter());
        // an unknown bar hides the one shown
        command("setheaderlayout?name=main");
        command("setheaderlayout?name=nosuchbar");
        assertNull(activity.getHeader());
    }

    @Test
    public void hideHeadFootStretchesTheWebViewAndShowGivesItsSizeBack() throws Exception {
        start();
        // Kept to check that showing the bars restores the size.
        int height = webView.getLayoutParams().height;
        command("hide_head_foot");
        assertNull(activity.getHeader());
        assertNull(activity.getFooter());
        // With both bars hidden, the web view takes the full screen height.
        assertEquals(webView.getScreenHeight(), webView.getLayoutParams().height);
        command("show_head_foot");
        assertEquals("main", activity.getHeader().getTag());
        assertEquals("main", activity.getFooter().getTag());
        assertEquals(height, webView.getLayoutParams().height);
    }

    @Test
    public void barButtonShowsItsPressedImageAndLoadsItsHrefThroughTheEndpoint() throws Exception {
        start();
        // Child 0 is the background, so child 2 is the second button.
        ImageButton myPage = (ImageButton) activity.getHeader().getChildAt(2);
        // ACTION_DOWN at (1, 1) swaps in the pressed drawable and ACTION_UP restores the normal
        // one; each is compared by resource id.
        myPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.football_mypage_press, shadowOf(myPage.getDrawable()).getCreatedFromResId());
        myPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(R.drawable.football_mypage_normal, shadowOf(myPage.getDrawable()).getCreatedFromResId());
        // The button's tag holds its href, which the activity's listener passes to addStringUrl.
        myPage.performClick();
        // this config's server is a sandbox: hrefSandbox wins over href
        assertEquals(throughEndpoint(SERVER + "/sandbox/mypage"), lastUrl());
    }

    @Test
    public void menuPageOpensFromTheMenuButtonAndTheIconAndEachWayClosesIt() throws Exception {
        start();
        ViewGroup base = activity.getBaseLayout();
        int children = base.getChildCount();
        String[] urls = activity.getResources().getStringArray(R.array.customButtonURLs);

        // Child 4 is the menu button. It has no tag, so the listener opens the menu page.
        activity.getFooter().getChildAt(4).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Opening the menu adds one overlay view to base; closing it removes the overlay.
        assertEquals(children + 1, base.getChildCount());
        ViewGroup grid = (ViewGroup) menu.getContentView();
        assertEquals(19, grid.getChildCount());
        // Cell 5 loads customButtonURLs[5] through the endpoint and closes the menu.
        grid.getChildAt(5).performClick();
        assertEquals(throughEndpoint(urls[5]), lastUrl());
        assertFalse(menu.isShowing());
        assertEquals(children, base.getChildCount());

        // The icon is the last child before the overlay.
        View icon = base.getChildAt(children - 1);
        icon.performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The overlay sits at index `children`; tapping it closes the menu.
        base.getChildAt(children).performClick();
        assertFalse(menu.isShowing());

        icon.performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(18).performClick();
        assertFalse(menu.isShowing());
        assertEquals(children, base.getChildCount());
    }
}
