// Stand-in for the ad SDK (see TTVfSdk): loads a splash ad and answers on the main looper.
package com.bykv.vk.openvk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTVfNative {
    private final Context context;

    TTVfNative(Context context) {
        this.context = context;
    }

    public interface SphVfListener {
        void onError(int code, String message);

        void onTimeout();

        void onSphVsLoad(TTSphObject ad);
    }

    public void loadSphVs(VfSlot slot, SphVfListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slot.codeId == null || slot.codeId.isEmpty()) {
                listener.onError(40006, "code id is empty");
            } else {
                listener.onSphVsLoad(new TTSphObject(context, slot.codeId));
            }
        });
    }
}
