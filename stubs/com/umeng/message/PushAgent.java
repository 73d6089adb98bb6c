// Stand-in for the Umeng push SDK: nothing is pushed; UmengRegistrar hands out a locally made device token.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null)
            instance = new PushAgent();
        return instance;
    }

    public void enable() {
    }

    public void onAppStart() {
    }
}
