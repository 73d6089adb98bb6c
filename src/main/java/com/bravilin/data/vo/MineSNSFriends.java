/*
 * Reads four string fields and the integer ret from JSON, each falling back to empty or 0 when its
 * key is absent.
 */
package com.bravilin.data.vo;

import org.json.JSONObject;

public class MineSNSFriends extends BaseObject<MineSNSFriends> {
    public String bravilin_account = "";
    public String weibo_id = "";
    public String avatarURL = "";
    public String nickname = "";
    public int ret = 0;

    @Override
    public MineSNSFriends JsonToObject(JSONObject obj) {
        bravilin_account = optString(obj, "bravilin_account", "");
        weibo_id = optString(obj, "weibo_id", "");
        avatarURL = optString(obj, "avatarURL", "");
        nickname = optString(obj, "nickname", "");
        ret = optInt(obj, "ret", 0);
        return this;
    }
}
