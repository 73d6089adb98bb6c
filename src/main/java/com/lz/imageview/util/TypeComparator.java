package com.lz.imageview.util;

import android.annotation.SuppressLint;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class TypeComparator implements Comparator<File> 
{
	
	boolean upSort = true;//升序
	
	public TypeComparator(boolean upSort){
		this.upSort = upSort;
		// 取得默认语言的对照表  
        Locale local = Locale.getDefault();
        collator = (RuleBasedCollator) Collator.getInstance(local);  
	}
	
	//按当前语言环境排序的对照表  
    private RuleBasedCollator collator;  
  
	@SuppressLint("DefaultLocale")
	public int compare(File file1, File file2)
	{		
		// Starting at 1 means a directory sorts after a file in descending order. Two
		// directories tie. A directory before a file gives -1 only for ascending order.
		int v = 1;
		if(!file1.isFile()){
			if(!file2.isFile())
				v = 0;
			else{
				if(upSort)
					v = -1;
			}
		}
		else if(!file2.isFile()){
			v = upSort ? 1 : -1;
		}
		else{
			// The extension is the text after the last dot, and a name with no dot gets "". For
			// example, "a.tar.gz" gives "gz".
			String[] s = file1.getName().split("\\.");
			String ext1 = "";
			if(s.length>1){
				ext1 = s[s.length-1];
			}
			s = file2.getName().split("\\.");
			String ext2 = "";
			if(s.length>1){
				ext2 = s[s.length-1];
			}
			CollationKey c1 = collator.getCollationKey(ext1);
			CollationKey c2 = collator.getCollationKey(ext2);
			// Arguments are swapped as in NameComparator, so upSort negates the descending result.
			// Extensions are not lowercased here.
			v = this.collator.compare(c2.getSourceString(), c1.getSourceString());
			if(v == 0){
			}else {
				if(upSort){ //升序时反转比较结果
					v = v * -1;
				}
			}
		}
		return v;
	}
}
