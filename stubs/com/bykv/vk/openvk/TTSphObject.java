// Stand-in for the ad SDK (see TTVfSdk): a splash ad whose view is a plain placeholder, a solid
// panel with the word "Ad" and a "Skip" button. Shown -> onShow and a countdown; a tap -> onClicked;
// Skip -> onSkip; the countdown's end, unless skipped or taken off the screen -> onTimeOver.
package com.bykv.vk.openvk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTSphObject {
    public static final long COUNTDOWN_MS = 5000;
    private static final int INTERACTION_TYPE_BROWSER = 2;

    private final FrameLayout view;
    private final Button skip;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTSphObject(Context context, String codeId) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x8A));
        TextView word = new TextView(context);
        word.setText("Ad " + codeId);
        word.setTextColor(Color.WHITE);
        word.setTextSize(32);
        view.addView(word, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        skip = new Button(context);
        skip.setText("Skip");
        view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
    }

    public interface VfInteractionListener {
        void onShow(View view, int type);

        void onClicked(View view, int type);

        void onSkip();

        void onTimeOver();
    }

    public View getSplashView() {
        return view;
    }

    public int getInteractionType() {
        return INTERACTION_TYPE_BROWSER;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        // A browser ad downloads no app, so the listener is never called.
    }

    public void setSplashInteractionListener(VfInteractionListener listener) {
        Runnable timeOver = listener::onTimeOver;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onShow(v, getInteractionType());
                handler.postDelayed(timeOver, COUNTDOWN_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(timeOver);
            }
        });
        view.setOnClickListener(v -> listener.onClicked(v, getInteractionType()));
        skip.setOnClickListener(v -> {
            handler.removeCallbacks(timeOver);
            listener.onSkip();
        });
    }
}
