package com.lz.social.model;

/**
 * One row of the ranking list: the featured author (first row only), a post, or both.
 */
public class RankItem {
	private PostInfo post;
	private DarenInfo daren;

	public PostInfo getPostInfo() {
		return post;
	}

	public void setPost(PostInfo post) {
		this.post = post;
	}

	public DarenInfo getDarenInfo() {
		return daren;
	}

	public void setDaren(DarenInfo daren) {
		this.daren = daren;
	}
}
