// Stand-in for the Sina Weibo SDK: user info made from the token's uid and nick and the signed-in gender, with an avatar URL on a
// CDN name that stubs/hosts points at the backend stand-in.
package com.weibo.sdk.android.api;

import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI {
    private final Oauth2AccessToken token;

    public UsersAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    public void show(long uid, RequestListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new WeiboException());
            return;
        }
        String name = token.getUserNick() != null ? token.getUserNick() : "wb_" + uid;
        listener.onComplete("{\"id\":" + uid + ",\"name\":" + JSONObject.quote(name) + ",\"gender\":" + JSONObject.quote(SsoHandler.gender) + ",\"profile_image_url\":\"http://avatars.cdn.example/wb_" + uid + ".jpg\"}");
    }
}
