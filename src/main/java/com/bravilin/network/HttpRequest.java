/*
 * Wraps several form-POST endpoints of a social API. Each method posts its parameter map to a
 * relative path through HttpUtil and re-posts while the result is null. A reply that is still null
 * is returned as null, while malformed JSON or a missing required key throws JSONException to the
 * caller. The list methods clear and refill instance fields, so the returned list belongs to this
 * object and is overwritten by the next call of the same method.
 */
package com.bravilin.network;

import android.content.Context;

import com.lz.social.model.ActivityItem;
import com.lz.social.model.AlbumAddResponse;
import com.lz.social.model.ActivityInfo;
import com.lz.social.model.Author;
import com.lz.social.model.FocusResult;
import com.lz.social.model.FocusResult2;
import com.lz.social.model.FocusUser;
import com.lz.social.model.MarqueeItem;
import com.lz.social.model.RecomFriend;
import com.lz.social.model.SocialTagItem;
import com.lz.social.model.ThemeItem;
import com.lz.social.model.Work;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    /**
     * Counts re-posts after a null result: one first attempt plus at most five retries, six posts
     * in all.
     */
    private static final int MAX_REDIRECT_COUNT = 5;

    ArrayList<Work> searchWorksItems = new ArrayList<Work>();
    ArrayList<Author> searchAuthorItems = new ArrayList<Author>();
    ArrayList<SocialTagItem> searchTagItems = new ArrayList<SocialTagItem>();
    ArrayList<Object> searchTagWorksItems = new ArrayList<Object>();
    ArrayList<ActivityItem> searchActivityItems = new ArrayList<ActivityItem>();

    ArrayList<MarqueeItem> squareMarqueeItems = new ArrayList<MarqueeItem>();
    ArrayList<ThemeItem> squareHuodongItems = new ArrayList<ThemeItem>();

    ArrayList<RecomFriend> mineUserRecommendFirendsItems = new ArrayList<RecomFriend>();

    ArrayList<FocusUser> fansdata = new ArrayList<FocusUser>();

    ArrayList<FocusUser> attentiondata = new ArrayList<FocusUser>();
    ArrayList<ActivityInfo> mineEnterPriceData = new ArrayList<ActivityInfo>();

    /**
     * Posts to focus/add.json. A reply with an "error" key gives a result with empty fields; any
     * other reply must carry both "result" and "txt_msg".
     */
    public FocusResult addfocus(HashMap<String, String> hashMap, Context mContext)
            throws JSONException {
        String result = HttpUtil.getInstance().postData(
                "focus/add.json", hashMap, mContext);

        int pos = 0;
        // For example, if every post returns null, pos goes from 0 to 5 and the loop stops after
        // the sixth post.
        while (result == null && pos < MAX_REDIRECT_COUNT) {
            result = HttpUtil.getInstance().postData("focus/add.json",
                    hashMap, mContext);
            pos++;
        }

        if (result == null) {
            return null;
        }
        JSONObject json = new JSONObject(result);

        FocusResult res = new FocusResult();
        if (json.has("error")) {
            res.result = "";
            res.txtMsg = "";
        } else {
            res.result = json.getString("result");
            res.txtMsg = json.getString("txt_msg");
        }

        return res;
    }

    /**
     * Uses the same endpoint as addfocus, but fills fields only when "result" is present.
     * Otherwise it returns a FocusResult2 with fields left unset, instead of setting them to empty
     * strings.
     */
    public FocusResult2 addMineFocusToURL(HashMap<String, String> hashMap, Context mContext)
            throws JSONException {
        String result = HttpUtil.getInstance().postData(
                "focus/add.json", hashMap, mContext);

        int pos = 0;
        while (result == null && pos < MAX_REDIRECT_COUNT) {
            result = HttpUtil.getInstance().postData("focus/add.json",
                    hashMap, mContext);
            pos++;
        }

        if (result == null) {
            return null;
        }
        JSONObject json = new JSONObject(result);

        FocusResult2 res = new FocusResult2();
        if (json.has("result")) {

            res.result = json.getString("result");
            res.txtMsg = json.getString("txt_msg");
            res.code = res.txtMsg; // the relation now: "20" mutual, "10" one way
        }

        return res;
    }

    /**
     * Same retry and parsing rules as addfocus, applied to focus/delete.json.
     */
    public FocusResult deletefocus(HashMap<String, String> hashMap, Context mContext)
            throws JSONException {
        String result = HttpUtil.getInstance().postData(
                "focus/delete.json", hashMap, mContext);

        int pos = 0;
        while (result == null && pos < MAX_REDIRECT_COUNT) {
            result = HttpUtil.getInstance().postData(
                    "focus/delete.json", hashMap, mContext);
            pos++;
        }

        if (result == null) {
            return null;
        }
        JSONObject json = new JSONObject(result);

        FocusResult res = new FocusResult();
        if (json.has("error")) {
            res.result = "";
            res.txtMsg = "";
        } else {
            res.result = json.getString("result");
            res.txtMsg = json.getString("txt_msg");
        }

        return res;
    }

    /**
     * type selects the endpoint: 2 deletes an album, 1 cancels a favorite, 0 deletes a magazine.
     * Any other value leaves url empty, and it is still posted.
     */
    public AlbumAddResponse delMineVmookAlbumToURL(HashMap<String, String> hashMap, Context mContext, int type)
            throws JSONException {
        String url = "";
        if (type == 2)
            url = "album/delete.json";
        if (type == 1)
            url = "favorite/cancel.json";
        if (type == 0)
            url = "magazine/delete.json";
        String result = HttpUtil.getInstance().postData(url, hashMap, mContext);

        int pos = 0;
        while (result == null && pos < MAX_REDIRECT_COUNT) {
            result = HttpUtil.getInstance().postData(url, hashMap, mContext);
            pos++;
        }

        if (result == null) {
            return null;
        }
        JSONObject json = new JSONObject(result);

        AlbumAddResponse res = new AlbumAddResponse();
        if (json.has("result")) {

            res.result = json.getString("result");
            res.txtMsg = json.getString("txt_msg");
        }

        return res;
    }

    /**
     * Each list entry must have userid, nick, avatar, type and relation, or JSONException is
     * thrown. sns_nick is optional.
     */
    public ArrayList<RecomFriend> getMineUserRecommendFirendsFromURL(HashMap<String, String> hashMap, Context mContext)
            throws JSONException {
        String result = HttpUtil.getInstance().postData(
                "focus/recommend.json", hashMap, mContext);

        int pos = 0;
        while (result == null && pos < MAX_REDIRECT_COUNT) {
            result = HttpUtil.getInstance().postData(
                    "focus/recommend.json", hashMap, mContext);
            pos++;
        }

        if (result == null) {
            return null;
        }

        // Clearing happens before parsing. If an entry throws partway through, the shared list
        // keeps the entries parsed before it.
        mineUserRecommendFirendsItems.clear();
        JSONObject json = new JSONObject(result);
        JSONArray jsonArray = json.getJSONArray("list");

        for (int i = 0; i < jsonArray.length(); i++) {
            RecomFriend item = new RecomFriend();
            JSONObject recom_friend = jsonArray.getJSONObject(i);
            item.userId = recom_friend.getString("userid");
            item.nick = recom_friend.getString("nick");
            item.avatar = recom_friend.getString("avatar");
            item.type = recom_friend.getInt("type");
            item.relation = recom_friend.getInt("relation");

            item.snsNick = "";
            if (recom_friend.has("sns_nick")) {
                item.snsNick = recom_friend.getString("sns_nick");
            }
            mineUserRecommendFirendsItems.add(item);
        }
        return mineUserRecommendFirendsItems;
    }

    /**
     * Parses user/activity.json. Every entry requires activityid, cover, total, status and
     * subject.
     */
    public ArrayList<ActivityInfo> getMineEnterPriceData(HashMap<String, String> hashMap, Context mContext)
            throws JSONException {
        String result = HttpUtil.getInstance().postData(
                "user/activity.json", hashMap, mContext);

        int pos = 0;
        while (result == null && pos < MAX_REDIRECT_COUNT) {
            result = HttpUtil.getInstance().postData(
                    "user/activity.json", hashMap, mContext);
            pos++;
        }

        if (result == null) {
            return null;
        }

        // Same shared-list rule as the recommend list: cleared first, and left partly filled if
        // parsing throws.
        mineEnterPriceData.clear();
        JSONObject json = new JSONObject(result);
        JSONArray jsonArray = json.getJSONArray("list");

        for (int i = 0; i < jsonArray.length(); i++) {
            ActivityInfo item = new ActivityInfo();
            JSONObject activity = jsonArray.getJSONObject(i);
            item.activityId = activity.getString("activityid");
            item.cover = activity.getString("cover");
            item.total = activity.getInt("total");
            item.status = activity.getString("status");
            item.subject = activity.getString("subject");
            mineEnterPriceData.add(item);
        }
        return mineEnterPriceData;
    }

}
