// Stand-in for the Sina Weibo SDK: holds the app key that sign-in derives accounts from.
package com.weibo.sdk.android;

public class Weibo {
    public final String appKey;

    private Weibo(String appKey) {
        this.appKey = appKey;
    }

    public static Weibo getInstance(String appKey, String redirectUrl) {
        return new Weibo(appKey);
    }
}
