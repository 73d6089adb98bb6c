// Stand-in for the Sina Weibo SDK: keeps the token and its user fields in SharedPreferences.
package com.weibo.sdk.android.keep;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weibo_access_token", Context.MODE_PRIVATE);
    }

    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        prefs(context).edit()
                .putString("token", token.getToken())
                .putLong("expiresTime", token.getExpiresTime())
                .putString("uid", token.getUserId())
                .putString("userName", token.getUserNick())
                .putString("gender", token.getGender())
                .commit();
    }

    public static void keepAccessValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }

    /** The kept token, or null when none is kept. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences p = prefs(context);
        String token = p.getString("token", null);
        // When no token is kept this gives null, unlike the SDK's keeper, which returns an empty
        // token object whose isSessionValid() is false.
        if (TextUtils.isEmpty(token))
            return null;
        long left = (p.getLong("expiresTime", 0) - System.currentTimeMillis()) / 1000;
        Oauth2AccessToken t = new Oauth2AccessToken(token, String.valueOf(left));
        t.setUserId(p.getString("uid", null));
        t.setUserNick(p.getString("userName", null));
        t.setGender(p.getString("gender", null));
        return t;
    }
}
