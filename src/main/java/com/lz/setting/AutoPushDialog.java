/*
 * Shows a dialog for turning automatic photo push on or off and choosing its format, and keeps the
 * user's choice in pushStatus (0 off, 1 with the jpg option, 2 with the raw option), starting from
 * FileService.pushStatus. When the dialog is created, a worker thread reads the connected device's
 * MAC and info from alveTia. Leaving through the go-back view or the back key runs config on
 * another worker thread. Every worker reports to MyHandler. Message what 0 shows an optional toast
 * and closes the dialog, and what 1 asks whether to save the changed setting and then stores it.
 */
package com.lz.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.communityshare.GobackView;
import com.lz.imageview.download.FileService;
import com.lz.setting.push.UpdatePhotoService;
import com.lz.share.EZDevice;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;

public class AutoPushDialog extends Dialog{

	public AutoPushDialog(Context context) {
		super(context, R.style.ContentOverlay);
	}
	
	GobackView goback;
	CheckBox push_checked;
	RadioButton jpg_checked, raw_checked;
	RelativeLayout push_setting, jpg_setting, raw_settting;
	/**
	 * Working copy of the push mode. config compares it with FileService.pushStatus to decide
	 * whether anything changed.
	 */
	int pushStatus =  FileService.pushStatus ;
	LinearLayout select_layout;
	/**
	 * Stays null until the init thread has read it, and config treats null as not connected.
	 */
	private EZDevice device = null;
	AlveTia alveTia;
	String mac = null;
    
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_autopush_settings);
        select_layout = (LinearLayout) findViewById(R.id.push_type_select_layout);
        push_setting = (RelativeLayout) findViewById(R.id.auto_push_open_setting);
		jpg_setting = (RelativeLayout) findViewById(R.id.auto_jpg_setting);
		raw_settting = (RelativeLayout) findViewById(R.id.auto_raw_setting);
		push_setting.setOnClickListener(listener);
		jpg_setting.setOnClickListener(listener);
		raw_settting.setOnClickListener(listener);
		push_checked = (CheckBox) findViewById(R.id.checkbox_auto_push_open);
		push_checked.setOnClickListener(listener);
        jpg_checked = (RadioButton) findViewById(R.id.checkbox_auto_jpg);
        raw_checked = (RadioButton) findViewById(R.id.checkbox_auto_raw);
        jpg_checked.setOnClickListener(listener);
        raw_checked.setOnClickListener(listener);
        goback = (GobackView) findViewById(R.id.auto_push_go_back);
        goback.setOnClickListener(listener);
        // A status of 0 takes neither branch, so the checkbox, radio buttons and option layout
        // keep their layout defaults.
        if(pushStatus == 1){
        	push_checked.setChecked(true);
        	select_layout.setVisibility(View.VISIBLE);
        	jpg_checked.setChecked(true);
        	raw_checked.setChecked(false);
        }else if(pushStatus == 2){        	
        	push_checked.setChecked(true);
        	select_layout.setVisibility(View.VISIBLE);
        	jpg_checked.setChecked(false);
        	raw_checked.setChecked(true);
        }
        // Must be assigned before init, because the init thread reads alveTia at once.
        alveTia = EZApplication.alveTia;
        init();
    }
    
    /**
     * Reads the MAC and device info off the UI thread. If either is null, it sends what 0 with a
     * text id, so the handler shows did_not_connect_card and closes the dialog.
     */
    private void init() {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mac = alveTia.deviceMac();
				device = alveTia.deviceInfo();
				if(mac != null && device != null){
					device.setMac(mac);
				}else{
					Message msg = new Message();
					msg.what = 0;
					msg.getData().putInt("textid",R.string.did_not_connect_card);
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}
        
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each row case sets its control and then falls through into that control's case, so a
			// row click and a direct control click end in the same state.
			switch (v.getId()) {
			case R.id.auto_push_open_setting:
				if(!push_checked.isChecked()){
					push_checked.setChecked(true);
				}else{
					push_checked.setChecked(false);
				}
				// the checkbox toggles itself, so only the row click toggles it here
			case R.id.checkbox_auto_push_open:
				boolean push = push_checked.isChecked();
				if(push){
					select_layout.setVisibility(View.VISIBLE);
					// With push turned on, the jpg button gives 1 and anything else gives 2. So if
					// neither radio button is checked, raw is taken.
					if(jpg_checked.isChecked()){
						pushStatus = 1;
					}else{
						pushStatus = 2;
					}					
				}else{
					select_layout.setVisibility(View.GONE);
					pushStatus = 0;
				}
				break;

			// The jpg row checks its radio button and then runs the shared jpg logic below.
			case R.id.auto_jpg_setting:
				jpg_checked.setChecked(true);
			case R.id.checkbox_auto_jpg:
				pushStatus = 1;
				raw_checked.setChecked(false);
				break;
			// The raw row checks its radio button and then runs the shared raw logic below.
			case R.id.auto_raw_setting:
				raw_checked.setChecked(true);
			case R.id.checkbox_auto_raw:
				jpg_checked.setChecked(false);
				pushStatus = 2;
				break;
			case R.id.auto_push_go_back:
				config();
				break;
			}							
		}
	};	
	
	/**
	 * Decides on a worker thread how the dialog ends. With no share session or no device info, it
	 * shows the not-connected toast. If the device's MAC no longer matches the current one, it
	 * shows alvetia_changed. If the status is unchanged, it closes silently and logs out when push
	 * is off. Otherwise it asks for confirmation. Example: the stored status is 1 and the user
	 * turns push off, so 0 != 1 and what 1 is sent.
	 */
	private void config() {
		Thread thread = new Thread(new Runnable() {
    		
            public void run() {
            	Message msg = new Message();
            	if(alveTia.isShare() && device != null){    	
            		if(device.getMac() != null && !device.getMac().equals(alveTia.deviceMac())){
            			msg.what=0;
            			msg.getData().putInt("textid",R.string.alvetia_changed);
            			handler.sendMessage(msg);       			
            		}else{
            			if(pushStatus == FileService.pushStatus){
		            		if(pushStatus == 0){
		            			alveTia.shareLogout();
		            		}
		            		msg.what=0;
		            		handler.sendMessage(msg);
            			}else{
		            		msg.what=1;
		            		handler.sendMessage(msg);
		            	}
            		}
            	}else{
            		msg.what=0;
            		msg.getData().putInt("textid",R.string.did_not_connect_card);
            		handler.sendMessage(msg);
            	}
            }
        });
        thread.start();
	}
        		    	
    /**
     * Created together with the dialog, so messages from the worker threads are handled on the
     * looper of the thread that built the dialog, where its views and dialogs can be used.
     */
    MyHandler handler = new MyHandler();
    class MyHandler extends Handler {
				
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					// A message with no textid reads as -1, which closes the dialog without a
					// toast. This is the path for an unchanged setting and for a completed save.
					int textId = msg.getData().getInt("textid",-1);
					if(textId != -1){
						EZApplication.ezToast.setText(textId);
				        EZApplication.ezToast.show();
					}						
					dismiss();
					break;
				case 1:
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(R.string.save_setting_modification) 
						.setTitle(R.string.save_setting_hint)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//功能开
							if(FileService.pushStatus == 0 && EZApplication.autoPushService == null){
					           	EZApplication.autoPushService = new Intent(getContext(), UpdatePhotoService.class);						
								getContext().startService(EZApplication.autoPushService);
							}							
							// Saving runs off the UI thread. device is non-null here because
							// config sends what 1 only after checking it.
							Thread thread = new Thread(new Runnable() {
						    		
					            public void run() {
					        		FileService autoDB = EZApplication.fileService;
					        		EZUtil util = alveTia.shareMaxTime();
					        		// The stored time is the latest file time only when util
					        		// exists and autoDownAction is already true, otherwise 0. The
					        		// name is empty when util is null. Example: with util null, 0
					        		// and "" are saved.
					        		autoDB.savePush(device.getMac(), device.getAuth(), pushStatus, util!=null?(UpdatePhotoService.autoDownAction==true?(int)util.getLatestFileCTime():0):0, util!=null?util.getLatestFileName():"");
					        		autoDB.initCardPush(device.getMac());
					        		UpdatePhotoService.latestFileCTime = util!=null?util.getLatestFileCTime():0;
									UpdatePhotoService.latestFileName = util!=null?util.getLatestFileName():"";									
									alveTia.shareUpdate(0, UpdatePhotoService.latestFileCTime, UpdatePhotoService.latestFileName);
					        		// Updated only after the save, so the next dialog starts from
					        		// the saved mode.
					        		FileService.pushStatus = pushStatus;
					        		if( pushStatus == 0){	//功能关， 释放连接
					        			UpdatePhotoService.autoDownAction = false ;
					        			alveTia.shareLogout();
					        		}else{             //功能开
					        			UpdatePhotoService.autoDownAction = true;
					        		}
					        		Message msg = new Message();
				            		msg.what=0;
				            		handler.sendMessage(msg);
					            }
					        });
					        thread.start();
						}	
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							// Cancel leaves FileService.pushStatus as it was. With push off it
							// still ends the share session before closing.
							if(pushStatus == 0){
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										alveTia.shareLogout();
										Message msg = new Message();
					            		msg.what=0;
					            		handler.sendMessage(msg);
									}
								}).start();
							}else{
								AutoPushDialog.this.dismiss();
							}														
						} 
					}).create().show();
					break;
			}
		}
	}
	
	/**
	 * config runs only for the first back-key event (repeat count 0), so holding the key does not
	 * start extra threads.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK	//如果是返回键
				&& event.getRepeatCount() == 0) {			
			config();
		}
		
		return super.onKeyDown(keyCode, event);
	}
    
}
