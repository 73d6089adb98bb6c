package com.lz.beauty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One local album: the images of one directory, as grouped by BucketLoader.loadBuckets. path is
 * the directory with a trailing "/", as PathUtils.getParentPath cuts it from an image path.
 * getDirPath/getImageList and getCount/setCount are the same data as getPath/getImages and
 * getImageCount/setImageCount.
 */
public class Folder implements Serializable {
	private String name;
	private String path;
	private List<ImageInfo> images = new ArrayList<ImageInfo>();
	private int imageCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDirPath() {
		return path;
	}

	/**
	 * A null image is kept in the list (BucketLoader gives the empty cache folder one, so the
	 * adapter shows a placeholder) but not counted.
	 */
	public void addImage(ImageInfo image) {
		images.add(image);
		if (image != null) {
			imageCount++;
		}
	}

	public List<ImageInfo> getImages() {
		return images;
	}

	public List<ImageInfo> getImageList() {
		return images;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public int getCount() {
		return imageCount;
	}

	public void setCount(int count) {
		this.imageCount = count;
	}

	@Override
	public String toString() {
		return "Folder [name=" + name + ", path=" + path + ", imageCount=" + imageCount + "]";
	}
}
