/*
 * Holds the parsed layout element: the community button, the web view, and lists of named headers
 * and footers. Its static getPix helpers convert values designed for a 640-unit width into device
 * pixels, always rounding up.
 */
package cn.ralnevan.g13000341;

import java.util.ArrayList;

/**
 * 概述：布局配置中关于layout标签的配置。
 */
public class SACLayout {

    public static final String TAG = SACLayout.class.getSimpleName();
    public static final String LAYOUT_TAG = "layout";

    /**
     * 基于BASE_WIDTH的宽度对背景进行缩放，返回显示所需的实际宽度。
     * 由于所有的位置、大小等配置均基于背景的实际宽度进行配置，
     * 而配置的BASE_WIDTH为640，所以需要根据实际设备的宽度
     * 计算实际显示时的位置及大小。
     */
    public static final double BASE_WIDTH = 640.0;

    /**
     * 将配置文件里的值按比例换算成像素值
     */
    private static int getPix(double in, double coef) {
        // 向上取整
        return (int) Math.ceil(in * coef);
    }

    /**
     * 将配置文件里的值按比例换算成像素值
     */
    public static int getPix(String in, int dispWidth) {
        // Example: "32" on a 1080-pixel-wide display gives a coef of 1.6875, and 32 * 1.6875 = 54.
        // Text that is not a number makes parseDouble throw NumberFormatException, and null throws
        // NullPointerException.
        double coef = dispWidth / BASE_WIDTH;
        return getPix(Double.parseDouble(in), coef);
    }

    /**
     * 将配置文件里的值按比例换算成像素值
     */
    public static int getPix(int in, int dispWidth) {
        // Same scaling for an int: 80 on a 720-pixel-wide display gives ceil(90.0) = 90.
        double coef = dispWidth / BASE_WIDTH;
        return getPix(in, coef);
    }

    /* 社区按钮配置 */
    public SACCommunity community = null;

    /* WebView组件配置 */
    public SACWebView webview = null;

    /*
     * 头部组件配置列表，便于不同的页面场景使用对应的头部部件。
     */
    public ArrayList<SACHeader> headers = new ArrayList<SACHeader>();

    /*
     * 尾部组件配置列表，便于不同的页面场景使用对应的尾部部件。
     */
    public ArrayList<SACFooter> footers = new ArrayList<SACFooter>();

    public SACLayout() {

    }
}
