// Stand-in for the Tencent Weibo SDK: the signed-in account.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
    public String accessToken;
    public String userName;
    public String userNick;
    public String sex;
}
