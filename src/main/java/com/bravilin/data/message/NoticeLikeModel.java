/*
 * Copies a like notice's JSON keys into same-named string fields; absent keys become empty strings
 * and nothing throws, because each read goes through optString.
 */
package com.bravilin.data.message;

import com.bravilin.data.vo.BaseObject;

import org.json.JSONObject;

/**
 * 点赞通知
 */
public class NoticeLikeModel extends BaseObject<NoticeLikeModel> {

    private static final long serialVersionUID = -5162211523704709218L;
    /**
     * 赞的id
     */
    public String pid;
    /**
     * 翻牌Id
     */
    public String mid;
    /**
     * 赞的userId 点赞用户
     */
    public String userid;
    /**
     * 赞的时间
     */
    public String create_time;
    /**
     * 翻牌的title
     */
    public String title;
    /**
     * 翻牌的cover
     */
    public String cover;
    /**
     * 赞的nick 点赞用户
     */
    public String nick;
    /**
     * 赞的用户头像
     */
    public String avatar;
    /**
     * 想要跳转的articleid
     */
    public String click;

    /**
     * Fills this instance in place and returns it; each assignment is unconditional, so a second
     * call overwrites every field, including with empty strings for keys the new object lacks.
     */
    @Override
    public NoticeLikeModel JsonToObject(JSONObject obj) {
        pid = optString(obj, "pid", "");
        mid = optString(obj, "mid", "");
        userid = optString(obj, "userid", "");
        create_time = optString(obj, "create_time", "");
        title = optString(obj, "title", "");
        cover = optString(obj, "cover", "");
        nick = optString(obj, "nick", "");
        avatar = optString(obj, "avatar", "");
        click = optString(obj, "click", "");

        return this;
    }
}
