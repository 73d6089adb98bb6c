/*
 * Hosts a four-tab screen whose tabs are switched by custom radio buttons, and starts the app's
 * background duties. onCreate registers one receiver for several broadcasts, watches the SD-card
 * directory, builds the tabs, then starts a thread that loads pending downloads and posts message
 * 1 a second later. The static handler runs UI-thread work by message code: 1 sets up auto push, 2
 * toggles tab clickability, 3 and 4 manage the screen wake lock, and 5 restarts the SD watcher.
 * Tab clicks go through switchActivity, which uses clicktime to ignore repeated album clicks while
 * a dialog is pending.
 */
package com.lz.view;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.dowload.FileService;
import com.lz.dowload.SDCardListener;
import com.lz.dowload.SyncImageLoader;
import com.lz.push.UpdatePhotoService;
import com.lz.push.WifiReceiver;
import com.lz.share.EZFile;
import com.lz.share.AlveTia;
import com.lz.share.NetworkChecked;

import java.util.ArrayList;

public class PhotoHostActive extends TabActivity{
	
	/**
	 * Public and static so code outside this activity can post to it; it is assigned in onCreate,
	 * so posting before then hits a null reference.
	 */
	public static Handler handler;

	public static String versionURL = "http://updates.example/client_version_android.txt";

	private AlveTia alveTia=EZApplication.alveTia;
	
	TabHost tabHost;
	TabHost.TabSpec tabSpec;
	ImageView img;
	int startLeft ;
	
	private RadioButton net_album;
	private RadioButton local_album;
	private RadioButton process;
	private RadioButton setting;
	RadioGroup radioGroup;
	RelativeLayout bottom_layout;


	/**
	 * One receiver is registered under four filters; the single unregisterReceiver call in
	 * onDestroy removes all of them.
	 */
	private WifiReceiver receiver = null;
	SDCardListener sdlistener;
	/**
	 * Set when the user leaves for the Wi-Fi settings screen; onResume reads it once and clears
	 * it.
	 */
	boolean turnToWiFi=false;

	private PowerManager pManager = null;
	/**
	 * Held only while clientSleep is false; released by offScreen.
	 */
	private PowerManager.WakeLock wLock = null;
	
	public static FileService fileService;
	public static TextView localNew;
	
	public static SyncImageLoader syncImageLoader;
	
	/**
	 * Loaded in onCreate; message 3 releases the wake lock when this is true and takes it when
	 * false.
	 */
	public static boolean clientSleep = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.photohost);

		handler = new MyHandle();
		
		receiver = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		IntentFilter wififilter=new IntentFilter();
		wififilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		IntentFilter lfilter=new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED); 
		// Media mount and eject broadcasts carry a file URI, so without this scheme the filter
		// would not match them.
		filter.addDataScheme("file");
		registerReceiver(receiver, ifilter);
		registerReceiver(receiver, filter);
		registerReceiver(receiver, lfilter);
		registerReceiver(receiver, wififilter);

		sdlistener=new SDCardListener(EZApplication.fileDir.getPath(),this);
		sdlistener.startWatching();
		
		fileService = new FileService(PhotoHostActive.this);
		
		localNew=(TextView) this.findViewById(R.id.local_tab_unread);
		bottom_layout = (RelativeLayout)findViewById(R.id.layout_bottom);
		tabHost = getTabHost();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

		// These tags must match the strings passed to setCurrentTabByTag in switchActivity.
		tabHost.addTab(tabHost.newTabSpec("net_album")
				.setIndicator("Album")
				.setContent(new Intent(this, ThumbGridActive.class)));
		tabHost.addTab(tabHost.newTabSpec("local_album")
				.setIndicator("Local")
				.setContent(new Intent(this, LocalFolderActive.class)));
		tabHost.addTab(tabHost.newTabSpec("process_manager")
				.setIndicator("Process")
				.setContent(new Intent(this, DownloadActive.class)));
		tabHost.addTab(tabHost.newTabSpec("setting")
				.setIndicator("Setting")
				.setContent(new Intent(this, com.lz.view.SettingPreference.class)));

		
		
		// All four buttons share one click listener, which routes to switchActivity by view id.
		net_album = (RadioButton) findViewById(R.id.net_album);
		net_album.setOnClickListener(checkedChangeListener);
		local_album = (RadioButton) findViewById(R.id.local_album);
		local_album.setOnClickListener(checkedChangeListener);
		process = (RadioButton) findViewById(R.id.process_manager);
		process.setOnClickListener(checkedChangeListener);
		setting = (RadioButton) findViewById(R.id.setting);
		setting.setOnClickListener(checkedChangeListener);
		
		syncImageLoader=new SyncImageLoader();
		
		clientSleep = AppUtil.loadClientSleep(this);
		
		new Thread(checkDownloadList).start();
	}
	
	/**
	 * Runs off the UI thread because it reads the download database.
	 */
	Runnable checkDownloadList=new Runnable() {
		
		@Override
		public void run() {
			ArrayList<EZFile> downloadList=fileService.getDownloading();
			// The shared download list is replaced only when something is pending, so an empty
			// result leaves any existing list alone.
			if(downloadList.size()>0){
				DownloadActive.downFile = downloadList;
			}
			// Posted whether or not downloads were found, so initAutoPush always runs on the UI
			// thread about a second after start.
			handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
		}
	};

	class MyHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {	
			
			switch (msg.what) {
			case 1:
				initAutoPush();
				break;
			case 2: // 设置tab可否被点击
				boolean clickable = msg.getData().getBoolean("clickable");
				net_album.setClickable(clickable);
				local_album.setClickable(clickable);
				process.setClickable(clickable);
				setting.setClickable(clickable);
				break;
			case 3: // 动态改变是否休眠
				if (clientSleep) {
					offScreen();
				} else {
					keepScreen();
				}
				break;
			case 4: // 让客户端进入休眠状态
				offScreen();
				break;
			case 5: // 重新对SD卡进行监听
				// Stops the old watcher first so two watchers never observe the directory at once.
				if (sdlistener != null) {
					sdlistener.stopWatching();
					sdlistener = null;
				}
					sdlistener = new SDCardListener(EZApplication.fileDir.getPath(), PhotoHostActive.this);
					sdlistener.startWatching();
				
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * When sharing is on, records the device MAC and loads its push record, creating a blank one
	 * if none exists. If a stored record existed, auto download turns on when its push status is
	 * above 0 and shareLogin returns 0. Otherwise, including when sharing is off, the "autopost"
	 * preference (default false) takes the place of the push status.
	 */
	private void initAutoPush(){
		boolean isExist = false;
		if(alveTia.isShare()){
			UpdatePhotoService.currentMac=alveTia.deviceMac();
			UpdatePhotoService.is_alvetia=true;
			// An empty or null MAC skips the database lookup, leaving isExist false.
			if(UpdatePhotoService.currentMac !=null && UpdatePhotoService.currentMac.length()>0){
				isExist= fileService.initCardPush(UpdatePhotoService.currentMac);
				if(!isExist){
					fileService.savePush(UpdatePhotoService.currentMac, "", 0, 0, "");
				}
				UpdatePhotoService.latestFileCTime=FileService.latestTime;
				UpdatePhotoService.latestFileName=FileService.latestName;
			}
		}
		
		if(isExist){
			if(FileService.pushStatus>0 && alveTia.shareLogin(FileService.authPassword)==0){
				UpdatePhotoService.autoDownAction = true;
			}
		}else{
			boolean postSetting = PreferenceManager.getDefaultSharedPreferences(PhotoHostActive.this).getBoolean("autopost", false);
			if (postSetting && alveTia.shareLogin(FileService.authPassword)==0) {
				UpdatePhotoService.autoDownAction = true;
			}
		}
		// The intent is kept on the application object, so the service starts only once however
		// often this runs.
		if(EZApplication.autoPushService==null){
			EZApplication.autoPushService=new Intent(PhotoHostActive.this, UpdatePhotoService.class);
			startService(EZApplication.autoPushService);
		}
	}

	/**
	 * Slides the view for 200 ms; fill-after keeps it at the end position instead of snapping
	 * back.
	 */
	public void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY,
				toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	private View.OnClickListener checkedChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Each check is independent; a click matches at most one id, so one switchActivity
			// call results.
			if (v == PhotoHostActive.this.findViewById(R.id.net_album)) {
				switchActivity(R.id.net_album);

			}
			if (v == PhotoHostActive.this.findViewById(R.id.local_album)) {
				switchActivity(R.id.local_album);

			}
			if (v == PhotoHostActive.this.findViewById(R.id.process_manager)) {
				switchActivity(R.id.process_manager);

			}
			if (v == PhotoHostActive.this.findViewById(R.id.setting)) {
				switchActivity(R.id.setting);
			}

		}

	};

	/**
	 * Goes through the handler so dialog callbacks and this method share one path; the change
	 * applies when message 2 is handled, not immediately.
	 */
	private void tabClickable(boolean clickable) {
		Message message = new Message();
		message.what = 2;
		Bundle data = new Bundle();
		data.putBoolean("clickable", clickable);
		message.setData(data);
		handler.sendMessage(message);
	}

	/**
	 * 1 while an album-tab click is being handled; every other tab, both dialog buttons and dialog
	 * cancel reset it to 0.
	 */
	int clicktime = 0;

	protected void switchActivity(int viewId) {
		Message msg;
		switch (viewId) {
		case R.id.net_album:
			// A second album click while clicktime is 1 is ignored, and tabs stay disabled until
			// the dialog closes.
			if(clicktime!=1){
				tabClickable(false);
				clicktime=1;
				if(!alveTia.isShare()){
					new AlertDialog.Builder(this)
					.setMessage(R.string.setting_wifi_connection)
					.setOnCancelListener(cancelListener)
					.setPositiveButton(
							getResources().getString(R.string.setting_tab),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									tabClickable(true);
									clicktime=0;
									// Makes onResume re-notify the album grid after the user
									// returns from the settings screen.
									turnToWiFi = true;
									NetworkChecked network = new NetworkChecked(PhotoHostActive.this);
									network.connectWiFi(true);
									Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
									startActivity(intent);
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									tabClickable(true);
									clicktime = 0;
								}
							}).create().show();
				}else{
					tabClickable(true);
					clicktime=0;
				}
				// Runs whether or not the dialog was shown, so the tab switches behind the dialog.
				tabHost.setCurrentTabByTag("net_album");
				msg = new Message();
				msg.what = 4;
				ThumbGridActive.myHandler.sendMessage(msg);
				net_album.setChecked(true);
				local_album.setChecked(false);
				process.setChecked(false);
				setting.setChecked(false);
			}
			break;
		case R.id.local_album:
			// Storage is checked only when the unread badge is showing; otherwise the tab switches
			// without a check.
			if(localNew.getVisibility()==View.VISIBLE){
				localNew.setVisibility(View.INVISIBLE);
				try {
					String extrenalstatus = Environment.getExternalStorageState();
					if (!extrenalstatus.equals(Environment.MEDIA_MOUNTED)) {
						clicktime = 0;
						local_album.setChecked(false);
						Toast.makeText(PhotoHostActive.this, getResources().getString(R.string.check_sdcard), 500).show();
						// Leaves the switch before setCurrentTabByTag, so the current tab stays
						// and the local button is unchecked.
						break;
					}
				} catch (Exception e) {
					clicktime = 0;
					Toast.makeText(PhotoHostActive.this, getResources().getString(R.string.check_sdcard), 500).show();
					break;
				}
				// The local folder screen is told to refresh only if it reports itself active.
				if (LocalFolderActive.isActive) {
					Message message = new Message();
					message.what = 2;
					LocalFolderActive.handler.sendMessage(message);
				}
			}
			
			tabHost.setCurrentTabByTag("local_album");
			net_album.setChecked(false);
			local_album.setChecked(true);
			process.setChecked(false);
			setting.setChecked(false);
			clicktime = 0;
			break;

		case R.id.process_manager:
			
			tabHost.setCurrentTabByTag("process_manager");
			net_album.setChecked(false);
			local_album.setChecked(false);
			process.setChecked(true);
			setting.setChecked(false);
			clicktime = 0;
			break;

		case R.id.setting:
			
			tabHost.setCurrentTabByTag("setting");
			net_album.setChecked(false);
			local_album.setChecked(false);
			process.setChecked(false);
			setting.setChecked(true);
			clicktime = 0;
			break;
		}
	}
	
	/***
	 * 取消时，允许点击
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			tabClickable(true);
			clicktime = 0;
		}
	};

	/**
	 * No interface is declared for these; each returns false or does nothing.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;

	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Example: back from Wi-Fi settings with sharing already on, message 4 reaches the grid
		// after 300 ms; without sharing it waits 3000 ms.
		if(turnToWiFi){
			turnToWiFi=false;
			Message msg = new Message();
			msg.what = 4;
			if(alveTia.isShare()){
				ThumbGridActive.myHandler.sendMessageDelayed(msg, 300);
			}else{
				ThumbGridActive.myHandler.sendMessageDelayed(msg, 3000);
			}
		}
		
		// Sent on every resume so a changed sleep setting takes effect when the screen returns.
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
		
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Cleanup runs in this order before System.exit(0) ends the process.
		offScreen();
		if(sdlistener !=null){
			sdlistener.stopWatching();
		}
		
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		if(EZApplication.autoPushService!=null){
			stopService(EZApplication.autoPushService);
		}
		fileService.dbClosed();
		System.exit(0);
		super.onDestroy();
	}
	
	protected void keepScreen(){
		// release a lock from an earlier resume before taking a new one
		offScreen();
		try {
			pManager = ((PowerManager) getSystemService(POWER_SERVICE));
			// SCREEN_BRIGHT keeps the screen fully lit; ON_AFTER_RELEASE keeps it on briefly after
			// release. Failures are swallowed, leaving no lock.
			wLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
			wLock.acquire();
		} catch (Exception e) {}
	}
	
	protected void offScreen(){
		try {
			// wLock is not cleared, so a later call may release it again; any exception from that
			// is caught and ignored.
			if (wLock != null) {
				wLock.release();
			}
		} catch (Exception e) {}
	}

}
