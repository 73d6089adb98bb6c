// Stand-in for the Aviary photo editor SDK: the content-service start intent (it resolves to no service, so it is a no-op).
package com.aviary.android.feather.common;

import android.content.Context;
import android.content.Intent;

public class AviaryIntent {
    public static Intent createCdsInitIntent(Context context, String apiSecret, String billingKey) {
        // Bound to the app's package so startService() accepts it; nothing in the app answers it.
        return new Intent(AviaryIntent.class.getName() + ".CDS_INIT").setPackage(context.getPackageName());
    }
}
