// Stand-in for the AdHub ad SDK: nothing to set up, no ads are served.
package com.hubcloud.adhubsdk;

import android.content.Context;

public class AdHub {
    public static void initialize(Context context, String appId) {
    }
}
