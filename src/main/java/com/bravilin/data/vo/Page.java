/*
 * Describes one magazine page: layout numbers, colors, footer colors, and lists of pictures,
 * paragraphs and shapes, plus a thumbnail image kept in the ImageLoader disk cache under a key.
 * Pictures and paragraphs carry a page back-reference set by setPicture and setParagraph, which
 * getCopy uses to point copied items at the copy. The thumbnail key and both views are transient,
 * so Java serialization drops them and a deserialized page has them null.
 */
package com.bravilin.data.vo;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilin.data.magazine.ParagraphData;
import com.bravilin.data.magazine.PictureData;
import com.bravilin.data.magazine.ShapeData;
import com.bravilin.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseObject<Page> implements Serializable {

    private static final transient long serialVersionUID = -8088713347458692013L;
    private int animation;
    private String bgcolor;
    private String bgimage;
    /**
     * Position in the owning Magazine's list; Magazine's add, insert and remove keep it equal to
     * that position.
     */
    private int index;
    private String name;
    private int pagestyle;
    private int pagetype;
    private String footfg;
    private String footbg;
    private List<PictureData> picture = new ArrayList<PictureData>();
    private List<ShapeData> shape = new ArrayList<ShapeData>();
    private List<ParagraphData> paragraph = new ArrayList<ParagraphData>();
    private String tumo;
    private transient String thumbnail;
    private transient View view;
    private transient View contentView;

    /**
     * Removes the cache entry under old only when one exists; any exception is ignored, so a
     * thumbnail replacement still completes.
     */
    private void deleteOld(String old) {
        try {
            if (ImageLoader.getInstance().getDiskCache().get(old) != null) {
                ImageLoader.getInstance().getDiskCache().remove(old);
            }
        } catch (Exception e) {
            // removing the old cached thumbnail is best effort
        }
    }

    @Override
    public Page JsonToObject(JSONObject obj) throws JSONException {
        // Numeric keys default to 0 and string keys to empty; name and thumbnail are not read from
        // JSON.
        pagetype = optInt(obj, "pagetype", 0);
        pagestyle = optInt(obj, "pagestyle", 0);
        footfg = optString(obj, "footfg", "");
        footbg = optString(obj, "footbg", "");
        tumo = optString(obj, "tumo", "");
        animation = optInt(obj, "animation", 0);
        bgcolor = optString(obj, "bgcolor", "");
        bgimage = optString(obj, "bgimage", "");
        // The "picture", "paragraph" and "shape" arrays are all required: a missing one makes
        // getJSONArray throw JSONException, with the fields read before it already set.
        JSONArray pic = obj.getJSONArray("picture");
        if (pic != null && pic.length() > 0) {
            for (int i = 0; i < pic.length(); i++) {
                PictureData pict = new PictureData();
                pict = pict.JsonToObject(pic.getJSONObject(i));
                // Parsed items are appended to the existing list and get no page back-reference;
                // setPicture and setParagraph are where that reference is assigned.
                picture.add(pict);
            }
        }
        JSONArray para = obj.getJSONArray("paragraph");
        if (para != null && para.length() > 0) {
            for (int i = 0; i < para.length(); i++) {
                ParagraphData paragraphData = new ParagraphData();
                paragraphData = paragraphData.JsonToObject(para.getJSONObject(i));
                paragraph.add(paragraphData);
            }
        }
        JSONArray shap = obj.getJSONArray("shape");
        if (shap != null && shap.length() > 0) {
            for (int i = 0; i < shap.length(); i++) {
                ShapeData shapeData = new ShapeData();
                shapeData = shapeData.JsonToObject(shap.getJSONObject(i));
                shape.add(shapeData);
            }
        }

        return this;
    }

    public int getAnimation() {
        return this.animation;
    }

    public String getBgcolor() {
        return this.bgcolor;
    }

    public String getBgimage() {
        return bgimage;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * get a copy page
     */
    public Page getCopy() {
        // Makes a deep copy: each picture, paragraph and shape goes through its own getCopy into
        // new lists, and copied pictures and paragraphs point back at the new page. The views are
        // not copied.
        Page page = new Page();
        page.setName(this.getName());
        // The copy reuses the same thumbnail key, so both pages name one cached file until either
        // calls setThubnail, which deletes that shared file.
        page.setThumbnail(this.getThumbnail());
        page.setFootbg(this.getFootbg());
        page.setAnimation(this.getAnimation());
        page.setBgcolor(this.getBgcolor());
        page.setBgimage(this.getBgimage());
        page.setFootfg(this.getFootfg());
        // The copy keeps the source index until a Magazine add or insert resets it to the new
        // position.
        page.setIndex(this.getIndex());
        page.setPagestyle(this.getPagestyle());
        page.setPagetype(this.getPagetype());
        page.setTumo(this.getTumo());
        if (picture != null) {
            List<PictureData> pictureList = new ArrayList<PictureData>();
            for (int i = 0; i < picture.size(); i++) {
                pictureList.add(this.picture.get(i).getCopy());
            }
            page.setPicture(pictureList, page);
        }
        if (paragraph != null) {
            List<ParagraphData> paragraphList = new ArrayList<ParagraphData>();
            for (int i = 0; i < paragraph.size(); i++) {
                paragraphList.add(this.paragraph.get(i).getCopy());
            }
            page.setParagraph(paragraphList, page);
        }
        if (shape != null) {
            List<ShapeData> shapeList = new ArrayList<ShapeData>();
            for (int i = 0; i < shape.size(); i++) {
                shapeList.add(this.shape.get(i).getCopy());
            }
            page.setShape(shapeList);
        }
        return page;
    }

    /**
     * 页脚背景色
     */
    public String getFootbg() {
        return footbg;
    }

    /**
     * 页脚文字颜色
     */
    public String getFootfg() {
        return footfg;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    public int getPagestyle() {
        return pagestyle;
    }

    public int getPagetype() {
        return pagetype;
    }

    public List<ParagraphData> getParagraph() {
        return this.paragraph;
    }

    public List<PictureData> getPicture() {
        return this.picture;
    }

    public List<ShapeData> getShape() {
        return shape;
    }

    /**
     * cache key of the page thumbnail
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public String getTumo() {
        return this.tumo;
    }

    public View getView() {
        return this.view;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public void setBgimage(String bgimage) {
        this.bgimage = bgimage;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * 页脚背景色
     */
    public void setFootbg(String footbg) {
        this.footbg = footbg;
    }

    /**
     * 页脚文字颜色
     */
    public void setFootfg(String footfg) {
        this.footfg = footfg;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 页的样式
     */
    public void setPagestyle(int pagestyle) {
        this.pagestyle = pagestyle;
    }

    /**
     * 页的形式
     */
    public void setPagetype(int pagetype) {
        this.pagetype = pagetype;
    }

    /**
     * Takes the list by reference and points each item at the given page, which need not be this
     * one; a null list throws NullPointerException in the loop.
     */
    public void setParagraph(List<ParagraphData> paragraph, Page page) {
        this.paragraph = paragraph;
        for (ParagraphData paragraphData : paragraph) {
            paragraphData.page = page;
        }
    }

    /**
     * Works like setParagraph: the list is shared with the caller, and items added to it later get
     * no back-reference.
     */
    public void setPicture(List<PictureData> picture, Page page) {
        this.picture = picture;
        for (PictureData pictureData : picture) {
            pictureData.page = page;
        }
    }

    /**
     * Shapes have no page back-reference, so this only stores the list.
     */
    public void setShape(List<ShapeData> shape) {
        this.shape = shape;
    }

    public void setThubnail(Bitmap bitmap) {
        try {
            // The new bitmap is stored first; if storing it fails, thumbnail still holds the old
            // key and the old cached image is kept.
            String old = getThumbnail();
            // The key is the current time in milliseconds followed by .jpg.
            String key = System.currentTimeMillis() + ".jpg";
            if (ImageLoader.getInstance().getDiskCache().save(key, bitmap)) {
                this.thumbnail = key;
                // Two saves in the same millisecond give the same key; skipping deletion then
                // keeps the file that was just written.
                if (!key.equals(old)) {
                    deleteOld(old);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged, not rethrown; getThumbnail still returns the earlier key
            // after a failure.
            LogUtils.e(null, "save bitmap failed", e);
        }
    }

    /**
     * Sets the key directly without touching the cache, unlike setThubnail, which saves a bitmap
     * and deletes the old entry.
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * 图幕
     */
    public void setTumo(String tumo) {
        this.tumo = tumo;
    }

    public void setView(View view) {
        this.view = view;
    }
}
