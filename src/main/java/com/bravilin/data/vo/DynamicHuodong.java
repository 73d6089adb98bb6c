/*
 * Parses one entry from JSON into flat string fields, with uid, nick and avatar kept as plain text
 * instead of a nested User. Every read uses optString, so the method does not throw; absent
 * counters become "0" and absent timestamps become the local time at parsing.
 */
package com.bravilin.data.vo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DynamicHuodong extends BaseObject<DynamicHuodong> {
    /**
     * mid:文章ID
     */
    public String mid;

    /**
     * nick:活动圈个人昵称
     */
    public String nick;

    /**
     * activity:留言内容
     */
    public String activity;

    /**
     * aid
     */
    public String aid;

    /**
     * click:翻牌次数
     */
    public String click;

    /**
     * uid
     */
    public String uid;

    /**
     * 翻牌标题
     */
    public String title;

    /**
     * date:日期(翻牌发布时间)
     */
    public String date;

    /**
     * cover:封面照片URL
     */
    public String cover;

    /**
     * avatar:头像URL
     */
    public String avatar;

    /**
     * browse:浏览次数
     */
    public String browse;

    /**
     * like:点赞次数
     */
    public String like;

    /**
     * comment:留言次数
     */
    public String comment;
    /** 最新关注的时间 */
    public String share_date;

    @Override
    public DynamicHuodong JsonToObject(JSONObject obj) {
        mid = optString(obj, "mid", "");
        activity = optString(obj, "activity", "");
        aid = optString(obj, "aid", "");
        click = optString(obj, "click", "");
        title = optString(obj, "title", "");
        cover = optString(obj, "cover", "");
        // The fallback is the current local time as yyyy-MM-dd HH:mm:ss; it is computed even when
        // "date" is present, since optString takes the default as an argument.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = format.format(new Date());
        date = optString(obj, "date", now);

        browse = optString(obj, "browse", "0");
        like = optString(obj, "like", "0");
        comment = optString(obj, "comment", "0");
        // share_date gets its own fresh timestamp, which can differ from date's fallback by the
        // time between the two calls.
        share_date = optString(obj, "share_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        uid = optString(obj, "uid", "");
        nick = optString(obj, "nick", "");
        avatar = optString(obj, "avatar", "");
        return this;
    }
}
