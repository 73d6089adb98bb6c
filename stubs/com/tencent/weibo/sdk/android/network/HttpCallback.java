// Stand-in for the Tencent Weibo SDK: API callback, given a ModelResult.
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {
    void onResult(Object object);
}
