// Stand-in for the Tencent Weibo SDK: the web sign-in screen; it signs in at once, saves the token and returns RESULT_OK.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;

public class Authorize extends Activity {
    public static final int SHARE_LOGIN_CODE = 1002;
    public static int logsucess = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long appId = Long.parseLong(Util.getConfig().getProperty("APP_KEY"));
        Util.saveTencentToken(this, AuthHelper.newToken(appId));
        logsucess = 1;
        setResult(RESULT_OK);
        finish();
    }
}
