/*
 * Keeps each platform's appId and appSecret in one process-wide static map: either init method
 * fills it from the JS arguments and the getters read it. Keys must therefore be loaded before
 * WxClient or WXEntryActivity read the weixin appId. A later init replaces the entry of a platform
 * that is already stored.
 */
package com.welmetia.share;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The app keys of each platform ("weixin": appId and appSecret), set from JS before any call. */
public class AppKeysData {
    private static final Map<String, String[]> KEYS = new HashMap<>();

    /** [["weixin", "appId", "appSecret"], ...] */
    public static void initAppKeysForJsonArray(JSONArray appkeys) throws JSONException {
        for (int i = 0; i < appkeys.length(); i++) {
            JSONArray key = appkeys.getJSONArray(i);
            // A missing secret is stored as "" through optString(2), while a missing name or appId
            // throws and leaves the rows before it stored.
            KEYS.put(key.getString(0), new String[]{key.getString(1), key.optString(2)});
        }
    }

    /** [{"platform": "weixin", "appId": "...", "appSecret": "..."}, ...] */
    public static void initAppKeysForJson(JSONArray appkeys) throws JSONException {
        for (int i = 0; i < appkeys.length(); i++) {
            JSONObject key = appkeys.getJSONObject(i);
            KEYS.put(key.getString("platform"), new String[]{key.getString("appId"), key.optString("appSecret")});
        }
    }

    public static String getAppId(String platform) {
        return KEYS.containsKey(platform) ? KEYS.get(platform)[0] : null;
    }

    public static String getAppSecret(String platform) {
        return KEYS.containsKey(platform) ? KEYS.get(platform)[1] : null;
    }
}
