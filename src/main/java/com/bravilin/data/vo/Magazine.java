/*
 * Keeps a magazine's header fields and an ordered list of Page objects, and keeps each page's
 * index equal to its list position. Both addPage overloads, both insertPage overloads and
 * removePage set or renumber indexes, while setPage swaps a page without touching them. PageData
 * inputs are converted into new Page objects, whereas Page inputs are stored as given, so caller
 * and magazine share that instance.
 */
package com.bravilin.data.vo;

import com.bravilin.data.magazine.PageData;
import com.bravilin.data.magazine.classic.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Magazine extends BaseObject<Magazine> implements Serializable {
    private static final long serialVersionUID = 5485477488787524543L;

    /**
     * appVersion：App版本号
     */
    private String appVersion;
    /**
     * bgMusic：bgmusic的ID
     */
    private String bgMusic;
    /**
     * cover:封面照片URL
     */
    private String cover;
    /**
     * mid:文章ID
     */
    private String mid;
    /**
     * 翻牌标题
     */
    private String title;
    /**
     * 翻牌样式
     */
    private String style = null;

    /**
     * 活动标志
     */
    private List<String> tag = new ArrayList<String>();
    /**
     * 投稿活动
     */
    private List<Activity> activity = new ArrayList<Activity>();
    /**
     * List order is page order; the index stored in each Page mirrors its position here.
     */
    private List<Page> pages = new LinkedList<Page>();

    /**
     * Reads title, bgMusic, cover and appVersion, then requires a "pages" array, since
     * getJSONArray throws JSONException otherwise; mid, style, tag and activity are not read from
     * JSON.
     */
    @Override
    public Magazine JsonToObject(JSONObject obj) throws JSONException {
        title = optString(obj, "title", "");
        bgMusic = optString(obj, "bgMusic", "");
        cover = optString(obj, "cover", "");
        appVersion = optString(obj, "appVersion", "");
        JSONArray arr = obj.getJSONArray("pages");
        if (arr != null && arr.length() > 0) {
            // Each parsed page goes through addPage(Page), so its index counts any pages already
            // held; the list is not cleared first.
            for (int i = 0; i < arr.length(); i++) {
                Page page = new Page();
                page = page.JsonToObject(arr.getJSONObject(i));
                addPage(page);
            }
        }
        return this;
    }

    /**
     * 添加页面
     * 
     * @param page
     */
    public Page addPage(PageData page) {
        if (page == null) {
            return null;
        }
        // The PageData cover becomes the thumbnail key. The picture and paragraph lists are passed
        // by reference, with each item's page back-reference set to the new Page, while shapes get
        // no back-reference.
        Page p = new Page();
        p.setName(page.name);
        p.setThumbnail(page.cover);
        p.setFootbg(page.footbg);
        p.setAnimation(page.animation);
        p.setBgcolor(page.bgcolor);
        p.setBgimage(page.bgimage);
        p.setFootfg(page.footfg);
        // Uses the size before appending, e.g. with pages at 0, 1 and 2 the new one gets 3, which
        // is its position after the add.
        p.setIndex(this.pages.size());
        p.setPagestyle(page.pagestyle);
        p.setPagetype(page.pagetype);
        p.setTumo(page.tumo);
        // Null lists are skipped, leaving the new Page's own empty lists in place.
        if (page.pictureDataList != null) {
            p.setPicture(page.pictureDataList, p);
        }
        if (page.paragraphDataList != null) {
            p.setParagraph(page.paragraphDataList, p);
        }
        if (page.shapeDataList != null) {
            p.setShape(page.shapeDataList);
        }
        this.pages.add(p);
        return p;
    }

    /**
     * append page to the magazine
     * 
     * @param page
     */
    public Page addPage(Page page) {
        if (page == null) {
            return null;
        }
        // Same index rule as the PageData overload; the given instance itself is stored.
        page.setIndex(this.pages.size());
        this.pages.add(page);
        return page;
    }

    public List<Activity> getActivity() {
        return activity;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBgMusic() {
        return bgMusic;
    }

    public String getCover() {
        return cover;
    }

    public String getMid() {
        return mid;
    }

    /**
     * get the page in the magazine
     * 
     * @param index
     */
    public Page getPage(int index) {
        // Out-of-range indexes, including any index on an empty magazine, give null instead of
        // throwing.
        if (index < 0 || index >= this.pages.size()) {
            return null;
        }
        return this.pages.get(index);
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * 翻牌样式
     */
    public String getStyle() {
        return style;
    }

    /**
     * 活动标签
     */
    public List<String> getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    /**
     * insert page in the magazine
     * 
     * @param page
     */
    public Page insertPage(int index, Page page) {
        if (page == null) {
            return null;
        }
        // index may equal size, which appends; with 3 pages, 3 is accepted and 4 returns null.
        if (index < 0 || index > this.pages.size()) {
            return null;
        }
        page.setIndex(index);
        this.pages.add(index, page);
        // Shifts the indexes after the insert point: inserting at 1 among pages 0, 1 and 2 moves
        // the old pages 1 and 2 to indexes 2 and 3.
        int position = index + 1;
        while (position < this.pages.size()) {
            this.pages.get(position).setIndex(position);
            position++;
        }
        return page;
    }

    /**
     * insert page in the magazine
     * 
     * @param page
     */
    public boolean insertPage(int index, PageData page) {
        if (page == null) {
            return false;
        }
        if (index < 0 || index > this.pages.size()) {
            return false;
        }
        // Builds the page as addPage(PageData) does, but with the requested index, and reports
        // success as a boolean.
        Page p = new Page();
        p.setName(page.name);
        p.setThumbnail(page.cover);
        p.setFootbg(page.footbg);
        p.setAnimation(page.animation);
        p.setBgcolor(page.bgcolor);
        p.setBgimage(page.bgimage);
        p.setFootfg(page.footfg);
        p.setIndex(index);
        p.setPagestyle(page.pagestyle);
        p.setPagetype(page.pagetype);
        p.setTumo(page.tumo);
        if (page.pictureDataList != null) {
            p.setPicture(page.pictureDataList, p);
        }
        if (page.paragraphDataList != null) {
            p.setParagraph(page.paragraphDataList, p);
        }
        if (page.shapeDataList != null) {
            p.setShape(page.shapeDataList);
        }
        this.pages.add(index, p);
        int position = index + 1;
        while (position < this.pages.size()) {
            this.pages.get(position).setIndex(position);
            position++;
        }
        return true;
    }

    /**
     * remove page in the magazine
     * 
     * @param index
     */
    public Page removePage(int index) {
        if (index < 0 || index >= this.pages.size()) {
            return null;
        }
        Page page = this.pages.remove(index);
        // Renumbers from the removed slot: removing index 1 of pages 0 to 3 turns the old 2 and 3
        // into 1 and 2. The removed page keeps its old index value.
        int position = index;
        while (position < this.pages.size()) {
            this.pages.get(position).setIndex(position);
            position++;
        }
        return page;
    }

    public void setActivity(List<Activity> activity) {
        this.activity = activity;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBgMusic(String bgMusic) {
        this.bgMusic = bgMusic;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public boolean setPage(int index, Page page) {
        if (index < 0 || index >= this.pages.size()) {
            return false;
        }
        // The replacement's index is not set here, so the caller must make it match; null is
        // accepted as a replacement.
        this.pages.set(index, page);
        return true;
    }

    /**
     * 样式
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * 活动标签
     */
    public void setTag(List<String> tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
