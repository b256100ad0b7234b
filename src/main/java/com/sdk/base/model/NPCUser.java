package com.sdk.base.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A signed-in account: uid and token, the channel's extra data and account type, and the whole parameter list
 * that a login hands to the script (every entry a String).
 */
public class NPCUser {
    private final String uid;
    private final String token;
    private String extra;
    private String type;
    private Object[] allParams;

    public NPCUser(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The parameters set with setAllParams, or [uid, token] when none were set. */
    public Object[] getAllParams() {
        if (allParams == null) {
            return new Object[] { uid, token };
        }
        return allParams;
    }

    public void setAllParams(Object[] params) {
        this.allParams = params;
    }

    /** Flattens a JSON object to [key1, value1, key2, value2, ...] in the object's order, values as text. */
    public static Object[] jsonToArr(JSONObject json) {
        List<Object> arr = new ArrayList<Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            arr.add(key);
            arr.add(String.valueOf(json.opt(key)));
        }
        return arr.toArray();
    }
}
