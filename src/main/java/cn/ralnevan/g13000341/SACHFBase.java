/*
 * Shared parsing for header and footer bars. It reads the bar's name, a default flag and a
 * background image name. The background loses its file extension the same way SACButton strips its
 * images, so it can be looked up as a drawable.
 */
package cn.ralnevan.g13000341;

import android.text.TextUtils;

import java.util.Map;

public abstract class SACHFBase extends SACBase {

    private static final String NAME = "name";
    private static final String DEFAULT = "default";
    private static final String BACKGROUND = "background";

    public String name;
    public boolean def;
    public String background;

    public SACHFBase(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);

        this.name = attr.get(NAME);

        String d = attr.get(DEFAULT);
        // A missing or empty value gives false. Otherwise Boolean.valueOf returns true only for
        // "true" in any letter case, so "yes" or "1" also gives false.
        this.def = TextUtils.isEmpty(d) ? false : Boolean.valueOf(d);

        this.background = attr.get(BACKGROUND);
        // "bar_bg.png" becomes "bar_bg"; a name with no dot is kept as is.
        if (this.background != null) {
            String[] parts = this.background.split("\\.");
            if (parts.length > 1) {
                int len = parts[parts.length - 1].length() + 1;
                if (len < this.background.length()) {
                    this.background = this.background.substring(0, this.background.length()
                            - len);
                }
            }
        }
    }
}
