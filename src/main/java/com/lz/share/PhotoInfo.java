/*
 * Serializable record of one file listed by the device, filled by PhotoListParser;
 * UpdatePhotoService uses previewUrl to carry the device MAC.
 */
package com.lz.share;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressLint("DefaultLocale")
public class PhotoInfo implements Serializable{
	private int type;
	private long size = 0;
	private String name = "";
	private String createTime = "";
	private String imgUrl = "";
	private String previewUrl = "";
	private String thumbUrl = "";
	/**
	 * Returns the int type boxed.
	 */
	public Integer getType() {
		return type;
	}
	public void setType(int fileType) {
		this.type = fileType;
	}
	public void setSize(long bytes) {
		this.size = bytes;
	}
	/**
	 * Lower-cases the last extension and joins the other parts without their dots: "My.Photo.JPG"
	 * becomes "MyPhoto.jpg"; a name with no dot is kept as given.
	 */
	public void setName(String name) {
		String[] subName = name.split("\\.");
		if (subName.length > 1) {
			String fullName = "";
			for (int i=0;i<subName.length;i++){
				if (i != subName.length -1){
					fullName = fullName + subName[i];
				} else {
					fullName = fullName + "." + subName[i].toLowerCase();
				}
			}
			name = fullName;
		}
		this.name = name;
	}
	public long getSize() {
		return size;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getName() {
		return name;
	}
	public void setThumbUrl(String url) {
		this.thumbUrl = url;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	public void setPreviewUrl(String imgUrl) {
		this.previewUrl = imgUrl;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
}
