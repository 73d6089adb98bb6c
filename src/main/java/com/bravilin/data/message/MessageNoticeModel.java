/*
 * Maps one notice entry from JSON to public string fields, each empty when its key is absent;
 * every read goes through optString, so parsing does not throw.
 */
package com.bravilin.data.message;

import com.bravilin.data.vo.BaseObject;

import org.json.JSONObject;

public class MessageNoticeModel extends BaseObject<MessageNoticeModel> {

    private static final long serialVersionUID = -4005490943933254420L;
    public String type;
    public String userid;
    public String cover;
    public String nick;
    public String desc;
    public String click;
    public String avatar;
    public String mid;
    public String comment;
    public String like;
    public String post_time;

    /**
     * Returns this instance, so a caller can construct and fill it in one expression.
     */
    @Override
    public MessageNoticeModel JsonToObject(JSONObject obj) {
        cover = optString(obj, "cover", "");
        nick = optString(obj, "nick", "");
        // The JSON key is "description", not "desc", so this field is the one name that differs
        // from its key.
        desc = optString(obj, "description", "");
        userid = optString(obj, "userid", "");
        click = optString(obj, "click", "");
        mid = optString(obj, "mid", "");
        type = optString(obj, "type", "");
        avatar = optString(obj, "avatar", "");
        comment = optString(obj, "comment", "");
        like = optString(obj, "like", "");
        post_time = optString(obj, "post_time", "");
        return this;
    }
}
