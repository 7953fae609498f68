/*
 * Common base of the WeChat request senders: the constructor builds and registers an IWXAPI for
 * the stored weixin appId, setModuleContext binds the current call's options and callback, and
 * send() dispatches a request. The appId is read once at construction, so keys loaded later do not
 * reach an existing instance.
 */
package com.welmetia.uzWx.method;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welmetia.share.AppKeysData;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/** What WxShare and WxAuth share: the WeChat API of the stored appId, and the call's options and callback. */
abstract class WxClient {
    private final IWXAPI api;
    JSONObject jsParam;
    CallbackContext callbackContext;

    WxClient(Context context, JSONObject jsParam) {
        this.jsParam = jsParam;
        String appId = AppKeysData.getAppId("weixin");
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public void setModuleContext(JSONObject jsParam, CallbackContext callbackContext) {
        this.jsParam = jsParam;
        this.callbackContext = callbackContext;
    }

    /** A request that the SDK refuses to send is answered at once with status false. */
    void send(BaseReq req) {
        // An accepted request gets no answer here; its result comes later through WXEntryActivity
        // and WxReceiver, so setModuleContext must have run before any send.
        if (!api.sendReq(req)) {
            try {
                callbackContext.success(new JSONObject().put("status", false).put("msg", "sendReq failed"));
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
    }
}
