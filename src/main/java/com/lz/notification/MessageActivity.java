/*
 * Shows the stored notification messages as a list, loading them off the main thread. onCreate
 * wires the header buttons and the list, then starts a thread that calls load, which reads
 * InfoCenter_Message.txt, wraps its text in brackets to parse it as one JSON array, and fills
 * msgItems in reverse file order. The thread then sends message 0 so MessageHandler builds the
 * MessageAdapter on the main thread. Tapping a row opens NotificationActive with that row's title,
 * detail and url. The clear button, after confirmation, deletes the file and empties the list.
 */
package com.lz.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.view.GobackView;
import com.bravilin.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/* 消息列表界面，用于查看所有推送的通知消息内容
 * 点击每条消息，弹出详细内容 及活动的页面 详见：NotificationActive.java
 *  提供了清空消息的功能
 *  数据保存在文件 InfoCenter_Message.txt 中
 */

public class MessageActivity extends Activity {

	Button clear;
	TextView pic_center_title;
	GobackView back;
	
	ListView listView;
	
	/**
	 * Set by load and used later by the clear dialog to delete the same file.
	 */
	File msgFile;
	
	/**
	 * Filled by the loader thread, then handed to MessageAdapter as the same list object, so
	 * clearing it here and calling notifyDataSetChanged empties the screen.
	 */
	ArrayList<UpdateMessageService.MessageItem> msgItems = new ArrayList<UpdateMessageService.MessageItem>();
	MessageAdapter adapter;
	Handler handler;
	private File cacheDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_message_list);
		
		back = (GobackView)findViewById(R.id.pic_back);
		back.setOnClickListener(listener);
		pic_center_title = (TextView)findViewById(R.id.pic_center_title);
		pic_center_title.setText(R.string.message_list);
		clear = (Button)findViewById(R.id.btn_save);
		clear.setVisibility(View.VISIBLE);
		clear.setText(R.string.message_clear);
		clear.setOnClickListener(listener);		
		
		listView = (ListView)findViewById(R.id.noti_message_list);
		listView.setOnItemClickListener(itemClickListener);
		handler = new MessageHandler();		
		
		cacheDir = StorageUtils.getInfoCenterDirectory(this);
		
		new Thread(new Runnable() {		
			@Override
			public void run() {
				try {
					load();
				} catch (IOException e) {
				}	
				// Sent even when load fails, so an adapter is always attached, possibly over an
				// empty list.
				handler.sendEmptyMessage(0);
			}
		}).start();

	}
	
	AdapterView.OnItemClickListener itemClickListener = new
			AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MessageActivity.this,NotificationActive.class);
			// The position indexes msgItems directly because the adapter shows this same list in
			// the same order.
			intent.putExtra("title", msgItems.get(position).title);
			intent.putExtra("detail", msgItems.get(position).detail);
			intent.putExtra("url", msgItems.get(position).url);
			startActivity(intent);
		}
	};
			

	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_save:
					// Clearing is offered only once loading has finished and created the adapter,
					// and only when there is something to clear.
					if (adapter != null && msgItems.size() != 0){
						showClearDialog();		
					}
					break;
				case R.id.pic_back:
					MessageActivity.this.finish();		
					break;
				default:
					break;
					
			}		
		}
	};
	
	void showClearDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(MessageActivity.this).
		                        setMessage("确定清除消息列表吗？").
		                        setPositiveButton(
		                        		"确定",
		                        		new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
												
						// Deleting the file as well as the in-memory list keeps cleared messages
						// from coming back on the next load.
						msgFile.delete();
						msgItems.clear();
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
		
		alertDialog.show();
	}
	/* 从文件 InfoCenter_Message.txt 中
	 * 加载数据 */	
	private void load() throws IOException {

		FileInputStream fis = null;
	    try {
	    	msgFile = new File(cacheDir, "InfoCenter_Message.txt");
	        fis = new FileInputStream(msgFile);
	        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	        BufferedReader br = new BufferedReader(isr);
	        
	        String jsonStr = "";
	        String line;
	        
	        // Lines are joined with "\n" between them and no trailing newline.
	        while ((line = br.readLine()) != null) {
	        	if (!TextUtils.isEmpty(jsonStr)) {
	        		jsonStr += "\n";
	        	}
	        	jsonStr += line;
	        }       
	        
	        // The file is read as the array's elements without the outer brackets, so they are
	        // added here; lines {"title":...}, and {"title":...} become [ {…}, {…} ].
	        jsonStr = "[\n" + jsonStr + "\n]";
	        
	        // A missing file or text that is not valid JSON lands in the outer catch, leaving
	        // msgItems empty.
	        JSONArray jArray = new JSONArray(jsonStr);
			
			for (int i = 0; i < jArray.length(); i++) {		
				try {
					// An entry lacking title, detail or url throws inside this inner try and is
					// skipped, while the other entries are kept.
					JSONObject jObj = jArray.getJSONObject(i);
					
					UpdateMessageService.MessageItem msgItem = new UpdateMessageService.MessageItem();	
				
					msgItem.title = jObj.getString("title");
					msgItem.detail = jObj.getString("detail");
					msgItem.url = jObj.getString("url");
			
					// Inserting at index 0 reverses file order: entries A then B in the file are
					// listed as B, A.
					msgItems.add(0,msgItem);
					
				} catch (Exception e) {
				}
				
			}	      
	        
	    } catch (Exception e) {
	    	//暂无消息

	    } finally {
	        if (fis != null) {
	            fis.close();
	        }
	    }
	}
	
	public class MessageHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
				case 0:
					// Runs on the main thread because the handler was created in onCreate, so
					// touching the ListView here is allowed.
					adapter = new MessageAdapter(MessageActivity.this, msgItems);
					listView.setAdapter(adapter);
					break;
			}
			
		}
	}

}
