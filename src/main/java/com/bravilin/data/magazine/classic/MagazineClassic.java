/*
 * Builds a classic-style magazine from a JSON object: plain text fields go through the base
 * class's optString, while cover, background image, pages and activities are each turned back into
 * text and handed to Gson to map onto their own classes. JsonToObject fills this instance in place
 * and returns it, so it can be chained after construction. The getters return the stored lists
 * themselves, so callers share them and can change them.
 */
package com.bravilin.data.magazine.classic;

import com.google.gson.Gson;
import com.bravilin.data.vo.BaseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineClassic extends BaseObject<MagazineClassic> implements Serializable {

    private static final long serialVersionUID = -4189244265246381176L;

    private String end;

    protected List<Activity> activity;

    protected List<String> tag;

    /**
     * JsonToObject overwrites this default with the JSON value, or with an empty string when the
     * key is absent.
     */
    protected String appVersion = "40";

    protected String bgMusic;

    private BackgroundImage bgClassic;

    private MagazineCover cover;

    protected String mid;

    private List<MagazinePage> pages;

    /**
     * JsonToObject never reads a style key, so a parsed instance keeps "classic" unless setStyle
     * changes it.
     */
    protected String style = "classic";

    protected String title;

    @Override
    public MagazineClassic JsonToObject(JSONObject obj) throws JSONException {
        title = optString(obj, "title", "");
        bgMusic = optString(obj, "bgMusic", "");
        // The "cover" key must exist, since get throws JSONException otherwise; an empty string
        // value skips it and leaves cover null, while any other non-object value makes
        // getJSONObject throw.
        if (!"".equalsIgnoreCase(obj.get("cover").toString())) {
            cover = new Gson().fromJson(obj.getJSONObject("cover").toString(), MagazineCover.class);
        }
        appVersion = optString(obj, "appVersion", "");
        mid = optString(obj, "mid", "");
        end = optString(obj, "end", "");
        // Same rule as cover: "bgClassic" must be present, and an empty string means no background
        // image.
        if (!"".equalsIgnoreCase(obj.get("bgClassic").toString())) {
            bgClassic = new Gson().fromJson(obj.getJSONObject("bgClassic").toString(), BackgroundImage.class);
        }
        // A missing or non-array "pages" throws out of this method; an empty array leaves pages as
        // it was, which is null on a fresh instance.
        JSONArray ja = obj.getJSONArray("pages");
        if (ja != null && ja.length() > 0) {
            this.pages = new ArrayList<MagazinePage>();
            for (int i = 0; i < ja.length(); i++) {
                this.pages.add(new Gson().fromJson(ja.get(i).toString(), MagazinePage.class));
            }
        }
        // Any exception while reading tags, such as a missing "tag" key, is caught and gives an
        // empty list, so tags never fail the parse; an empty array keeps the previous value.
        try {
            JSONArray json = obj.getJSONArray("tag");
            if (json != null && json.length() > 0) {
                tag = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    tag.add(json.getString(i));
                }
            }
        } catch (Exception e) {
            tag = new ArrayList<String>();
        }

        // Activities follow the tag rule: a failure gives an empty list, and Gson maps each
        // element separately.
        try {
            JSONArray json = obj.getJSONArray("activity");
            if (json != null && json.length() > 0) {
                activity = new ArrayList<Activity>();
                for (int i = 0; i < json.length(); i++) {
                    activity.add(new Gson().fromJson(json.get(i).toString(), Activity.class));
                }
            }
        } catch (Exception e) {
            activity = new ArrayList<Activity>();
        }

        return this;
    }

    public List<Activity> getActivity() {
        return activity;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public BackgroundImage getBgClassic() {
        return bgClassic;
    }

    public String getBgMusic() {
        return bgMusic;
    }

    public MagazineCover getCover() {
        return cover;
    }

    public String getEnd() {
        return end;
    }

    public String getMid() {
        return mid;
    }

    public List<MagazinePage> getPages() {
        return pages;
    }

    public String getStyle() {
        return style;
    }

    public List<String> getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setActivity(List<Activity> activity) {
        this.activity = activity;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBgClassic(BackgroundImage bgClassic) {
        this.bgClassic = bgClassic;
    }

    public void setBgMusic(String bgMusic) {
        this.bgMusic = bgMusic;
    }

    public void setCover(MagazineCover cover) {
        this.cover = cover;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setPages(List<MagazinePage> pages) {
        this.pages = pages;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
