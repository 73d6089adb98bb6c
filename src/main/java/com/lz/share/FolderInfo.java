package com.lz.share;

/**
 * Holds one folder's name, path, file count, type and expanded state as filled in by
 * FolderListParser.
 */
public class FolderInfo {
	private int fileCount;
	private Integer type;
	private String name = "";
	private String path = "";
	boolean expanded = false;
	private Integer startIndex;
	public int getFileCount() {
		return fileCount;
	}
	public void setType(Integer folderType) {
		this.type = folderType;
	}	
	public void setName(String name) {
		this.name = name;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public void setFileCount(int count) {
		this.fileCount = count;
	}
	public String getName() {
		return name;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	public String getEncodedPath() {
		// Percent-escapes the path; '%' is replaced first so later escapes are not escaped again,
		// e.g. "a b%" becomes "a%20b%25".
		return path.replace("%","%25").replace(" ","%20").replace("+","%2B").replace("#","%23").replace("&","%26").replace("=","%3D").replace("^","%5E");		
	}
	public boolean isExpanded() {
		return expanded;
	}
	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}
	public Integer getStartIndex() {
		return startIndex;
	}
}
