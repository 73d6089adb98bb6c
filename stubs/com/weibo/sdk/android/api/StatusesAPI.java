// Stand-in for the Sina Weibo SDK: posts and picture uploads succeed locally (a missing file is an IOException).
package com.weibo.sdk.android.api;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI {
    private static int lastId;
    private final Oauth2AccessToken token;

    public StatusesAPI(Context context, Oauth2AccessToken token) {
        this.token = token;
    }

    /**
     * Nothing is sent, and lat and lon are ignored: the listener is called at once on the caller's
     * thread, whereas the Weibo SDK runs each request on a background thread and posts the
     * parameters.
     */
    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        if (ready(listener, file))
            listener.onComplete(status(content));
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        if (ready(listener, null))
            listener.onComplete(status(content));
    }

    /** Answers {"pic_id":"...",...} (callers read the first field). */
    public void uploadPic(String content, String file, RequestListener listener) {
        if (ready(listener, file))
            listener.onComplete("{\"pic_id\":\"pic" + (++lastId) + "\",\"uploaded\":true}");
    }

    public void uploadUrlText(String content, String url, String picIds, String lat, String lon, RequestListener listener) {
        if (ready(listener, null))
            listener.onComplete(status(content));
    }

    private boolean ready(RequestListener listener, String file) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new WeiboException());
            return false;
        }
        if (file != null && !new File(file).isFile()) {
            listener.onIOException(new FileNotFoundException(file));
            return false;
        }
        return true;
    }

    private static String status(String content) {
        return "{\"id\":" + (++lastId) + ",\"text\":" + JSONObject.quote(content) + "}";
    }
}
