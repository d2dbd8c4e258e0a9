/*
 * Stand-in for the platform SDK's push payload: the fields that a push message carries.
 */
package com.ralnevan.android.social.common;

import java.util.HashMap;
import java.util.Map;

public class RemoteNotificationPayload {
    private String message;
    private String id;
    private String style;
    private String collapseKey;
    private String iconUrl;
    private String sound;
    private Map<String, String> extras = new HashMap<String, String>();

    public RemoteNotificationPayload(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
