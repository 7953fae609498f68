/*
 * Robolectric tests of the UzWx Cordova plugin, driven through Bridge. They load app keys and fake
 * an installed WeChat: a package with the signature the SDK expects, plus a content provider. They
 * then call plugin actions and check what was sent, either as extras of the started activity or as
 * queries the fake provider recorded. WeChat's answers are replayed into WXEntryActivity so that
 * its broadcast reaches the original call's callback. Local HttpServer instances stand in for the
 * token endpoint and for image URLs.
 */
package com.welmetia.uzWx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.sun.net.httpserver.HttpServer;
import com.welmetia.uzWx.method.WxAuth;
import com.welmetia.uzWx.utils.ShareUtils;
import com.yykj.million.Bridge;
import com.yykj.million.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wxtoken.WxTokenServer;

@RunWith(RobolectricTestRunner.class)
public class UzWxTest {
    /**
     * Static because Robolectric creates the provider instance, so the list cannot be handed to
     * it; setUp clears it.
     */
    static final List<String> queries = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    Bridge bridge;

    /** WeChat's content provider, which takes the requests that do not start an activity. */
    public static class WeChatProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries.add(uri + " " + Arrays.toString(args));
            return null;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // UzWx keeps the share receiver in a static field; clearing it stops a receiver bound to
        // an earlier test's bridge from carrying over.
        Field receiver = UzWx.class.getDeclaredField("mShareReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        queries.clear();
        bridge = new Bridge();
        // Array form of the keys: the weixin appId is wxArray unless a test loads other keys.
        bridge.exec("UzWx", "initAppKeys", "[{\"appkeys\":[[\"weixin\",\"wxArray\",\"secret1\"]]}]");
    }

    static void installWeChat() throws Exception {
        // Reads the signature the SDK checks WeChat's package against, so the fake package passes
        // that check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Registers the provider under the authority the SDK queries, so requests that start no
        // activity land in queries.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    static String payload(List<String> results) {
        // The JSON payload is the third space-separated part of the newest result.
        return results.get(results.size() - 1).split(" ", 3)[2];
    }

    /** Hands a WeChat answer (or request) to WXEntryActivity as WeChat sends it. */
    void fromWeChat(Bundle bundle) throws Exception {
        // The token key marks the bundle the way WeChat does.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=wxArray";
        args.bundle = bundle;
        // Clearing earlier starts makes the next started activity the one that send launches.
        shadowOf(app).clearNextStartedActivities();
        // The wrapper reports WeChat's package name, so the message appears to come from WeChat;
        // send starts an activity in this app.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // setup() runs onCreate, where the SDK dispatches the bundle; idle then delivers the
        // broadcast and any posted callbacks.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        bridge.idle();
    }

    void answer(BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        // toBundle writes the answer's fields in the form WeChat would send them.
        resp.toBundle(bundle);
        fromWeChat(bundle);
    }

    @Test
    public void withoutWeChatSharesAnswerCode6AuthCode3AndIsInstalledFollowsTheApp() throws Exception {
        // Without WeChat each call is answered at once with status false and a code; isInstalled
        // turns true only after installWeChat.
        assertEquals("{\"status\":false,\"code\":6}", payload(bridge.exec("UzWx", "shareText", "[{text:'a'}]")));
        assertEquals("{\"status\":false,\"code\":3}", payload(bridge.exec("UzWx", "auth", "[{}]")));
        assertEquals("{\"installed\":false,\"code\":0}", payload(bridge.exec("UzWx", "isInstalled", "[{}]")));
        installWeChat();
        assertEquals("{\"installed\":true,\"code\":0}", payload(bridge.exec("UzWx", "isInstalled", "[{}]")));
    }

    @Test
    public void eachActionSendsItsRequestWithTheOptions() throws Exception {
        installWeChat();
        // The object form replaces the array keys, so every request below must carry wxObject.
        bridge.exec("UzWx", "initAppKey", "[{appkeys:[{platform:'weixin',appId:'wxObject',appSecret:'s'}]}]");
        File image = new File(app.getCacheDir(), "a.png");
        Files.write(image.toPath(), png());
        // Each row holds the action, its options, and then strings that must appear in what was
        // sent; for example, shareWebpage with scene timeline must contain req_scene=1.
        String[][] rows = {
                {"shareText", "{text:'t-text'}", "WXTextObject", "t-text"},
                {"shareImage", "{imgUrl:'" + image + "',title:'t-image'}", "WXImageObject", "t-image"},
                {"shareMusic", "{musicUrl:'http://m.example/t-music'}", "WXMusicObject", "t-music"},
                {"shareVideo", "{videoUrl:'http://v.example/t-video'}", "WXVideoObject", "t-video"},
                {"shareWebpage", "{webpageUrl:'http://w.example/t-page',scene:'timeline'}", "WXWebpageObject", "t-page", "req_scene=1"},
                {"shareProgram", "{webpageUrl:'http://p.example',userName:'gh_t-program',path:'p',imgUrl:'" + image + "'}", "_wxminiprogram_username=gh_t-program"},
                {"launchMiniProgram", "{userName:'gh_t-launch',path:'t-path'}", "launchWXMiniprogram", "gh_t-launch", "t-path"},
                {"openUrl", "{url:'http://o.example/t-open'}", "openWebview", "t-open"},
                {"shareBase64Image", "{base64:'" + Base64.encodeToString(png(), Base64.NO_WRAP) + "',title:'t-base64'}", "WXImageObject", "t-base64"},
                {"subscribeMsg", "{scene:7,templateID:'t-template',reserved:'t-reserved'}", "openTypeWebview", "t-template", "t-reserved"},
                {"subscribeMiniProgramMessage", "{miniProgramAppId:'t-mini'}", "openTypeWebview", "t-mini"},
        };
        for (String[] row : rows) {
            queries.clear();
            List<String> results = bridge.exec("UzWx", row[0], "[" + row[1] + "]");
            Intent started = shadowOf(app).getNextStartedActivity();
            // A request either starts WeChat's activity or queries the fake provider, so both are
            // searched together.
            String sent = (started == null ? "" : started.getExtras().toString()) + queries;
            for (int i = 2; i < row.length; i++) {
                assertTrue(row[0] + " sent " + sent, sent.contains(row[i]) && sent.contains("wxObject"));
            }
            // A request WeChat accepted gets no immediate callback, because the answer comes later
            // from WeChat.
            assertTrue(row[0] + " answered " + results, results.isEmpty());
        }
    }

    @Test
    public void weChatsAnswerReachesTheCallback() throws Exception {
        installWeChat();
        List<String> results = bridge.exec("UzWx", "shareText", "[{text:'a'}]");
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        answer(resp);
        // errCode 0 gives status true, and checking the ending requires status to be the last key.
        assertTrue(payload(results), payload(results).contains("\"errCode\":0,") && payload(results).endsWith("\"status\":true}"));
        results = bridge.exec("UzWx", "shareWebpage", "[{webpageUrl:'http://w.example'}]");
        // The same answer object is reused with the user-cancel code, which appears as errCode -2
        // and status false.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(resp);
        assertTrue(payload(results), payload(results).contains("\"errCode\":-2,") && payload(results).endsWith("\"status\":false}"));
    }

    @Test
    public void messageFromMiniProgramReachesListener() throws Exception {
        installWeChat();
        List<String> results = bridge.exec("UzWx", "listenerMiniLanuchApp", "[{}]");
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        req.message.messageExt = "from-mini";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        fromWeChat(bundle);
        // The listener receives the message's messageExt as extInfo.
        assertEquals("{\"extInfo\":\"from-mini\"}", payload(results));
    }

    @Test
    public void activityStartsGoOnThroughTheProxyAfterOpenUrl() throws Exception {
        installWeChat();
        List<Intent> started = new ArrayList<>();
        // Replaces the current ActivityThread's instrumentation with a recorder; every start that
        // reaches it is collected in started.
        Field instrumentation = ActivityThread.class.getDeclaredField("mInstrumentation");
        instrumentation.setAccessible(true);
        instrumentation.set(ActivityThread.currentActivityThread(), new Instrumentation() {
            @Override
            public ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target,
                                                    Intent intent, int requestCode, Bundle options) {
                started.add(intent);
                return null;
            }

            @Override
            public void finish(int resultCode, Bundle results) {
            }
        });
        bridge.exec("UzWx", "openUrl", "[{url:'http://o.example'}]");
        bridge.exec("UzWx", "shareText", "[{text:'after'}]");
        // Robolectric still sees the shareText request made after openUrl as a start of WeChat's
        // activity.
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A later plain start must reach the recording instrumentation, which the first element of
        // started confirms.
        app.startActivity(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("com.tencent.mm", started.get(0).getPackage());
    }

    @Test
    public void authSendsScopeAndStateAndAnswersTheCode() throws Exception {
        installWeChat();
        List<String> results = bridge.exec("UzWx", "auth", "[{scope:'snsapi_base',state:'s-1'}]");
        // The SendAuth request travels as extras of the started WeChat activity, so scope and
        // state are searched there.
        String sent = shadowOf(app).getNextStartedActivity().getExtras().toString();
        assertTrue(sent, sent.contains("snsapi_base") && sent.contains("s-1"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c-1";
        resp.state = "s-1";
        answer(resp);
        JSONObject answer = new JSONObject(payload(results));
        // The answer's public fields come back under their SDK names, alongside status.
        assertEquals("c-1", answer.getString("code"));
        assertEquals("s-1", answer.getString("state"));
        assertTrue(answer.getBoolean("status"));
    }

    JSONObject token(String options) throws Exception {
        List<String> results = bridge.exec("UzWx", "getToken", "[" + options + "]");
        // getToken answers from another thread through the main looper, so this polls up to 100
        // times at 50 ms, about five seconds, idling each time.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            bridge.idle();
        }
        return new JSONObject(payload(results));
    }

    @Test
    public void getTokenAsksTheTokenEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, and WxApiHost points the plugin at it.
        HttpServer server = WxTokenServer.start(0);
        bridge.preference(WxAuth.API_HOST, "http://127.0.0.1:" + server.getAddress().getPort());
        JSONObject answer = token("{code:'c-1'}");
        assertTrue(answer.toString(), answer.getBoolean("status") && answer.has("access_token") && answer.has("openid"));
        answer = token("{}");
        // Without a code the request still goes out with an empty code, and the server's nonzero
        // errcode makes status false.
        assertEquals(41008, answer.getInt("errcode"));
        assertFalse(answer.getBoolean("status"));
        server.stop(0);
        // With the server stopped the connection fails, and AccessTokenTask answers status false
        // rather than leaving the call unanswered.
        assertFalse(token("{code:'c-1'}").getBoolean("status"));
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8 by 8 bitmap compressed to PNG, so decoders get a real image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Serves the same PNG at every path of a server on 127.0.0.1. */
    static String serveImages() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = png();
        // Every path answers 200 with the same bytes, so tests can pick file names freely, such as
        // base + "a.png".
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The returned base ends with '/', so a file name can be appended directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void systemShareSendsTextToTheNamedAppOrTheChooser() throws Exception {
        // With a name the text goes straight to that package; without one a chooser is started.
        bridge.exec("UzWx", "systemShare", "[{shareTitle:'hi',name:'com.example.app'}]");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.app", sent.getPackage());
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        bridge.exec("UzWx", "systemShare", "[{shareTitle:'hi'}]");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void systemShareImgSavesAndSharesByScene_deleteShareImgEmptiesTheFolder() throws Exception {
        String images = serveImages();
        bridge.exec("UzWx", "systemShareImg", "[{imgUrl:'" + images + "a.png',scene:'session'}]");
        // A session scene opens WeChat's chat share screen.
        assertEquals(ShareUtils.WX_CHAT_UI, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        bridge.exec("UzWx", "systemShareImg", "[{imgUrl:'" + images + "b.png',scene:'timeline'}]");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareUtils.WX_TIMELINE_UI, sent.getComponent().getClassName());
        File dir = new File(Environment.getExternalStorageDirectory(), "wxShare");
        // The saved file keeps the URL's last segment, and the intent streams that file.
        assertEquals(new File(dir, "b.png").getPath(), sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        assertTrue(new File(dir, "a.png").length() > 0 && new File(dir, "b.png").length() > 0);
        bridge.exec("UzWx", "deleteShareImg", "[{}]");
        // After deleteShareImg the folder still exists but holds no files.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void shareMutableImgSendsEveryImageToMomentsInOneIntent() throws Exception {
        installWeChat();
        String images = serveImages();
        bridge.exec("UzWx", "shareMutableImg", "[{description:'d-1',imgs:['" + images + "m1.png','" + images + "m2.jpg']}]");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("d-1", sent.getStringExtra("Kdescription"));
        // Both remote images arrive in a single intent as non-empty local files.
        List<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertTrue(uri.getPath(), new File(uri.getPath()).length() > 0);
        }
    }

    @Test
    public void isInstallAPPFollowsThePackage() throws Exception {
        installWeChat();
        // Any package name can be checked, and only the installed one reports true.
        assertEquals("{\"isInstallAPP\":true}", payload(bridge.exec("UzWx", "isInstallAPP", "[{packageName:'com.tencent.mm'}]")));
        assertEquals("{\"isInstallAPP\":false}", payload(bridge.exec("UzWx", "isInstallAPP", "[{packageName:'com.example.none'}]")));
    }

    @Test
    public void clipDataPutsTheTextOnTheClipboard() throws Exception {
        assertEquals("{\"status\":true}", payload(bridge.exec("UzWx", "clipData", "[{text:'copied'}]")));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text lands as the first item of the primary clip.
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText());
    }
}
