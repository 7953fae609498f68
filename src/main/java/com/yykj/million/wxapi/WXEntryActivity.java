/*
 * WeChat starts this activity to deliver requests and answers: onCreate lets the SDK parse the
 * intent, the SDK calls onReq or onResp, and the activity then finishes at once so nothing is
 * shown. Answers are flattened to JSON and broadcast for WxReceiver, while mini program messages
 * go straight to UzWx.miniToApp.
 */
package com.yykj.million.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welmetia.share.AppKeysData;
import com.welmetia.uzWx.UzWx;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Where WeChat delivers its answers: hands them to UzWx by the "<package>.weixinshare" broadcast. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the weixin appId from AppKeysData, so the keys must already be loaded when WeChat
        // calls back.
        WXAPIFactory.createWXAPI(this, AppKeysData.getAppId("weixin"), true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof ShowMessageFromWX.Req && UzWx.miniToApp != null) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("extInfo", ((ShowMessageFromWX.Req) req).message.messageExt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
            // Keeping the callback lets one listener receive every later message from the mini
            // program.
            result.setKeepCallback(true);
            UzWx.miniToApp.sendPluginResult(result);
        }
    }

    /** Sends {status, errCode, ...} with each of the answer's public fields under its SDK name. */
    @Override
    public void onResp(BaseResp resp) {
        JSONObject ret = new JSONObject();
        try {
            // getFields includes public fields inherited from BaseResp, so a SendAuth answer
            // yields code, state and errCode; fields that hold null are left out, because put with
            // a null value removes the key.
            for (Field field : resp.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    ret.put(field.getName(), field.get(resp));
                }
            }
            // status is added after the copied fields; if a field fails, status is missing but the
            // partial object is still broadcast.
            ret.put("status", resp.errCode == BaseResp.ErrCode.ERR_OK);
        } catch (JSONException | IllegalAccessException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(getPackageName() + ".weixinshare").putExtra("result", ret.toString()));
    }
}
