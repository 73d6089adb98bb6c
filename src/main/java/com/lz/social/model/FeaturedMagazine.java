package com.lz.social.model;

/**
 * A magazine shown on a featured pager page.
 */
public class FeaturedMagazine {
	public String imageUrl;
	public String mid;
	public String title;
	public String date;
	public int viewCount;
	public int likeCount;
	public int commentCount;
	public String author;
	public String nickName;
	public String path;
}
