/*
 * Cordova plugin that opens the splash ad: the "start" action passes the calling activity, the
 * callback and the code id to SplashActivity, and any other action is declined.
 */
package com.lannetia.moduleoppo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/** Cordova entry of the splash ad: action "start", first argument the splash code id. */
public class SplashAd extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"start".equals(action)) {
            return false;
        }
        // A missing first argument becomes an empty code id.
        SplashActivity.start(cordova.getActivity(), callbackContext, args.optString(0));
        return true;
    }
}
