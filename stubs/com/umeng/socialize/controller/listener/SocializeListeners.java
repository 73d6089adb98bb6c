// Stand-in for the Umeng social SDK: the sign-in (auth) and platform-info listeners.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class SocializeListeners {
    public interface UMAuthListener {
        /** value holds the platform's "openid" and "access_token"; it is empty when the sign-in failed. */
        void onComplete(Bundle value, SHARE_MEDIA platform);
    }

    public interface UMDataListener {
        /** status 200 with the platform's user info, another status with none. */
        void onComplete(int status, Map<String, Object> info);
    }
}
