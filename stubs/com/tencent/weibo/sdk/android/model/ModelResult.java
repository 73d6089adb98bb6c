// Stand-in for the Tencent Weibo SDK: an API result (a JSONObject and a status message).
package com.tencent.weibo.sdk.android.model;

public class ModelResult {
    private final Object obj;
    private final String errorMessage;

    public ModelResult(Object obj, String errorMessage) {
        this.obj = obj;
        this.errorMessage = errorMessage;
    }

    public Object getObj() {
        return obj;
    }

    public String getError_message() {
        return errorMessage;
    }
}
