/*
 * Turns each share type into one WeChat request built from the call's options and sends it through
 * WxClient.send. Types 6, 7, 9 and 10 map to their own SDK requests, and all other types go
 * through message(), which wraps a media object, title, description and thumbnail in a
 * SendMessageToWX request. ShareSave and deleteShareImg bypass the SDK: they save images in the
 * "wxShare" folder of external storage and hand them to WeChat's share screens by explicit intent.
 */
package com.welmetia.uzWx.method;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.SubscribeMiniProgramMsg;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.welmetia.uzWx.UzWx;
import com.welmetia.uzWx.utils.JsParamsUtil;
import com.welmetia.uzWx.utils.ShareUtils;

import org.json.JSONObject;

import java.io.File;

/** Sends WeChat's share and mini program requests; WeChat answers through WXEntryActivity. */
public class WxShare extends WxClient {
    private final UzWx uzWx;

    public WxShare(JSONObject jsParam, UzWx uzWx, Context context) {
        super(context, jsParam);
        this.uzWx = uzWx;
    }

    /** 0 text, 1 image, 2 music, 3 video, 4 webpage, 5 mini program, 6 launch mini program, 7 openUrl,
     *  8 base64 image, 9 subscribe message, 10 subscribe mini program message. */
    public void share(int type) {
        BaseReq req;
        // Missing options become "" or 0 through optString and optInt, so a request is always
        // built and sent.
        if (type == 6) {
            WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
            launch.userName = jsParam.optString("userName");
            launch.path = jsParam.optString("path");
            launch.miniprogramType = jsParam.optInt("miniprogramType");
            req = launch;
        } else if (type == 7) {
            OpenWebview.Req open = new OpenWebview.Req();
            open.url = jsParam.optString("url");
            req = open;
        } else if (type == 9) {
            SubscribeMessage.Req subscribe = new SubscribeMessage.Req();
            subscribe.scene = jsParam.optInt("scene");
            subscribe.templateID = jsParam.optString("templateID");
            subscribe.reserved = jsParam.optString("reserved");
            req = subscribe;
        } else if (type == 10) {
            SubscribeMiniProgramMsg.Req subscribe = new SubscribeMiniProgramMsg.Req();
            subscribe.miniProgramAppId = jsParam.optString("miniProgramAppId");
            req = subscribe;
        } else {
            // Types 0 to 5, type 8 and any number not listed above all go to message().
            req = message(type);
        }
        send(req);
    }

    private SendMessageToWX.Req message(int type) {
        Bitmap image = null;
        // For type 8 imgUrl is ignored; an empty base64 option decodes to no bytes, so
        // decodeByteArray returns null and the message gets an empty image object and no
        // thumbnail.
        if (type == 8) {
            byte[] bytes = Base64.decode(jsParam.optString("base64"), Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else if (jsParam.has("imgUrl")) {
            image = JsParamsUtil.getInstance().getBitmap(jsParam.optString("imgUrl"));
        }
        WXMediaMessage msg = new WXMediaMessage();
        if (type == 0) {
            msg.mediaObject = new WXTextObject(jsParam.optString("text"));
            // The text doubles as the description, which a description option below overrides.
            msg.description = jsParam.optString("text");
        } else if (type == 1 || type == 8) {
            msg.mediaObject = image == null ? new WXImageObject() : new WXImageObject(image);
        } else if (type == 2) {
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = jsParam.optString("musicUrl");
            msg.mediaObject = music;
        } else if (type == 3) {
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = jsParam.optString("videoUrl");
            msg.mediaObject = video;
        } else if (type == 4) {
            msg.mediaObject = new WXWebpageObject(jsParam.optString("webpageUrl"));
        } else {
            WXMiniProgramObject program = new WXMiniProgramObject();
            program.webpageUrl = jsParam.optString("webpageUrl");
            program.userName = jsParam.optString("userName");
            program.path = jsParam.optString("path");
            program.miniprogramType = jsParam.optInt("miniprogramType");
            msg.mediaObject = program;
        }
        // Title and description are set only when their key exists, so an explicit empty
        // description still replaces the text set for type 0.
        if (jsParam.has("title")) {
            msg.title = jsParam.optString("title");
        }
        if (jsParam.has("description")) {
            msg.description = jsParam.optString("description");
        }
        if (image != null) {
            // The thumbnail is always a filtered 120 by 120 copy, so an 8 by 8 image is scaled up.
            msg.setThumbImage(Bitmap.createScaledBitmap(image, 120, 120, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Mini program shares (type 5) always go to a chat; all other messages follow the scene
        // option.
        req.scene = type == 5 ? SendMessageToWX.Req.WXSceneSession : scene(jsParam.optString("scene"));
        return req;
    }

    /**
     * Maps the scene option to an SDK constant: "timeline" gives Moments, "favorite" gives
     * favorites, and anything else, including a missing option, gives a chat.
     */
    private static int scene(String scene) {
        if ("timeline".equals(scene)) {
            return SendMessageToWX.Req.WXSceneTimeline;
        }
        return "favorite".equals(scene) ? SendMessageToWX.Req.WXSceneFavorite : SendMessageToWX.Req.WXSceneSession;
    }

    private static File shareDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "wxShare");
        dir.mkdirs();
        return dir;
    }

    /** Saves the image in the "wxShare" folder and shares it to WeChat by a system intent:
     *  scene "timeline" to Moments, else to a chat. */
    public void ShareSave(String imgUrl, Context context, String scene) {
        Bitmap bitmap = JsParamsUtil.getInstance().getBitmap(imgUrl);
        // The file keeps the last path segment of imgUrl, so ".../b.png" is saved as
        // wxShare/b.png; a string without '/' is used whole.
        File file = uzWx.saveBitmapFile(new File(shareDir(), imgUrl.substring(imgUrl.lastIndexOf('/') + 1)).getPath(), bitmap);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The explicit component sends the image straight to WeChat's Moments or chat share
        // screen, with no chooser.
        intent.setComponent(new ComponentName(ShareUtils.WX_PACKAGE,
                "timeline".equals(scene) ? ShareUtils.WX_TIMELINE_UI : ShareUtils.WX_CHAT_UI));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(intent);
    }

    /** Deletes the images saved in the "wxShare" folder. */
    public void deleteShareImg(Context context) {
        // listFiles gives null when the folder cannot be listed, which makes this a no-op; delete
        // leaves non-empty subfolders in place.
        File[] files = shareDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
