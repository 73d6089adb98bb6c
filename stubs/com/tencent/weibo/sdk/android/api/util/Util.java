// Stand-in for the Tencent Weibo SDK: app config and the token kept in SharedPreferences.
package com.tencent.weibo.sdk.android.api.util;

import java.util.Properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

public class Util {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tencent_weibo_token", Context.MODE_PRIVATE);
    }

    /** APP_KEY must be numeric (callers parse it as a long). */
    public static Properties getConfig() {
        // These values are fixed here, whereas the Weibo SDK reads them from its bundled config
        // file.
        Properties p = new Properties();
        p.setProperty("APP_KEY", "100000");
        p.setProperty("APP_KEY_SEC", "local-secret");
        return p;
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void clearSharePersistent(Context context) {
        prefs(context).edit().clear().commit();
    }

    public static void saveTencentToken(Context context, WeiboToken token) {
        prefs(context).edit()
                .putString("ACCESS_TOKEN", token.accessToken)
                .putString("NAME", token.userName)
                .putString("NICK", token.userNick)
                .putString("SEX", token.sex)
                .commit();
    }

    /** The kept token, or null when none is kept. */
    public static WeiboToken getTencentToken(Context context) {
        SharedPreferences p = prefs(context);
        String accessToken = p.getString("ACCESS_TOKEN", null);
        if (TextUtils.isEmpty(accessToken))
            return null;
        WeiboToken token = new WeiboToken();
        token.accessToken = accessToken;
        token.userName = p.getString("NAME", null);
        token.userNick = p.getString("NICK", null);
        token.sex = p.getString("SEX", null);
        return token;
    }
}
