/*
 * Exchanges a login code for a token on its own thread: the constructor builds the full URL, and
 * run() reads the JSON reply and adds a status flag. Success, or an error object on any failure,
 * is posted to the main looper, so the callback is always answered on the main thread.
 */
package com.welmetia.uzWx.tasks;

import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Asks WeChat's token endpoint off the main thread and answers the callback on the main thread. */
public class AccessTokenTask extends Thread {
    public enum AccessTokenType {
        GET_TOKEN("/sns/oauth2/access_token?grant_type=authorization_code");

        final String path;

        AccessTokenType(String path) {
            this.path = path;
        }
    }

    private final String url;
    private final CallbackContext callbackContext;

    public AccessTokenTask(AccessTokenType type, String host, String appId, String secret, String code,
                           CallbackContext callbackContext) {
        // Each value is URL-encoded, so code "c-1" ends the URL with "&code=c-1", and null becomes
        // an empty parameter.
        this.url = host + type.path + "&appid=" + encode(appId) + "&secret=" + encode(secret) + "&code=" + encode(code);
        this.callbackContext = callbackContext;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void run() {
        JSONObject ret;
        try (InputStream in = new URL(url).openStream()) {
            // The \\A delimiter makes the whole body a single token; an empty body makes next()
            // throw, which lands in the catch.
            ret = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A reply without errcode counts as success, because optInt gives 0.
            ret.put("status", ret.optInt("errcode") == 0);
        } catch (Exception e) {
            ret = new JSONObject();
            try {
                ret.put("status", false).put("errmsg", e.toString());
            } catch (JSONException ignored) {
            }
        }
        // ret is reassigned above, so the lambda needs this final copy.
        JSONObject answer = ret;
        new Handler(Looper.getMainLooper()).post(() -> callbackContext.success(answer));
    }
}
