/*
 * Copies a comment notice's JSON keys one-to-one into public string fields of the same name, each
 * empty when its key is absent; every read goes through optString, so parsing does not throw.
 */
package com.bravilin.data.message;

import com.bravilin.data.vo.BaseObject;

import org.json.JSONObject;

public class NoticeCommentModel extends BaseObject<NoticeCommentModel> {

    private static final long serialVersionUID = -184412586110553895L;
    public String pid;
    public String mid;
    public String userid;
    public String toid;
    public String atid;
    public String atnick;
    public String atpos;
    public String avatar;
    public String comment;
    public String create_time;
    public String title;
    public String cover;
    public String nick;
    public String click;

    /**
     * All values are kept as text, including create_time and click, so callers convert numbers or
     * times themselves. Calling this again on the same object overwrites every field.
     */
    @Override
    public NoticeCommentModel JsonToObject(JSONObject obj) {
        pid = optString(obj, "pid", "");
        mid = optString(obj, "mid", "");
        userid = optString(obj, "userid", "");
        toid = optString(obj, "toid", "");
        atid = optString(obj, "atid", "");
        atnick = optString(obj, "atnick", "");
        atpos = optString(obj, "atpos", "");
        avatar = optString(obj, "avatar", "");
        comment = optString(obj, "comment", "");
        create_time = optString(obj, "create_time", "");
        title = optString(obj, "title", "");
        cover = optString(obj, "cover", "");
        nick = optString(obj, "nick", "");
        avatar = optString(obj, "avatar", "");
        click = optString(obj, "click", "");
        return this;
    }
}
