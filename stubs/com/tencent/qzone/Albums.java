// Stand-in for the QQ Connect SDK: a picture upload succeeds locally when the file exists.
package com.tencent.qzone;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class Albums {
    public Albums(Context context, QQToken token) {
    }

    public void uploadPicture(String path, String description, String albumId, String x, String y, IUiListener listener) {
        // Unlike the QQ SDK, nothing is uploaded; only whether the file exists decides the answer.
        if (path == null || !new File(path).isFile()) {
            UiError error = new UiError();
            error.errorCode = -1;
            listener.onError(error);
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            listener.onCancel();
        }
    }
}
