/*
 * Parses one entry from JSON into text fields and two nested User objects. Missing counters become
 * "0", missing timestamps become the local time at parsing, and failures reading the nested users
 * are logged instead of thrown.
 */
package com.bravilin.data.vo;

import com.bravilin.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DynamicFriend extends BaseObject<DynamicFriend> {
    /**
     * mid:文章ID
     */
    public String mid;

    /**
     * type:文章类型
     */
    public String type;

    /**
     * click:翻牌次数
     */
    public String click;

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
     * author:(翻牌发布人) 头像
     */
    public User author;

    /**
     * focus:(最后关注人) 头像
     */
    public User focus;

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
    public DynamicFriend JsonToObject(JSONObject obj) {
        mid = optString(obj, "mid", "");
        type = optString(obj, "type", "");
        click = optString(obj, "click", "");
        title = optString(obj, "title", "");
        cover = optString(obj, "cover", "");
        // The fallback is the current local time in the pattern yyyy-MM-dd HH:mm:ss, computed even
        // when "date" is present, so two parses of an entry without it can give different values.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = format.format(new Date());
        date = optString(obj, "date", now);

        browse = optString(obj, "browse", "0");
        like = optString(obj, "like", "0");
        comment = optString(obj, "comment", "0");
        // share_date gets its own fresh timestamp, which can differ from date's fallback by the
        // time between the two calls.
        share_date = optString(obj, "share_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Both users share one try block: if "author" is missing or not an object, focus is never
        // read and both stay null; if only "focus" fails, author is kept.
        try {
            author = new User().JsonToObject(obj.getJSONObject("author"));
            focus = new User().JsonToObject(obj.getJSONObject("focus"));
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return this;
    }
}
