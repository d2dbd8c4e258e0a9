/*
 * Turns a communityButton element into a corner code and a pixel size. The gravity attribute must
 * match one of four names exactly, including case. A missing or unmatched value keeps the top-left
 * code. The fixed 80-unit size is scaled through SACLayout to the display width.
 */
package cn.ralnevan.g13000341;

import java.util.Map;

/**
 * 社区按钮。
 */
public class SACCommunity {

    public static final String TAG = SACCommunity.class.getSimpleName();

    public static final String COMMUNITY_TAG = "communityButton";
    private static final String GRAVITY = "gravity";
    private static final String COMMUNITY_POSITION_TOP_LEFT = "TopLeft";
    private static final String COMMUNITY_POSITION_TOP_RIGHT = "TopRight";
    private static final String COMMUNITY_POSITION_BOTTOM_LEFT = "BottomLeft";
    private static final String COMMUNITY_POSITION_BOTTOM_RIGHT = "BottomRight";

    /* 默认的社区按钮的宽度为80 */
    private static final int BUTTON_BASE_WIDTH = 80;
    /* 默认的社区按钮的高度为80 */
    private static final int BUTTON_BASE_HEIGHT = 80;

    /* 社区按钮在右上角 */
    public static final int POSITION_TOP_RIGHT = 2;
    /* 社区按钮在左上角 */
    public static final int POSITION_TOP_LEFT = 1;
    /* 社区按钮在左下角 */
    public static final int POSITION_BOTTOM_LEFT = 3;
    /* 社区按钮在右下角 */
    public static final int POSITION_BOTTOM_RIGHT = 4;

    /* 社区按钮的位置 */
    public int position;

    /**
     * Pixel size after scaling, computed once in the constructor.
     */
    public int width, height;

    public SACCommunity(Map<String, String> attr, int dispWidth, int dispHeight) {

        // May be null; calling equals on the constants handles that without an exception.
        String gr = attr.get(GRAVITY);
        position = POSITION_TOP_LEFT;

        if (COMMUNITY_POSITION_TOP_LEFT.equals(gr)) {
            position = POSITION_TOP_LEFT;
        } else if (COMMUNITY_POSITION_TOP_RIGHT.equals(gr)) {
            position = POSITION_TOP_RIGHT;
        } else if (COMMUNITY_POSITION_BOTTOM_LEFT.equals(gr)) {
            position = POSITION_BOTTOM_LEFT;
        } else if (COMMUNITY_POSITION_BOTTOM_RIGHT.equals(gr)) {
            position = POSITION_BOTTOM_RIGHT;
        }

        // Both sides scale by dispWidth, so the button stays square. On a 720-pixel-wide display,
        // 80 * 720/640 = 90 gives 90 for both width and height; dispHeight is not used.
        width = SACLayout.getPix(BUTTON_BASE_WIDTH, dispWidth);
        height = SACLayout.getPix(BUTTON_BASE_HEIGHT, dispWidth);
    }
}
