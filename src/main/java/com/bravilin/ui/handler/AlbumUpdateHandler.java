/*
 * Posts album update parameters to a fixed endpoint through BaseHandler, keeps the reply's result
 * status and message text, and remembers the parameters that were sent.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.util.LogUtils;

import org.json.JSONObject;

public class AlbumUpdateHandler extends BaseHandler {
  public static final String RESULT_OK = "ok";

  private String result;
  private String msg;
  /**
   * The parameters of the most recent request, so a caller can see what was submitted.
   */
  private Bundle bundle;

  public Bundle getBundle() {
    return bundle;
  }

  public String getMsg() {
    return msg;
  }

  public String getResult() {
    return result;
  }

  @Override
  public void handleMessage(JSONObject json) {
    try {
      // After a null reply result and msg stay null.
      if (json == null) {
        LogUtils.e(null, "json data is null");
        return;
      }

      result = json.optString("result", "");
      msg = json.optString("txt_msg", "");
    } catch (Exception e) {
      LogUtils.e(e);
    }
  }

  public void request(Context context, Bundle params, IRequestCallBack callback) {
    super.request(context, "http://api.app.example:6060/album/update.json", params, callback);
    // The bundle is recorded only after super.request returns.
    bundle = params;
  }
}
