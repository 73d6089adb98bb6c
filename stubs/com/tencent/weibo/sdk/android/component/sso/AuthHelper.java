// Stand-in for the Tencent Weibo SDK: sign-in passes at once with an account made from the app id and a counter.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {
    private static int count;
    private static long appId;
    private static OnAuthListener listener;

    public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
        AuthHelper.appId = appId;
        AuthHelper.listener = listener;
    }

    public static void unregister(Context context) {
        listener = null;
    }

    public static void auth(Context context, String url) {
        WeiboToken token = newToken(appId);
        if (listener != null)
            listener.onAuthPassed(token.userName, token);
    }

    /** Token "<appId>-<n>", user "tw_<token>" (UserAPI answers the same name). */
    public static WeiboToken newToken(long appId) {
        WeiboToken token = new WeiboToken();
        token.accessToken = appId + "-" + (++count);
        token.userName = "tw_" + token.accessToken;
        token.userNick = token.userName;
        return token;
    }
}
