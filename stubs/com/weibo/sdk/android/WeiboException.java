// Stand-in for the Sina Weibo SDK: API error.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
