/*
 * Builds the list of writable storage root directories. It parses /proc/mounts for fat and fuse
 * mount points, always starting with /mnt/sdcard. It then keeps each directory whose listing
 * signature has not been seen before. A directory whose signature matches an earlier one is not
 * returned; instead its path is recorded in EZApplication.settings, keyed through the earlier
 * root.
 */
package com.lz.imageview.download;

import com.lz.EZApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class StorageRootsFinder {

	
	public static ArrayList<File> findStorageRoots() {
		ArrayList<File> rootDirs = new ArrayList<File>();
		List<String> mounts = new ArrayList<String>(10);
		List<String> vold = new ArrayList<String>(10);
		mounts.add("/mnt/sdcard");
		vold.add("/mnt/sdcard");

		try {
			File mountFile = new File("/proc/mounts");
			if (mountFile.exists()) {
				Scanner scanner = new Scanner(mountFile);
				try {
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					// Lines containing "secure" or "asec" are skipped before the filesystem check.
					if (line.contains("secure"))
						continue;
					if (line.contains("asec"))
						continue;

					if (line.contains("fat")) {
						// The second space-separated column of a mount line is the mount point.
						// Mount points already listed are not added twice.
						String columns[] = line.split(" ");
						if (columns != null && columns.length > 1) {
							if (!mounts.contains(columns[1])) {
								mounts.add(columns[1]);
							}
						}
					} else if (line.contains("fuse")) {
						String columns[] = line.split(" ");
						if (columns != null && columns.length > 1) {
							if (!mounts.contains(columns[1])) {
								mounts.add(columns[1]);
							}
						}
					}
				}
				} finally {
					scanner.close();
				}
			}
		} catch (Exception e) {
			// A read or parse failure keeps whatever was collected so far, which is at least
			// /mnt/sdcard.
			e.printStackTrace();
		}

		vold.clear();
		List<String> sumbition = new ArrayList<String>(10);
		for (String mountP : mounts)
		{
			File root = new File(mountP);
			if (root.exists() && root.isDirectory()&& root.canWrite()) {				
				File list[] = root.listFiles();
				String fileList = "[";
				if( list != null ) {
					for(File f:list) {
						// The signature is the name hash and length of each entry, such as
						// "[<hash>:1024, ]". An empty or unreadable directory gives "[]", so two
						// such directories match.
						fileList += f.getName().hashCode()+":" + f.length()+", ";
					}
				}
				fileList+="]";
				if( !sumbition.contains(fileList)) {
					sumbition.add(fileList);
					rootDirs.add(root);
				}else {
					/*
					 * Take the mirror disk(sdcard) out of the list 
					 * and match to the corresponding internal disk.
					 * */
					for( int i = 0; i < sumbition.size(); i++ ) {
						// If roots A, B and C share one signature, A is kept. B stores A -> B. C
						// finds key A already present and stores B -> C, chaining the entries.
						if( sumbition.get(i).equals(fileList)) {
							
							if (!EZApplication.settings.containsKey(rootDirs.get(i).getPath())) {
								EZApplication.settings.put(rootDirs.get(i).getPath(), mountP);
							}else {
								String externalPath = EZApplication.settings.get(rootDirs.get(i).getPath());
								EZApplication.settings.put(externalPath, mountP);								
							}									
						}
					}
				}
			}
		}

		mounts.clear();
		
		return rootDirs;
	}
	

}
