/*
 * Holds the settings for one download as plain fields with getters and setters: source address,
 * referer, title, key, description, index, retry limit, thread count and target directory. Nothing
 * is checked when a value is set, and only the save directory has a fallback when read.
 */
package com.lz.imageview.download;

import com.lz.EZApplication;

import java.io.File;

public class DownloadInfo {
	
	public int STATE_WAITING = 1;
	public int STATE_LOADING = 2;
	public int STATE_PAUSED = 3;
	public int STATE_DONE = 4;
	public int STATE_ERROR = 5;
	
	/**
	 * Text fields start as empty strings, so their getters return non-null until a setter stores
	 * null.
	 */
	private String url = "";
	private File saveDirectory;
	private String referer = "";
	private String title = "";
	private String key = "";
	private String description = "";
	private int index;
	private int maxRetries;
	private int threadCount;
	
	public void setIndex(int index){
		this.index = index;
	}
	public int getIndex() {
		return this.index;
	}
	public void setSaveDirectory(File saveDirectory){
		this.saveDirectory = saveDirectory;
	}
	public File getSaveDirectory(){
		// With no directory set, the shared cache directory is stored and returned, so later calls
		// keep it even if that shared field changes.
		if(this.saveDirectory == null){
			this.saveDirectory = EZApplication.cacheDir;
		}
		return this.saveDirectory;
	}
	public void setThreadCount(int threadCount){
		this.threadCount = threadCount;
	}
	public void setMaxRetries(int maxRetries){
		this.maxRetries = maxRetries;
	}
	public void setUrl(String url){
		this.url = url;
	}
	public String getUrl() {
		return this.url;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	public String getReferer(){
		return this.referer;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return this.title;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}
}
