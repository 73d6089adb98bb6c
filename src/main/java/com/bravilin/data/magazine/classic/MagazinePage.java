/*
 * Serializable page record holding an image url and a description; setters store values as given,
 * and a page without a url yields null from getUrl().
 */
package com.bravilin.data.magazine.classic;

import java.io.Serializable;

/**
 * 经典杂志的一页: 图片地址和描述.
 */
public class MagazinePage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    private String description;

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
