/*
 * Stand-in for the platform SDK's resource table: resource name to the app's id, read from the
 * app's R class.
 */
package com.ralnevan.android.cn;

import com.ralnevan.android.Ralnevan;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RalnevanResource {

    private static RalnevanResource instance = null;

    public final Map<String, Integer> layout;
    public final Map<String, Integer> id;
    public final Map<String, Integer> style;

    private RalnevanResource(String packageName) {
        layout = table(packageName, "layout");
        id = table(packageName, "id");
        style = table(packageName, "style");
    }

    public static RalnevanResource getInstance() {
        if (instance == null) {
            instance = new RalnevanResource(Ralnevan.getCurrentActivity().getPackageName());
        }
        return instance;
    }

    private static Map<String, Integer> table(String packageName, String type) {
        Map<String, Integer> table = new HashMap<String, Integer>();
        try {
            for (Field f : Class.forName(packageName + ".R$" + type).getFields()) {
                table.put(f.getName(), f.getInt(null));
            }
        } catch (Exception e) {
            throw new IllegalStateException("No R." + type + " in " + packageName, e);
        }
        return table;
    }
}
