// Stand-in for the Umeng social SDK: the social controller: its config, and the WeChat sign-in, which answers
// at once with an account made from the app id registered with the WeChat SDK (stand-in) and a counter; its
// user info carries an avatar URL on a CDN name that stubs/hosts points at the backend stand-in.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
    private static int count;
    private final SocializeConfig config = new SocializeConfig();
    private String openId;

    public SocializeConfig getConfig() {
        return config;
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        Bundle value = new Bundle();
        String appId = WXAPIFactory.registeredAppId;
        openId = null;
        if (platform == SHARE_MEDIA.WEIXIN && appId != null) {
            int n = ++count;
            openId = "wx" + appId + "_" + n;
            value.putString("openid", openId);
            value.putString("access_token", appId + "-" + n);
        }
        listener.onComplete(value, platform);
    }

    /** unionid, openid, nickname, sex (1 male), headimgurl of the account the last sign-in gave. */
    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        if (openId == null) {
            listener.onComplete(40000, null);
            return;
        }
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("openid", openId);
        info.put("unionid", "u" + openId);
        info.put("nickname", "wx_" + openId);
        info.put("sex", 1);
        info.put("headimgurl", "http://avatars.cdn.example/" + openId + ".jpg");
        listener.onComplete(200, info);
    }
}
