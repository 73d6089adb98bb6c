/*
 * Fetches an album's magazine list through BaseHandler and parses each element of the reply's
 * "list" array into a CollectItem, adding it to a list that callers read with getUserVmookList.
 */
package com.bravilin.ui.handler;

import android.content.Context;
import android.os.Bundle;

import com.lz.social.model.CollectItem;
import com.bravilin.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumMagazineHandler extends BaseHandler {
  /**
   * Parsed items are appended and never cleared, so reusing one instance for a second request
   * accumulates both results.
   */
  private List<CollectItem> userVmookList = new ArrayList<CollectItem>();

  public List<CollectItem> getUserVmookList() {
    return userVmookList;
  }

  @Override
  public void handleMessage(JSONObject json) {
    try {
      // The check looks for the text anywhere in the serialized JSON, so a reply that mentions it
      // only inside a value passes; getJSONArray then throws, and the exception is logged by the
      // catch below.
      if (json == null || json.toString().indexOf("list") == -1) {
        LogUtils.e(null, "not expected json data(" + json);
        return;
      }

      JSONArray jsonArray = json.getJSONArray("list");

      // If parsing fails partway, the items added before the failure stay in the list.
      if (jsonArray != null && jsonArray.length() > 0) {
        for (int i = 0; i < jsonArray.length(); i++) {
          userVmookList.add(new CollectItem().parse(jsonArray.getJSONObject(i)));
        }
      }
    } catch (Exception e) {
      LogUtils.e(e);
    }
  }

  public void request(Context context, Bundle params, IRequestCallBack callback) {
    super.request(context, "http://api.app.example:6060/album/magazine.json", params, callback);
  }
}
