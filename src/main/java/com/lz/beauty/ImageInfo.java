/*
 * Serializable record of one MediaStore image row, filled by BucketLoader.loadBuckets from the
 * cursor columns and later given its ThumbnailInfo. Equality and hashing use only the image id and
 * path, so two records of the same row compare equal whatever the other fields hold.
 */
package com.lz.beauty;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private int imageId;
	private String path;
	/**
	 * Byte size from the store; loadBuckets drops rows where this is 0 or less.
	 */
	private int size;
	private String displayName;
	private String mimeType;
	private String title;
	private long dateAdded;
	private long dateModified;
	private String description;
	private String picasaId;
	private int isPrivate;
	private float latitude;
	private float longitude;
	private long dateTaken;
	private int orientation;
	private int miniThumbMagic;
	private String bucketId;
	private String bucketDisplayName;

	/**
	 * Set only when the thumbnail table has a row for this image id; otherwise it stays null.
	 */
	private ThumbnailInfo thumbnail;

	public int getImageId() {
		return imageId;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setThumbnail(ThumbnailInfo thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public int getSize() {
		return size;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setIsPrivate(int isPrivate) {
		this.isPrivate = isPrivate;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBucketDisplayName() {
		return this.bucketDisplayName;
	}

	public void setMiniThumbMagic(int miniThumbMagic) {
		this.miniThumbMagic = miniThumbMagic;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Equal only when both id and path match. A record with a null path is never equal to
	 * anything, itself included, and writes a line to the CrashHandler log instead.
	 */
	public boolean equals(Object o) {
		ImageInfo folder = (ImageInfo) o;
		if (path == null) {
			com.lz.alvetia.CrashHandler.writeLog("Images._data == null");
		} else {
			if (imageId == folder.getImageId()
					&& path.equals(folder.getPath())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals; a null path counts as 0, so id 2 with a null path
		// hashes to 62.
		return 31 * imageId + (path == null ? 0 : path.hashCode());
	}

	public void setPicasaId(String picasaId) {
		this.picasaId = picasaId;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	public void setBucketDisplayName(String bucketDisplayName) {
		this.bucketDisplayName = bucketDisplayName;
	}

	@Override
	public String toString() {
		// Labels use the MediaStore column names rather than the field names.
		return "Images [_id=" + imageId + ", _data=" + path + ", _size="
				+ size + ", _display_name=" + displayName + ", mime_type="
				+ mimeType + ", title=" + title + ", date_added=" + dateAdded
				+ ", date_modified=" + dateModified + ", description="
				+ description + ", picasa_id=" + picasaId + ", isprivate="
				+ isPrivate + ", latitude=" + latitude + ", longitude="
				+ longitude + ", datetaken=" + dateTaken + ", orientation="
				+ orientation + ", mini_thumb_magic=" + miniThumbMagic
				+ ", bucket_id=" + bucketId + ", bucket_display_name="
				+ bucketDisplayName + ", thumbnails=" + thumbnail + "]";
	}
}
