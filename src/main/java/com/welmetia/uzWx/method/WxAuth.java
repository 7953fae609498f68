package com.welmetia.uzWx.method;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welmetia.share.AppKeysData;
import com.welmetia.uzWx.UzWx;
import com.welmetia.uzWx.tasks.AccessTokenTask;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import java.util.Map;

/** WeChat login: auth() asks WeChat for a code, getAccessToken() trades the code for a token. */
public class WxAuth {
    /** The Cordova preference that holds the token endpoint's address. */
    public static final String API_HOST = "WxApiHost";

    private final UzWx uzWx;
    private final IWXAPI api;
    private JSONObject jsParam;
    private CallbackContext callbackContext;

    public WxAuth(UzWx uzWx, Context context, JSONObject jsParam) {
        this.uzWx = uzWx;
        this.jsParam = jsParam;
        String appId = AppKeysData.getAppId("weixin");
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public void setModuleContext(JSONObject jsParam, CallbackContext callbackContext) {
        this.jsParam = jsParam;
        this.callbackContext = callbackContext;
    }

    public void auth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = jsParam.optString("scope", "snsapi_userinfo");
        req.state = jsParam.optString("state");
        if (!api.sendReq(req)) {
            callbackContext.success(new JSONObject(Map.of("status", false, "msg", "sendReq failed")));
        }
    }

    public void getAccessToken(AccessTokenTask.AccessTokenType type) {
        String host = uzWx.webView.getPreferences().getString(API_HOST, "https://api.weixin.qq.com");
        new AccessTokenTask(type, host, AppKeysData.getAppId("weixin"), AppKeysData.getAppSecret("weixin"),
                jsParam.optString("code"), callbackContext).start();
    }
}
