/*
 * WeChat login in two steps: auth() sends a SendAuth request through WxClient.send, and when the
 * answer has carried a code back to JS, getAccessToken() exchanges that code on a background
 * AccessTokenTask.
 */
package com.welmetia.uzWx.method;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welmetia.share.AppKeysData;
import com.welmetia.uzWx.UzWx;
import com.welmetia.uzWx.tasks.AccessTokenTask;

import org.json.JSONObject;

/** WeChat login: auth() asks WeChat for a code, getAccessToken() trades the code for a token. */
public class WxAuth extends WxClient {
    /** The Cordova preference that holds the token endpoint's address. */
    public static final String API_HOST = "WxApiHost";

    private final UzWx uzWx;

    public WxAuth(UzWx uzWx, Context context, JSONObject jsParam) {
        super(context, jsParam);
        this.uzWx = uzWx;
    }

    public void auth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = jsParam.optString("scope", "snsapi_userinfo");
        req.state = jsParam.optString("state");
        send(req);
    }

    public void getAccessToken(AccessTokenTask.AccessTokenType type) {
        // The WxApiHost preference overrides the built-in host, so the exchange can be pointed at
        // another server.
        String host = uzWx.webView.getPreferences().getString(API_HOST, "https://api.weixin.qq.com");
        // A missing code arrives as "" and missing keys as null; AccessTokenTask sends both as
        // empty parameters.
        new AccessTokenTask(type, host, AppKeysData.getAppId("weixin"), AppKeysData.getAppSecret("weixin"),
                jsParam.optString("code"), callbackContext).start();
    }
}
