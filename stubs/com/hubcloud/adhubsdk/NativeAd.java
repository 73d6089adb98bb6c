// Stand-in for the AdHub ad SDK: loading gives no ad; onAdFailed is posted to the main thread.
package com.hubcloud.adhubsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd {
    /** Error code for "no ad to show". */
    private static final int NO_FILL = 3;
    private final NativeAdListener listener;

    public NativeAd(Context context, String adUnitId, NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdFailed(NO_FILL);
            }
        });
    }
}
