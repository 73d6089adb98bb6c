/*
 * Static helpers that turn dates, distances, numbers and list-of-map lookups into display strings,
 * mostly with Chinese labels. Time strings flow through timeStrToLong to milliseconds, then to
 * timeFormatByLong or timeFormatByChat, which pick a label by comparing with today's midnight.
 * Parse failures are logged and mapped to 0 or a given default instead of being thrown.
 */
package com.bravilin.util;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FormatDataUtils
{
	public static String dateFormat(int year, int month){
		Calendar cal = Calendar.getInstance();
		StringBuffer datestring = new StringBuffer();
		
		// The year is added only when it differs from the current year; the month is printed as
		// given, with no offset. Example: 2020, 3 in any other year gives 2020年3月.
		if(year != cal.get(Calendar.YEAR)){
			datestring.append(year).append("年");
		}
		datestring.append(month).append("月");
		
		return datestring.toString();
	}
	
	public static String dateFormat(String inputFormat, String outputFormat, String inputString) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat(outputFormat);
		return sdf.format(new SimpleDateFormat(inputFormat).parse(inputString));
	}
	
	public static String dateFormat(Date date, String format){
		// Falls back to Date.toString when the pattern is invalid.
		String result = date.toString();
		
		try {
			SimpleDateFormat df = new SimpleDateFormat(format);
			result = df.format(date);
		} catch (Exception e) {
		}
				
		return result;
	}
	
	public static String formatDistance(int distance) {
		String distanceString;
		if (distance < 1000) { // 距离小于 1000 米，则按 米 来显示
			distanceString = distance +"m";
		} else { // 距离大于1000 米 则按 公里 来显示
			// Example: 1500 gives 1.5, which formats as "1.50km"; 999 stays "999m".
			distanceString = new DecimalFormat("#.00").format(distance/(float)1000) + "km";
		}
		return distanceString;
	}

	public static String formatDoubleToString(double val){
		// Always two decimals and at least one integer digit: 0.5 gives "0.50".
		return formatDoubleToString("##0.00", val);
	}
	
	public static String formatDoubleToString(String pattern, double val){
		DecimalFormat decimalFormat = new DecimalFormat(pattern);
		return decimalFormat.format(val);
	}

	public static HashMap<String, Object> getListHashMap(ArrayList<HashMap<String, Object>> list, int position){
		if (list == null)
			return null;
		// An out-of-range or negative position gives null, which hashMapToString turns into "".
		if (list.size() > position && position >= 0)
			return list.get(position);
		return null;
	}
	
	public static String getListValueByKey(ArrayList<HashMap<String, Object>> list, int position, String key){
		return hashMapToString(getListHashMap(list, position), key);
	}
	
	public static String getWeekOfDate(Date date) { 
        String[] weekDaysName = {"周日", "周一", "周二", "周三", "周四", "周五","周六"};
        Calendar calendar = Calendar.getInstance(); 
        calendar.setTime(date); 
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the array starting at
        // 周日.
        int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; 
        if (intWeek < 0) {
        	intWeek = 0;
        }
        return weekDaysName[intWeek];
    } 
	
    public static String hashMapToString(HashMap<String,Object> hashMap, String key){
        if (hashMap==null){
            return "";
        }
        return (hashMap.get(key) != null)?hashMap.get(key).toString():"";
    }
	
	public static String provinceCity(String addr1, String addr2){
		String addr = null;
		StringBuffer sb = new StringBuffer();
		// Equal names are returned whole. Otherwise 省 is removed from the first name and 市 from
		// the second, and the non-blank parts are joined with ·. Example: "A省", "B市" gives "A·B".
		if(addr1.equals(addr2)){
			addr = addr2;
		}else {
			addr1 = addr1.replace("省", "");
			addr2 = addr2.replace("市", "");
			if(!StringUtils.isBlank(addr1))
			sb.append(addr1).append("·");
			if(!StringUtils.isBlank(addr2))
			sb.append(addr2);
			addr = sb.toString();
		}
		return addr;
	}

	public static int stringToInteger(String s){
		return stringToInteger(s, 0);
	}
	
	public static int stringToInteger(String s, int defaultInt){
		int value = defaultInt;
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			LogUtils.e(e);
		}

		return value;
	}

	public static long stringToLong(String s){
		long value = 0;
		try {
			value = Long.parseLong(s);
		} catch (NumberFormatException e) {
			LogUtils.e(e);
		}

		return value;
	}

	public static String timeFormatByLong(long date){
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long dayBegin = calendar.getTimeInMillis();
		// One day in milliseconds: 86,400,000.
		long millisOfDay = 3600 * 24 * 1000;

		// Times after today's midnight give 今天 and the time, and times in the 24 hours before it
		// give 昨天. Anything earlier gives only the date.
		if(dayBegin < date)
			return timeLongToString("今天 HH:mm", date);
		else if(dayBegin - millisOfDay < date)
			return timeLongToString("昨天 HH:mm", date);
		else
			return timeLongToString("yyyy-MM-dd", date);
	}

	// 聊天时用的
	public static String timeFormatByChat(long date){
		Calendar calendar = Calendar.getInstance();

		// 今天的凌晨
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long timeStartOfToday = calendar.getTimeInMillis();

		// 今年第一天的凌晨
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		long timeStartOfThisYear = calendar.getTimeInMillis();
		calendar.clear();

		// 计算今天前, 1天以内, 1年以内, 和1年以前的时间点
		long now = System.currentTimeMillis();
		// Age in seconds. Under 86,400 means under a day old, and midnight decides between today
		// and yesterday. Under 365 days, dates in this year drop the year.
		long time = (now - date) / 1000;
		if(time < 3600 * 24){
			if(date > timeStartOfToday)
				return timeLongToString("今天 HH:mm", date);
			return timeLongToString("昨天 HH:mm", date);
		} else if (time < 3600 * 24 * 365){
			if(date > timeStartOfThisYear)
				return timeLongToString("MM月dd日 HH:mm", date);
			return timeLongToString("yyyy年MM月dd日 HH:mm", date);
		}
		return timeLongToString("yyyy年MM月dd日 HH:mm", date);
	}

	public static String timeFormatByStr(String format, String dates){
		return timeFormatByLong(timeStrToLong(format, dates));
	}

	public static String timeFormatByChat(String format, String dates){
        // Empty input returns "" before any parsing.
        if(StringUtils.isEmpty(dates))
            return "";

		return timeFormatByChat(timeStrToLong(format, dates));
	}

	@SuppressLint("SimpleDateFormat")
	public static String timeLongStrToString(String format, String dateL){
		return timeLongToString(format, stringToLong(dateL));
	}

	@SuppressLint("SimpleDateFormat")
	public static String timeLongToString(String format, long dateL){
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(new Date(dateL));
	}

	@SuppressLint("SimpleDateFormat")
	public static long timeStrToLong(String format, String dates){
        long datel = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            // A parse failure is logged and leaves the result at 0.
            datel = sdf.parse(dates).getTime();
        } catch (ParseException e) {
           LogUtils.e(e);
        }

		return datel;
	}
}
