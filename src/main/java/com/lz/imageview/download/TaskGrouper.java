/*
 * Splits the downloading or finished task list from DownloadDatabase into groups that share a save
 * directory, in order of first appearance; files holds each group's directory at the same index as
 * the group.
 */
package com.lz.imageview.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskGrouper {
	ArrayList<File> files;

	public ArrayList<File> getFiles(){
		if(files==null){
			return new ArrayList<File>();
		}else{
			return files;
		}
	}
	
	/**
	 * A null database yields an empty list and leaves files unchanged; getFiles returns a new
	 * empty list until files is first set.
	 */
	public List<List<DownloadInfo>> groupTasks(DownloadDatabase dt, boolean downloading) {
		List<List<DownloadInfo>> infoss = null;
		do {
			if (dt == null) {
				infoss=new ArrayList<List<DownloadInfo>>();
				break;
			}
			List<DownloadInfo> iss = downloading? dt.getDownloadingTasks():dt.getFinishedTasks();
			files = new ArrayList<File>();
			infoss = new ArrayList<List<DownloadInfo>>();
			for (int i = 0; i < iss.size(); i++) {
				DownloadInfo inf=iss.get(i);
				int index = files.indexOf(inf.getSaveDirectory());
				if (index == -1) {//还未添加
					files.add(inf.getSaveDirectory());
					List<DownloadInfo> l = new ArrayList<DownloadInfo>();
					l.add(inf);
					infoss.add(l);
				} else {
					infoss.get(index).add(inf);
				}
			}
		} while (false);
		return infoss;
	}
}
