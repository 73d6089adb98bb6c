// Stand-in for the Umeng update SDK: an update check always finds no update (nothing is shown).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void update(Context context) {
    }
}
