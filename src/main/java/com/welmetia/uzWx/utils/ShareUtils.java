/*
 * Sends images to WeChat's share screens by explicit intent, naming the package and activity;
 * WxShare.ShareSave uses the same constants.
 */
package com.welmetia.uzWx.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    /**
     * These package and activity names identify the WeChat share screens that the explicit intents
     * target.
     */
    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String WX_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    public static final String WX_CHAT_UI = "com.tencent.mm.ui.tools.ShareImgUI";

    /** Sends the images (file paths, or fs:// paths under external storage) with the text to WeChat Moments. */
    public static void share9PicsToWXCircle(Context context, String description, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(path.startsWith("fs://")
                    ? new File(Environment.getExternalStorageDirectory(), path.substring(5)) : new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName(WX_PACKAGE, WX_TIMELINE_UI));
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra("Kdescription", description);
        context.startActivity(intent);
    }
}
