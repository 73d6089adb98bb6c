// Stand-in for the AdHub ad SDK: nothing to track, since no ads are served.
package com.hubcloud.adhubsdk.internal.nativead;

import android.view.View;

import com.hubcloud.adhubsdk.NativeAdResponse;

public class NativeAdUtil {
    public static void registerTracking(NativeAdResponse response, View view, NativeAdEventListener listener) {
    }
}
