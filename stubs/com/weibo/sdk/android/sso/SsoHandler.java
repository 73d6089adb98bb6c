// Stand-in for the Sina Weibo SDK: sign-in answers at once with an account made from the app key and a counter.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
    private static int count;
    /** The gender ("m", "f" or "n") of the accounts it signs in: a test sets it for a woman's or a man's account. */
    public static String gender = "n";
    private final Weibo weibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        this.weibo = weibo;
    }

    public void authorize(WeiboAuthListener listener) {
        int n = ++count;
        long uid = (weibo.appKey.hashCode() & 0xffffffL) * 1000 + n;
        Bundle values = new Bundle();
        values.putString("access_token", weibo.appKey + "-" + n);
        values.putString("expires_in", "2592000");
        values.putString("uid", String.valueOf(uid));
        values.putString("userName", "wb_" + uid);
        listener.onComplete(values);
    }

    /** Nothing to finish: authorize() has already answered. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
