/*
 * Provides static helpers for page data: parsing a bracketed color string into integer channels,
 * formatting a ratio, and filling shared effect lists from one JSON document. initMagezineRes must
 * run before the six static EffectItem lists hold anything, and loadCompleted turns true only once
 * all of them are filled. The progress methods merge an update list into a current list by pid,
 * reorder it with the descending seq sorts defined below, and then drop excluded ids. Category
 * filters return new lists built from the items passed in.
 */
package com.bravilin.util;

import com.bravilin.data.magazine.MultiPageData;
import com.bravilin.data.magazine.PageData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageUtil {
	/**
	 * Public color holder; red, green and blue are stored as given, while alpha arrives as a
	 * fraction from 0 to 1 and is kept as an integer from 0 to 255.
	 */
	public static class ARGBColor {
		public int red, green, blue, alpha;

		public ARGBColor(int red, int green, int blue, float alpha) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = conversionAlpha(alpha);
		}

		// alpha值由0~1的浮点数转换为0~255的整数
		private int conversionAlpha(float alpha) {
			// The cast truncates toward zero, so 0.5 gives 127 (127.5 cut down) and 1.0 gives 255.
			return (int) (255 * alpha);
		}
	}

	/**
	 * Reads the text between the first "(" and the first ")" as comma-separated red, green, blue
	 * and alpha; "rgba(255, 128, 0, 0.5)" gives 255, 128, 0 and alpha 127. Parts after the fourth
	 * are ignored. A null string, missing brackets, fewer than four parts or an unparsable number
	 * all land in the catch, which returns an all-zero color instead of throwing.
	 */
	public static ARGBColor getARGBColorFromJson(String json) {

		ARGBColor ARGBColor = null;
		try {
			String[] numstrarr = json.substring(json.indexOf("(") + 1,
					json.indexOf(")")).split(",");
			int red = Integer.parseInt(numstrarr[0].trim());
			int green = Integer.parseInt(numstrarr[1].trim());
			int blue = Integer.parseInt(numstrarr[2].trim());
			float alpha = Float.parseFloat(numstrarr[3].trim());
			ARGBColor = new ARGBColor(red, green, blue, alpha);
		} catch (Exception e) {
			ARGBColor = new ARGBColor(0, 0, 0, 0);
		}
		return ARGBColor;
	}

	/**
	 * Divides in float so integer inputs are not truncated, then formats to exactly four decimals:
	 * 1 and 3 give "0.3333", 2 and 3 give "0.6667". A zero denominator yields an infinite or NaN
	 * float rather than an ArithmeticException.
	 */
	public static String getFormatPropNumber(int numerator, int denominator) {
		DecimalFormat df = new DecimalFormat("0.0000");
		float result = (float) numerator / denominator;
		return df.format(result);
	}

	/**
	 * Set to true only after initMagezineRes has parsed every key; a failure partway through
	 * leaves it as it was.
	 */
	public static boolean loadCompleted = false;

	public static class EffectItem {
		public String name = "";
		public String value = "";
	}

	/**
	 * Shared static lists filled by initMagezineRes; tumoItems and footItems are replaced there,
	 * while the other four are added to.
	 */
	public static List<EffectItem> tumoItems = new ArrayList<PageUtil.EffectItem>();
	public static List<EffectItem> footItems = new ArrayList<PageUtil.EffectItem>();
	public static List<EffectItem> footBgItems = new ArrayList<PageUtil.EffectItem>();
	public static List<EffectItem> animItems = new ArrayList<PageUtil.EffectItem>();
	public static List<EffectItem> singlecatItems = new ArrayList<PageUtil.EffectItem>();
	public static List<EffectItem> multcatItems = new ArrayList<PageUtil.EffectItem>();

	/**
	 * Returns a new list of the items whose category equals categoryid, in their original order;
	 * the items themselves are the same objects, not copies. A null allList gives an empty list.
	 */
	public static List<MultiPageData> getMultiPageDataListByCata(
			List<MultiPageData> allList, String categoryid) {
		List<MultiPageData> ret = new ArrayList<MultiPageData>();
		if (allList == null) {
			return ret;
		}
		for (MultiPageData md : allList) {
			if (md.category.equals(categoryid)) {
				ret.add(md);
			}
		}
		return ret;
	}

	/**
	 * Same filter as getMultiPageDataListByCata for single pages, but allList must be non-null
	 * because it is iterated without a check.
	 */
	public static List<PageData> getPageDataListByCata(
			List<PageData> allList, String categoryid) {
		List<PageData> ret = new ArrayList<PageData>();
		for (PageData md : allList) {
			if (md.category.equals(categoryid)) {
				ret.add(md);
			}
		}
		return ret;
	}

	/**
	 * Reads six arrays in a fixed order (singlecat, multcat, tumo, footfg, footbg, animation);
	 * each element's "n" becomes name and "u" becomes value. A missing key, a non-array value or
	 * an element lacking "n" or "u" throws, and any list handled before that point stays filled.
	 */
	public static void initMagezineRes(String jsonData) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonData);
		String tempKey = "";
		tempKey = "singlecat";
		Object singlecatObj = jsonObject.get(tempKey);
		JSONArray singlecatJsonArray = (JSONArray) singlecatObj;
		for (int i = 0; i < singlecatJsonArray.length(); i++) {
			JSONObject temp = singlecatJsonArray.getJSONObject(i);
			EffectItem effectItem = new EffectItem();
			effectItem.name = temp.getString("n");
			effectItem.value = temp.getString("u");
			singlecatItems.add(effectItem);
		}
		tempKey = "multcat";
		Object multcatObj = jsonObject.get(tempKey);
		JSONArray multcatJsonArray = (JSONArray) multcatObj;
		for (int i = 0; i < multcatJsonArray.length(); i++) {
			JSONObject temp = multcatJsonArray.getJSONObject(i);
			EffectItem effectItem = new EffectItem();
			effectItem.name = temp.getString("n");
			effectItem.value = temp.getString("u");
			multcatItems.add(effectItem);
		}
		tempKey = "tumo";
		Object tumoObj = jsonObject.get(tempKey);
		JSONArray tumoJsonArray = (JSONArray) tumoObj;
		// The tumo and footfg lists are rebuilt from scratch and start with a "无" entry whose
		// value stays empty, so index 0 is always that entry and parsed items begin at index 1.
		tumoItems = new ArrayList<PageUtil.EffectItem>();
		{
			EffectItem effectItem = new EffectItem();
			effectItem.name = "无";
			tumoItems.add(effectItem);
		}
		for (int i = 0; i < tumoJsonArray.length(); i++) {
			JSONObject temp = tumoJsonArray.getJSONObject(i);
			EffectItem effectItem = new EffectItem();
			effectItem.name = temp.getString("n");
			effectItem.value = temp.getString("u");
			tumoItems.add(effectItem);
		}
		tempKey = "footfg";
		Object footObj = jsonObject.get(tempKey);
		JSONArray footJsonArray = (JSONArray) footObj;
		footItems = new ArrayList<PageUtil.EffectItem>();
		{
			EffectItem effectItem = new EffectItem();
			effectItem.name = "无";
			footItems.add(effectItem);
		}
		for (int i = 0; i < footJsonArray.length(); i++) {
			JSONObject temp = footJsonArray.getJSONObject(i);
			EffectItem effectItem = new EffectItem();
			effectItem.name = temp.getString("n");
			effectItem.value = temp.getString("u");
			footItems.add(effectItem);
		}
		tempKey = "footbg";
		Object footbgObj = jsonObject.get(tempKey);
		JSONArray footbgJsonArray = (JSONArray) footbgObj;
		for (int i = 0; i < footbgJsonArray.length(); i++) {
			JSONObject temp = footbgJsonArray.getJSONObject(i);
			EffectItem effectItem = new EffectItem();
			effectItem.name = temp.getString("n");
			effectItem.value = temp.getString("u");
			footBgItems.add(effectItem);
		}
		tempKey = "animation";
		Object animationObj = jsonObject.get(tempKey);
		JSONArray animJsonArray = (JSONArray) animationObj;
		for (int i = 0; i < animJsonArray.length(); i++) {
			JSONObject temp = animJsonArray.getJSONObject(i);
			EffectItem effectItem = new EffectItem();
			effectItem.name = temp.getString("n");
			effectItem.value = temp.getString("u");
			animItems.add(effectItem);
		}
		loadCompleted = true;
	}

	/**
	 * Merges updateList into curList in place and returns the same list. An update whose pid
	 * equals an existing pid (case-sensitively) is passed to that item's getUpdate; otherwise it
	 * is appended. The list is then sorted by descending seq. Finally, every item whose pid
	 * matches an excluded id, ignoring case, is removed, including items that came from the
	 * update.
	 */
	public static List<MultiPageData> progressMultiPageDataList(
			List<MultiPageData> curList, List<MultiPageData> updateList, String[] excldeids) {
		for (MultiPageData u : updateList) {
			boolean hasGet = false;
			for (MultiPageData c : curList) {
				if (u.pid.equals(c.pid)) {
					hasGet = true;
					c.getUpdate(u);
					break;
				}
			}
			if (!hasGet) {
				curList.add(u);
			}
		}
		sortMultiPageListBySeq(curList);
		if (excldeids != null && excldeids.length > 0) {
			// Removal goes through the iterator, because removing from the list inside a for-each
			// loop would throw ConcurrentModificationException.
			Iterator<MultiPageData> itr = curList.iterator();
			while (itr.hasNext()) {
				MultiPageData item = itr.next();
				for (String exid : excldeids) {
					if (item.pid.equalsIgnoreCase(exid)) {
						itr.remove();
						break;
					}
				}
			}
		}
		return curList;
	}

	/**
	 * Same merge, sort and exclusion steps as progressMultiPageDataList, applied to PageData.
	 */
	public static List<PageData> progressPageDataList(
			List<PageData> curList, List<PageData> updateList, String[] excldeids) {
		for (PageData u : updateList) {
			boolean hasGet = false;
			for (PageData c : curList) {
				if (u.pid.equals(c.pid)) {
					hasGet = true;
					c.getUpdate(u);
					break;
				}
			}
			if (!hasGet) {
				curList.add(u);
			}
		}
		sortPageListBySeq(curList);
		if (excldeids != null && excldeids.length > 0) {
			Iterator<PageData> itr = curList.iterator();
			while (itr.hasNext()) {
				PageData item = itr.next();
				for (String exid : excldeids) {
					if (item.pid.equalsIgnoreCase(exid)) {
						itr.remove();
						break;
					}
				}
			}
		}
		return curList;
	}

	public static void sortMultiPageListBySeq(List<MultiPageData> mpdList) {
		// Descending by seq: the larger seq sorts first, so seqs [1, 3, 2] become [3, 2, 1].
		// Comparing rather than subtracting avoids int overflow, and Collections.sort is stable,
		// so equal seqs keep their prior order.
		Collections.sort(mpdList, new Comparator<MultiPageData>() {
			@Override
			public int compare(MultiPageData lhs, MultiPageData rhs) {
				int ls = lhs.seq;
				int rs = rhs.seq;
				int ret = 0;
				if (ls > rs) {
					ret = -1;
				} else if (ls < rs) {
					ret = 1;
				} else {
					ret = 0;
				}
				return ret;
			}
		});
	}

	/**
	 * Descending seq order, with the same comparison as sortMultiPageListBySeq.
	 */
	public static void sortPageListBySeq(List<PageData> mpdList) {
		Collections.sort(mpdList, new Comparator<PageData>() {
			@Override
			public int compare(PageData lhs, PageData rhs) {
				int ls = lhs.seq;
				int rs = rhs.seq;
				int ret = 0;
				if (ls > rs) {
					ret = -1;
				} else if (ls < rs) {
					ret = 1;
				} else {
					ret = 0;
				}
				return ret;
			}
		});
	}

	/**
	 * Ascending by seq, the reverse of sortPageListBySeq: [3, 1, 2] becomes [1, 2, 3].
	 */
	public static void sortPageListInMultiPageBySeq(List<PageData> mpdList) {
		Collections.sort(mpdList, new Comparator<PageData>() {
			@Override
			public int compare(PageData lhs, PageData rhs) {
				int ls = lhs.seq;
				int rs = rhs.seq;
				int ret = 0;
				if (ls > rs) {
					ret = 1;
				} else if (ls < rs) {
					ret = -1;
				} else {
					ret = 0;
				}
				return ret;
			}
		});
	}
}
