// Stand-in for the AdHub ad SDK: loading gives no ad (onAdFailed), or, when a test sets placeholder, one
// image ad showing that picture (onAdLoaded); either is posted to the main thread.
package com.hubcloud.adhubsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd {
    /** Error code for "no ad to show". */
    private static final int NO_FILL = 3;
    /** The picture URL of the one image ad served to every request; null (the default) serves none. */
    public static volatile String placeholder;
    private final NativeAdListener listener;

    public NativeAd(Context context, String adUnitId, NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final String picture = placeholder;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (picture == null) {
                    listener.onAdFailed(NO_FILL);
                } else {
                    listener.onAdLoaded(new NativeAdResponse(picture));
                }
            }
        });
    }
}
