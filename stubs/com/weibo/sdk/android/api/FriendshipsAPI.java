// Stand-in for the Sina Weibo SDK: follow requests succeed locally.
package com.weibo.sdk.android.api;

import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI {
    private final Oauth2AccessToken token;

    public FriendshipsAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    public void create(long uid, String screenName, RequestListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new WeiboException());
            return;
        }
        listener.onComplete("{\"id\":" + uid + ",\"screen_name\":" + JSONObject.quote(screenName) + ",\"following\":true}");
    }
}
