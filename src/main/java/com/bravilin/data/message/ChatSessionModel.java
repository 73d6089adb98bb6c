/*
 * Parses one chat message from JSON; the text fields fall back to defaults, but the nested user
 * object is required.
 */
package com.bravilin.data.message;

import com.bravilin.data.vo.BaseObject;
import com.bravilin.data.vo.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交互对话模式
 */
public class ChatSessionModel extends BaseObject<ChatSessionModel> {
    public String msgid;
    public String content;
    public String create_time;
    public String type;
    public String flag_receive;
    public User user;

    @Override
    public ChatSessionModel JsonToObject(JSONObject obj) throws JSONException {
        msgid = optString(obj, "msgid", "");
        content = optString(obj, "content", "");
        create_time = optString(obj, "create_time", "");
        type = optString(obj, "type", "");
        // Defaults to "0" when absent, unlike the other fields, which default to empty.
        flag_receive = optString(obj, "flag_receive", "0");
        // Throws JSONException to the caller when "user" is missing or not an object, after the
        // string fields above are already set.
        JSONObject object = obj.getJSONObject("user");
        user = new User().JsonToObject(object);
        return this;
    }
}
