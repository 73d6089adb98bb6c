/*
 * Orders strings by the default locale's collation rules through a raw Comparator; both arguments
 * must be Strings, or compare throws ClassCastException.
 */
package com.lz.imageview.download;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class CollatorComparator implements Comparator
{
	private RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
	public int compareNames(String name1,String name2)
	{
		CollationKey key1 = this.collator.getCollationKey(name1);
		CollationKey key2 = this.collator.getCollationKey(name2);
		// Collation keys are built but only their source strings are compared.
		return this.collator.compare(key1.getSourceString(),key2.getSourceString());
	}
	@Override
	public int compare(Object obj1,Object obj2)
	{
		return this.compareNames((String)obj1,(String)obj2);
	}
}
