// Stand-in for the Umeng social SDK: no SSO sign-in is ever left waiting, so there is no handler.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
