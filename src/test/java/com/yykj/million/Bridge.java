/*
 * Drives MainActivity under Robolectric as page JavaScript drives Cordova's native bridge. The
 * constructor loads the activity and answers the gap_init prompt to learn the secret that every
 * ExposedJsApi call carries. exec sends a call under a fresh callback id and returns that id's
 * list. Later idle calls run the main looper and let read file newly queued messages into that
 * list.
 */
package com.yykj.million;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts MainActivity and calls plugins through Cordova's JS bridge as cordova.exec does. */
public class Bridge {
    public final MainActivity activity;
    private final ExposedJsApi api;
    private final int secret;
    private final Map<String, List<String>> results = new HashMap<>();
    private int nextId;

    public Bridge() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Fires the WebViewClient's page-load callbacks, and idling then runs whatever they posted
        // to the main looper.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        String[] answer = new String[1];
        // The answer arrives through the prompt result's receiver; if none arrives, parseInt gets
        // null and throws NumberFormatException.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "",
                "gap_init:0", new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult()));
        secret = Integer.parseInt(answer[0]);
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Sets a Cordova preference, as config.xml would. */
    public void preference(String name, String value) throws ReflectiveOperationException {
        // The field is private to CordovaActivity, hence the reflection.
        Field field = CordovaActivity.class.getDeclaredField("preferences");
        field.setAccessible(true);
        ((CordovaPreferences) field.get(activity)).set(name, value);
    }

    /** cordova.exec(ok, fail, service, action, args): the messages for this call gather in the list returned. */
    public List<String> exec(String service, String action, String args) throws Exception {
        // Service name plus a counter, e.g. SplashAd1 then SplashAd2, so no two calls share a
        // list.
        String callbackId = service + ++nextId;
        results.put(callbackId, new ArrayList<>());
        // Messages returned by the call itself are filed before the list is handed back.
        read(api.exec(secret, service, action, callbackId, args));
        return results.get(callbackId);
    }

    /** Runs the main looper (and its clock) for the given time, then reads the messages that came back. */
    public void idle(Duration time) throws IllegalAccessException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        read(api.retrieveJsMessages(secret, false));
    }

    public void idle() throws IllegalAccessException {
        idle(Duration.ZERO);
    }

    /** Messages come as "<length> <S|F><keepCallback><status> <callbackId> <payload>". */
    private void read(String messages) {
        // Example: "16 S01 SplashAd1 ok" gives space 2, end 19 and message "S01 SplashAd1 ok",
        // which is filed under SplashAd1; null input reads nothing.
        for (int at = 0; messages != null && at < messages.length(); ) {
            int space = messages.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            String[] parts = message.split(" ", 3);
            // An id that exec never issued gets a list that no caller sees.
            results.computeIfAbsent(parts[1], id -> new ArrayList<>()).add(message);
            at = end;
        }
    }
}
