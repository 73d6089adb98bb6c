package com.lz.social.model;

/**
 * Answer of focus/add.json and focus/delete.json.
 */
public class FocusResult {
	public String result;
	public String txtMsg;
	public String status;
	public String attention;
}
