// Stand-in for the Aviary photo editor SDK: reads the API key from the manifest's application meta-data.
package com.aviary.android.feather.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SDKUtils {
    /** The meta-data value, or null when it is missing. */
    public static String getApiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.aviary.android.feather.v1.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
