// Stand-in for the Sina Weibo SDK: follow requests succeed locally; an account's friends (the users it
// follows) are the users this stand-in knows: the accounts its sign-in (SsoHandler) gave before this one,
// newest first, each as UsersAPI shows it (uid = app-key number * 1000 + counter).
package com.weibo.sdk.android.api;

import org.json.JSONArray;
import org.json.JSONException;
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

    /** Answers {"users":[{"id","idstr","screen_name","profile_image_url"}, ...]}: at most count, from the cursor-th on. */
    public void friends(long uid, int count, int cursor, boolean trimStatus, RequestListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new WeiboException());
            return;
        }
        try {
            JSONArray users = new JSONArray();
            for (long id = uid - 1 - cursor; id > uid - uid % 1000 && users.length() < count; id--) {
                users.put(new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("screen_name", "wb_" + id)
                        .put("profile_image_url", "http://avatars.cdn.example/wb_" + id + ".jpg"));
            }
            listener.onComplete(new JSONObject().put("users", users).toString());
        } catch (JSONException e) {
            listener.onError(new WeiboException());
        }
    }
}
