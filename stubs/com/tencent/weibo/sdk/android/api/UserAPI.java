// Stand-in for the Tencent Weibo SDK: user info made from the access token.
package com.tencent.weibo.sdk.android.api;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.tencent.weibo.sdk.android.network.HttpReqWeiBo;

public class UserAPI {
    private final AccountModel account;

    public UserAPI(AccountModel account) {
        this.account = account;
    }

    /** Answers {"data":{"name","nick","sex":0}} (sex 0 = unknown). */
    public void getUserInfo(Context context, String format, HttpCallback callback, Class<?> cls, int reqType) {
        try {
            // Unlike the Weibo SDK, no request is made; the answer is built from the token and
            // given at once.
            String name = "tw_" + account.getAccessToken();
            JSONObject data = new JSONObject().put("name", name).put("nick", name).put("sex", 0);
            JSONObject body = new JSONObject().put("errcode", 0).put("msg", "ok").put("data", data);
            HttpReqWeiBo.stringBuffer = body.toString();
            callback.onResult(new ModelResult(body, "success"));
        } catch (JSONException e) {
            callback.onResult(null);
        }
    }
}
