/*
 * Holds one named header bar. SACInflater appends the header's nested button elements to buttons
 * in order and builds a top-anchored view from it.
 */
package cn.ralnevan.g13000341;

import java.util.ArrayList;
import java.util.Map;

public class SACHeader extends SACHFBase {

    public static final String TAG = SACHeader.class.getSimpleName();

    /* XML标签 */
    public static final String HEADER_TAG = "header";

    public ArrayList<SACButton> buttons = new ArrayList<SACButton>();

    public SACHeader(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);
    }
}
