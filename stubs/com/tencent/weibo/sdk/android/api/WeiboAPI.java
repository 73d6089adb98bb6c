// Stand-in for the Tencent Weibo SDK: posts and picture uploads succeed locally (a missing file fails).
package com.tencent.weibo.sdk.android.api;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.tencent.weibo.sdk.android.network.HttpReqWeiBo;

public class WeiboAPI {
    private static int lastId;

    public WeiboAPI(AccountModel account) {
    }

    public void addPic(Context context, String content, String format, int longitude, int latitude, File pic,
            int syncFlag, int compatibleFlag, HttpCallback callback, Class<?> cls, int reqType) {
        answer(callback, pic, "id", String.valueOf(++lastId));
    }

    /** data: {"imgurl":"http://..."} */
    public void uploadPic(Context context, String content, String format, File pic,
            int syncFlag, int compatibleFlag, HttpCallback callback, Class<?> cls, int reqType) {
        answer(callback, pic, "imgurl", "http://localhost/pic/" + (++lastId) + ".jpg");
    }

    public void addPicUrl(Context context, String content, String format, int longitude, int latitude, String picUrls,
            int syncFlag, int compatibleFlag, HttpCallback callback, Class<?> cls, int reqType) {
        answer(callback, null, "id", String.valueOf(++lastId));
    }

    private static void answer(HttpCallback callback, File pic, String key, String value) {
        try {
            // Unlike the SDK, nothing is posted or uploaded: a null or existing file gives errcode
            // 0, a missing one errcode 1, answered at once on the caller's thread.
            boolean ok = pic == null || pic.isFile();
            JSONObject data = ok ? new JSONObject().put(key, value) : new JSONObject();
            JSONObject body = new JSONObject().put("errcode", ok ? 0 : 1).put("msg", ok ? "ok" : "file not found")
                    .put("data", data);
            HttpReqWeiBo.stringBuffer = body.toString();
            callback.onResult(new ModelResult(body, ok ? "success" : "file not found"));
        } catch (JSONException e) {
            callback.onResult(null);
        }
    }
}
