/*
 * Builds a shared webpage's HTML from a raw template resource and writes it to a file, zipping the
 * file's folder when the file name contains "magazine". The constructor splits the template into
 * sections at each "*****", and createHtml and general both read sections 0 to 9, so the resource
 * must yield at least ten sections. createHtml writes text and images as HTML paragraphs, while
 * general embeds them as a JSON array; both add the login token and user id from shared
 * preferences and return a short description.
 */
package com.lz.communityshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lz.R;
import com.lz.imageview.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebpageUtil {

    String sLabel1 = "<p>";
    String eLabel1 = "</p>\n";
    String sLabel2 = "<img src=\"";
    String eLabel2 = "\"/>";
    /**
     * Wraps item text in a 12pt paragraph; used for each content block and for the closing text.
     */
    String sLabel3 = "<p><span style=\"font-size: 12pt; font-family: 微软雅黑, sans-serif;\">";
    String eLabel3 = "</span></p>\n";
    
    String sScript1 = "<script id=\"txt-desc\" type=\"txt/text\">";
    String sScript2 = "<script id=\"txt-title\" type=\"txt/text\">";
    String eScript = "</script>\n";
    String br1 = "<p><br/></p>\n";
    String br2 = "<p><br/><br/></p>\n";
    
    String[] sources; 
    Context context;
    
    public WebpageUtil(Context context,int rsID) {
    	this.context = context;
    	
    	InputStream in = null;
		try {
			in = context.getResources().openRawResource(rsID);					
			// Reads the whole resource at once, taking available() as its length. If opening or
			// reading throws, sources stays null.
			int length = in.available();					
			byte[] buffer = new byte[length];
			in.read(buffer);
			
			String res = EncodingUtils.getString(buffer, "UTF-8");
			// template sections are separated by "*****"
			String split = "\\*\\*\\*\\*\\*";	
			sources = res.split(split);
			
		} catch (Exception e) {
		}
		finally{
			if(in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

    /**
     * Returns the description before HTML encoding; write and zip failures are swallowed, so the
     * return value doesn't show whether the file was written.
     */
    public String createHtml(File file,String title,String editor,ArrayList<WContentItem> items,String end) {
    	if(TextUtils.isEmpty(title))
    		title = "无标题";
    	if(TextUtils.isEmpty(editor))
    		editor = "ez Share";  
    	editor = context.getResources().getString(R.string.share_webpage_editor) + TextUtils.htmlEncode(editor);  
    	String html = "";
    	
    	//文件头 标题 作者
    	String htmlTitle = TextUtils.htmlEncode(title);
    	// The title fills two slots: with line breaks as spaces (between sections 0 and 1) and
    	// with <br/> (between 1 and 2); then come the date and the editor line.
    	html += (sources[0] + AppUtil.replaceEnter(htmlTitle," ") + sources[1]
    			 + AppUtil.replaceEnter(htmlTitle,"<br/>") + sources[2] + getCurrentDate() + sources[3] + editor + sources[4]);
    	
    	//正文
    	String body = ""; 
    	String descrip = "";
    	if(items.size() > 0){
    		WContentItem item =  items.get(0);
        	// The first item's name is written raw between sections 4 and 5; its content and two
        	// fixed images open the body.
        	html += item.name + sources[5];
        	
        	if(!TextUtils.isEmpty(item.content)){
        		body += sLabel3 + AppUtil.replaceEnter(TextUtils.htmlEncode(item.content),"<br/>") + eLabel3;
        		descrip = AppUtil.replaceEnter(item.content," ");
        		if(descrip.length() > 80){
        			descrip = descrip.substring(0, 80);
        		}
        	}
        	body += sLabel1 + sLabel2 + "weizazhi.png" + eLabel2 + eLabel1;
        	body += sLabel1 + sLabel2 + "weizazhi_line.png" + eLabel2 + eLabel1;
    	}
    	// Remaining items each add their text, if any, and an image named by item.name; the
    	// description comes from the first non-empty content.
    	for(int i=1; i<items.size(); i++){
    		WContentItem item = items.get(i);
    		if(!TextUtils.isEmpty(item.content)){
    			body += sLabel3 + AppUtil.replaceEnter(TextUtils.htmlEncode(item.content),"<br/>") + eLabel3;
    			if(TextUtils.isEmpty(descrip)){
    				descrip = AppUtil.replaceEnter(item.content," ");
    			}
    		}
    		body += sLabel1 + sLabel2 + item.name + eLabel2 + eLabel1;    		
		}
    	// Two cuts apply: the first item's text is cut to 80 above, and any description over 75 is
    	// then cut to 74; e.g. 100 characters become 80, then 74.
    	if(descrip.length() > 75){
			descrip = descrip.substring(0, 74);
		}
    	
    	//落款
    	if(end != null && !TextUtils.isEmpty(end)){
    		body += sLabel3 + AppUtil.replaceEnter(TextUtils.htmlEncode(end),"<br/>") + eLabel3; 
    	}
    	
    	html += (body + sources[6] + TextUtils.htmlEncode(descrip) + sources[7]);
    	
    	//token
        String token = "";
        String userid = "";
        // Token and user id are read only when status_data is "1"; otherwise both are empty, and a
        // logged-in user without a stored token gets "0".
        SharedPreferences login = context.getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
        String logined = login.getString("status_data", "2");
        if (logined.equals("1")) {
            SharedPreferences infomation = context.getSharedPreferences("alvetia_sdk_setting_UserInfor",Context.MODE_PRIVATE);
            token = infomation.getString("token_data", "0");        
            userid = infomation.getString("userid_data", "");
        }    	
    	html += token + sources[8] +userid + sources[9];
    	
    	try {
    		// Deleting first makes raf.length() zero, so the seek starts at the beginning and the
    		// page replaces the old file rather than appending.
    		if(file.exists()){
    			file.delete();
    		}
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(raf.length());
				raf.write(html.getBytes());
			} finally {
				raf.close();
			}
			//压缩文件
			if(file.getName().contains("magazine")){
				ZipUtil.zipFiles(file.getParentFile(), new File(file.getParentFile(),"magazine.zip"),false);
			}
		} catch (Exception e) {
			
		}
    	return descrip;
    }
    
    /**
     * Unlike createHtml, the description is passed in; it loses its line breaks and is cut to 80
     * characters, and the cut text is returned.
     */
    public String general(File file, String title, String editor, String descrip, ArrayList<WContentItem> items,
                          String audioPath, String cover, String coverLoc, int pos){
    	String desc = AppUtil.replaceEnter(descrip, "");
		if(desc.length() > 80){
			desc = desc.substring(0, 80);
		}
		
    	if(TextUtils.isEmpty(title))
    		title = "无标题";
    	if(TextUtils.isEmpty(editor))
    		editor = "作者：ez Share";  
    	String html = "";
    	
    	//文件头 标题 作者
    	html += (sources[0] + AppUtil.replaceEnter(TextUtils.htmlEncode(title),"") + sources[1]);
    	// cover, audioPath and later coverLoc are inserted without HTML encoding.
    	html += (cover + sources[2] + TextUtils.htmlEncode(editor) + sources[3] + audioPath + sources[4]);
    	
    	//正文
    	JSONArray div = new JSONArray();
		try {
			for (int i = 0; i < items.size(); i++) {
				WContentItem item = items.get(i);
				JSONObject object = new JSONObject();
				object.put("name", item.name);
				// Null or empty content is replaced on the caller's item itself, so this call
				// changes the items passed in.
				if(AppUtil.isStrEmpty(item.content))
					item.content = "";
				object.put("content", AppUtil.replaceEnter(item.content.trim(), ""));
				div.put(object);
			}
		}catch (Exception e){
			
		}
		// A JSON error stops the loop but keeps the objects added so far.
		html += (div.toString() + sources[5]);
    	
    	//落款
        String token = "";
        String userid = "";
        SharedPreferences login = context.getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
        String logined = login.getString("status_data", "2");
        if (logined.equals("1")) {
            SharedPreferences infomation = context.getSharedPreferences("alvetia_sdk_setting_UserInfor",Context.MODE_PRIVATE);
            token = infomation.getString("token_data", "0");        
            userid = infomation.getString("userid_data", "");
        }    	
    	html += token + sources[6] +userid + sources[7] + TextUtils.htmlEncode(desc) + sources[8];

        //封面
		html += coverLoc + sources[9];
    	
    	try {
    		if(file.exists()){
    			file.delete();
    		}
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(raf.length());
				raf.write(html.getBytes());
			} finally {
				raf.close();
			}
			//压缩文件
			if(file.getName().contains("magazine")){
				// The zip name carries pos, e.g. pos 2 gives magazine2.zip.
				ZipUtil.zipFiles(file.getParentFile(), new File(file.getParentFile(),"magazine"+pos+".zip"),true);
			}
		} catch (Exception e) {
			
		}
    	return desc;
    }
    
    private String getCurrentDate(){
    	Date date = new Date(System.currentTimeMillis());
    	return AppUtil.ParseDateToString(date, "yyyy-MM-dd");
    }
	
    /**
     * name is an image file name placed in the page; content is the text shown with it.
     */
    public static class WContentItem {
        String content = "";
        String name = "";
    }
}
