// Stand-in for the QQ Connect SDK: sign-in answers at once with an account made from the app id and a counter.
package com.tencent.connect.auth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;

public class QQAuth {
    private static int count;
    private final String appId;
    private String accessToken, openId;

    private QQAuth(String appId) {
        this.appId = appId;
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth(appId);
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId);
    }

    /** Answers {"access_token","expires_in","openid"}. */
    public void login(Activity activity, String scope, IUiListener listener) {
        // The QQ SDK opens QQ or a web sign-in page and answers later; this answers at once, on
        // the caller's thread, with a made-up token.
        int n = ++count;
        accessToken = appId + "-" + n;
        openId = "qq" + appId + "_" + n;
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("access_token", accessToken)
                    .put("expires_in", "7776000").put("openid", openId));
        } catch (JSONException e) {
            listener.onCancel();
        }
    }

    public void logout(Context context) {
        accessToken = openId = null;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public void setOpenId(Context context, String openId) {
        this.openId = openId;
    }
}
