/*
 * Shared image loader for share requests: a single instance decodes either a local file or an
 * http(s) download into a Bitmap.
 */
package com.welmetia.uzWx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JsParamsUtil {
    private static final JsParamsUtil INSTANCE = new JsParamsUtil();

    public static JsParamsUtil getInstance() {
        return INSTANCE;
    }

    /** The image at an http(s) URL or a local path, decoded; null when it cannot be read. */
    public Bitmap getBitmap(String url) {
        // Any string that does not start with "http" is read as a file path; decodeFile returns
        // null for a missing or unreadable file.
        if (!url.startsWith("http")) {
            return BitmapFactory.decodeFile(url);
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
