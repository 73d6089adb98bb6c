/*
 * Holds a snapshot of one file's name, size, modification time, path and path hash, taken when
 * setFile is called, plus a selection flag and an index.
 */
package com.lz.imageview.download;

import android.net.Uri;

import com.lz.imageview.ImageUtils2;

import java.io.File;

public class LocalFile
{
	private File file;
	private String name;
	private long lastModified;
	private String path;
	private long size;
	private Uri uri=null;
	/**
	 * Stays -1 until setFile runs; ThumbnailLoader hashes the path itself in that case.
	 */
	long pathHash=-1;
	boolean selected=false;
	
	private int index;
	
	public Uri getUri(){
		return uri;
	}
	
	public void setIndex(int i){
		index=i;
	}
	
	public void setFile(File f){
		this.file=f;
		this.name=f.getName();
		this.size=f.length();
		this.lastModified=f.lastModified();
		this.path=f.getPath();
		pathHash=ImageUtils2.hashPath(path);
	}
	
	public void setSelected(boolean selected){
		this.selected=selected;
	}
	
	public File getFile()
	{
		return file;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public String getName()
	{
		return name;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public String getPath()
	{
		return path;
	}
	
	public void delete(){
		file.delete();
	}

	public long getPathHash(){
		return pathHash;
	}
}
