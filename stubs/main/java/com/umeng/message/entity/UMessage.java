/*
 * Stand-in for the Umeng push SDK (the served 6.0.1 lacks members the app calls): a push message
 * as the push agent delivers it, read from its JSON body.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    /** "notification" or "custom". */
    public final String display_type;
    /** On a click: "go_app", "go_url", "go_activity" or "go_custom". */
    public final String after_open;
    public final String title;
    public final String text;
    public final String url;
    public final String activity;
    public final String msg_id;
    private final String custom;
    private final Map<String, String> extra = new HashMap<>();

    public UMessage(JSONObject json) {
        display_type = json.optString("display_type", "notification");
        after_open = json.optString("after_open", "go_app");
        title = json.optString("title");
        text = json.optString("text");
        url = json.optString("url");
        activity = json.optString("activity");
        msg_id = json.optString("msg_id");
        custom = json.optString("custom");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }

    public String getCustom() {
        return custom;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
