// Stand-in for the Umeng social SDK: an SSO sign-in waiting for its activity result.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
