/*
 * Wraps a single cover image under key img; getImg returns null when the key is absent.
 */
package com.bravilin.data.magazine.classic;

import java.io.Serializable;

/**
 * 经典杂志封面, Gson key img.
 */
public class MagazineCover implements Serializable {

    private static final long serialVersionUID = 1L;

    private MagazineCoverImage img;

    public MagazineCoverImage getImg() {
        return img;
    }

    public void setImg(MagazineCoverImage img) {
        this.img = img;
    }

}
