// Stand-in for the ad SDK (an ad service that no registry serves): it only lets the project's code
// run here. It serves one plain placeholder ad from this machine and fetches nothing.
package com.bykv.vk.openvk;

import android.content.Context;

public final class TTVfSdk {
    private static final TTVfSdk MANAGER = new TTVfSdk();

    public static TTVfSdk getVfManager() {
        return MANAGER;
    }

    public TTVfNative createVfNative(Context context) {
        return new TTVfNative(context);
    }
}
