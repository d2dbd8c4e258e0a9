/*
 * Holds one named footer bar. SACInflater appends the button elements nested inside it to buttons
 * in document order, then builds a bottom-anchored view from it.
 */
package cn.ralnevan.g13000341;

import java.util.ArrayList;
import java.util.Map;

public class SACFooter extends SACHFBase {

    public static final String TAG = SACFooter.class.getSimpleName();

    /* XML标签 */
    public static final String FOOTER_TAG = "footer";

    public ArrayList<SACButton> buttons = new ArrayList<SACButton>();

    public SACFooter(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);
    }
}
