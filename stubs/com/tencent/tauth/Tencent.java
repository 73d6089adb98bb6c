// Stand-in for the QQ Connect SDK: shares and API requests succeed locally; user/get_simple_userinfo
// answers with a profile made from the open id set by the sign-in (nickname, gender, an avatar URL on
// a CDN name that stubs/hosts points at the backend stand-in).
package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken qqToken = new QQToken();
    private String openId;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void logout(Context context) {
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
        try {
            JSONObject answer = new JSONObject().put("ret", 0);
            if ("user/get_simple_userinfo".equals(graphPath) && openId != null) {
                answer.put("nickname", "qq_" + openId).put("gender", "男")
                        .put("figureurl_qq_2", "http://avatars.cdn.example/" + openId + ".jpg");
            }
            listener.onComplete(answer);
        } catch (JSONException e) {
            listener.onJSONException(e);
        }
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        try {
            listener.onComplete(new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            listener.onCancel();
        }
    }

    /** Nothing to finish: sign-in and shares have already answered. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
