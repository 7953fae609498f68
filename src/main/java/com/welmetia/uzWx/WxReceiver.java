/*
 * Forwards WeChat's answer to the JS callback of the latest call: WXEntryActivity broadcasts the
 * answer as a JSON string in the "result" extra, and onReceive parses it.
 */
package com.welmetia.uzWx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/** Hears the "<package>.weixinshare" broadcast of WXEntryActivity and answers the last call's callback. */
public class WxReceiver extends BroadcastReceiver {
    private CallbackContext callbackContext;

    public void setModuleContext(JSONObject jsParam, CallbackContext callbackContext) {
        // Replaces the earlier callback, so only the most recent call hears the answer.
        this.callbackContext = callbackContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            callbackContext.success(new JSONObject(intent.getStringExtra("result")));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }
}
