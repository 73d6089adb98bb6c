/*
 * Lists recommended apps read from InfoCenter_Hotsoft.txt and shows a detail dialog for each app.
 * onCreate sets up the header and list, then a background thread runs load, which parses the file
 * as a JSON array into hotsofts. The thread then posts message 0 so the handler builds
 * RecommendAdapter on the main thread. Tapping a row opens DetailDialog, which borrows the icon
 * cached by the adapter. Its download button opens the app's url with a VIEW intent only when
 * checkInternet reports a usable network. onDestroy asks the adapter to recycle its bitmaps.
 */
package com.lz.recommend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.R;
import com.bravilin.view.GobackView;
import com.lz.imageview.share.NetworkHelper;
import com.bravilin.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/* 应用推荐界面
 * 点击item 弹出详细内容，详见：DetailDialog
 *
 */



public class RecommendActivity extends Activity {
	
	GobackView home; 
	Button clear;
	TextView pic_center_title;
	ListView appList;
	//保存从文件中读取的hotsoft信息
	ArrayList<HotSoftItem> hotsofts = new ArrayList<HotSoftItem>();
	RecommendAdapter adapter;
	/**
	 * Created while the activity is constructed on the main thread, so message 0 from the loader
	 * thread is handled there, where the ListView may be touched.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
				case 0:
					adapter = new RecommendAdapter(RecommendActivity.this, hotsofts, appList);
					appList.setAdapter(adapter);
					break;
			}
			
		}
	};
	
	
	private File cacheDir;
	NetworkHelper network;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.recommend_list);
	        
	        home = (GobackView)findViewById(R.id.pic_back);
	        //返回后，销毁activity
	        home.setOnClickListener(click);
	        clear = (Button)findViewById(R.id.btn_save);
	        //应用推荐tab，该按钮不显示
	        clear.setVisibility(View.GONE);
	        pic_center_title = (TextView)findViewById(R.id.pic_center_title);
	        pic_center_title.setText(R.string.soft_recommend);
	        appList = (ListView)findViewById(R.id.recommend_list_album);
	        //点击item 弹出dialog
	        appList.setOnItemClickListener(itemClickListener);
	       	    
	        cacheDir = StorageUtils.getInfoCenterDirectory(this);
	        //从文件中加载hotsoft信息数据，保存至hotsofts并显示到屏幕
	        new Thread(new Runnable() {
			
				@Override
				public void run() {
					try {
						load();
						} catch (IOException e) {
					}
					// Sent even if load failed, so the list always gets an adapter, possibly over
					// an empty list.
					handler.sendEmptyMessage(0);
				}
			}).start();
	    }
	 @Override
	protected void onDestroy() {
		// 回收图片资源
		if (adapter != null) {
			// The adapter is still null if the activity is destroyed before loading finishes.
			adapter.recycle();
		}
		super.onDestroy();
	 }	 
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.pic_back:
					RecommendActivity.this.finish();
					break;
				default:
					break;
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new
			AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes hotsofts because the adapter shows that same list in file
				// order.
				DetailDialog dialog = new DetailDialog(RecommendActivity.this, position);
				dialog.show();
			}
	};
	private class DetailDialog extends Dialog {

		ImageView icon;
		TextView name, descrip;
		//Button 表示app推荐的安装按钮
		//ok 按钮仅仅表示返回
		Button download , ok;
		HotSoftItem item;
		int position;
		
		public DetailDialog(Context context, int position) {
			
			super(context, R.style.ContentOverlay);
			// The item is looked up once here, so the dialog keeps showing it even if the list
			// changes later.
			item = hotsofts.get(position);
			this.position = position;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.recommend_detail_dialog);
			icon = (ImageView)findViewById(R.id.remcommend_detail_icon);
			// The icon comes from the adapter's soft cache and may be null if that row was never
			// drawn or its bitmap was reclaimed, leaving the image empty.
			icon.setImageBitmap(adapter.getItemBitmap(position));
			name = (TextView)findViewById(R.id.recommend_detail_name);
			name.setText(item.softName);
			descrip = (TextView)findViewById(R.id.recommend_detail_description);
			descrip.setText(item.introduce);
			download = (Button)findViewById(R.id.recommend_detail_download);
			download.setOnClickListener(listener);
			ok = (Button)findViewById(R.id.recommend_detail_ok);
			ok.setOnClickListener(listener);
		}
		
		View.OnClickListener listener =new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.recommend_detail_ok:
						//按钮仅仅表示OK，关闭dialog
						DetailDialog.this.dismiss();
						break;
					case R.id.recommend_detail_download:
						//安装按钮，打开指定url
						if (!checkInternet()) {
							Toast.makeText(RecommendActivity.this, R.string.check_wifi_unconnected,
									Toast.LENGTH_SHORT).show();
							DetailDialog.this.dismiss();
						} else {
							Uri uri=Uri.parse(item.url);
							Intent intent = new Intent("android.intent.action.VIEW",uri);
							RecommendActivity.this.startActivity(intent);	
							DetailDialog.this.dismiss();
						}
					default:
						break;
				}
			}
		};
	}
	/* 检测网络是否可用
	 */	
	private boolean checkInternet(){
		// NetworkHelper is fetched on first use and then reused.
		if (network == null) {
			network = NetworkHelper.getInstance(this);
		}
		return network.isNetworkUsable();
	}
	
	private void load() throws IOException {

		FileInputStream fis = null;
	    try {    
	    	
	    	File hotsoftFile = new File(cacheDir, "InfoCenter_Hotsoft.txt");
	        fis = new FileInputStream(hotsoftFile);
	        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	        BufferedReader br = new BufferedReader(isr);    
	        
	        String jsonStr = "";
	        String line;
	        while ((line = br.readLine()) != null) {
	        	if (!TextUtils.isEmpty(jsonStr)) {
	        		jsonStr += "\n";
	        	}
	        	jsonStr += line;
	        }       
	        // Unlike the message file, this text is parsed as a full JSON array, so the file must
	        // include its own brackets.
	        JSONArray jArray = new JSONArray(jsonStr);
	        
			for (int i = 0; i < jArray.length(); i++) {		
				// An entry lacking icon, name, introduce or url throws here and is skipped. Any
				// failure to open or parse the file is swallowed below, leaving hotsofts empty.
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					
					HotSoftItem hotSoftItem = new HotSoftItem();
					        
			        String icon = jObj.getString("icon");
			        // Icons are stored under a hotsoft folder in the cache directory, so an icon
			        // value of a.png gives <cacheDir>/hotsoft/a.png.
			        hotSoftItem.path = cacheDir.getPath() + "/hotsoft/" + icon;
			        hotSoftItem.softName = jObj.getString("name");
			        hotSoftItem.introduce = jObj.getString("introduce");
			        hotSoftItem.url = jObj.getString("url");
			
					hotsofts.add(hotSoftItem);
					
				} catch (Exception e) {
					
				}
				
			}	      
	        
	    } catch (Exception e) {

	    } finally {
	        if (fis != null) {
	            fis.close();
	        }
	    }
	}


	/**
	 * Holds one parsed entry. The adapter decodes its icon from path, and the dialog and download
	 * button open url.
	 */
	public static class HotSoftItem {

		//icon的存储路径
		String path;
		String softName;
		String introduce;
		String url;
						
	}

}
