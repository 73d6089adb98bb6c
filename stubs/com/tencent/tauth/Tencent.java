// Stand-in for the QQ Connect SDK: shares and API requests succeed locally.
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

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void setOpenId(String openId) {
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
            listener.onComplete(new JSONObject().put("ret", 0));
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
