// Stand-in for the Tencent Weibo SDK: holds the body of the last answered request.
package com.tencent.weibo.sdk.android.network;

public class HttpReqWeiBo {
    public static String stringBuffer;
}
