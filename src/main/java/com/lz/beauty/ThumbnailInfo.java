/*
 * Serializable holder for one thumbnail record's id, data path, image id, kind and size. The
 * fields are set through setters and read back only through toString.
 */
package com.lz.beauty;

import java.io.Serializable;

public class ThumbnailInfo implements Serializable {
	private int thumbId;
	private String dataPath;
	private int imageId;
	private int kind;
	private int width;
	private int height;

	public void setThumbId(int thumbId) {
		this.thumbId = thumbId;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String toString() {
		// Labels each value with a column-style name, for example _data for dataPath.
		return "Thumbnails [_id=" + thumbId + ", _data=" + dataPath + ", image_id=" + imageId + ", kind=" + kind
				+ ", width=" + width + ", height=" + height + "]";
	}
}
