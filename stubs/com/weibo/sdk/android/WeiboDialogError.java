// Stand-in for the Sina Weibo SDK: sign-in dialog error.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
