/*
 * Orders files by name, using the default locale's collation rules on lower-cased names, ascending
 * or descending by the constructor flag.
 */
package com.lz.imageview.util;

import android.annotation.SuppressLint;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class NameComparator implements Comparator<File> 
{
	
	boolean upSort = true;//升序
	
	public NameComparator(boolean upSort){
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
		int v = 0;
		
		CollationKey c1 = collator.getCollationKey(file1.getName().toLowerCase());
		CollationKey c2 = collator.getCollationKey(file2.getName().toLowerCase());
		
		// The swapped arguments give descending order; ascending flips the sign back, so with
		// upSort "a.txt" against "b.txt" gives a negative result.
		v = this.collator.compare(c2.getSourceString(), c1.getSourceString());
		if(v == 0){
		}else {
			if(upSort){ //升序时反转比较结果
				v = v * -1;
			}
		}
		
		return v;
	}
}
