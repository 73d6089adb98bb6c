package com.lz.social.model;

/**
 * Answer of focus/add.json as the Sina friend list reads it.
 */
public class FocusResult2 {
	public String result;
	public String txtMsg;
	public String code;
}
