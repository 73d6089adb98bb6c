/*
 * Settings screen that loads its preferences from the setting XML and lets the user pick a storage
 * root, log in with a card password, check for a newer app version, send feedback mail, clear the
 * image cache and toggle a client sleep flag. Slow work such as the version download, cache
 * deletion and card login runs on plain threads that report back through the static
 * SettingHandler. Its message codes drive the UI: 0 hides the spinner, 1 and 4 run the version
 * check, 2 re-enables the screen, 3 refreshes the storage list, and 9, -9 and -10 report login
 * outcomes. A storage change updates EZApplication.rootDir and fileDir, persists through
 * AppUtil.updateStorage and sends message 5 to PhotoHostActive.handler. A click on any keyed
 * preference disables the whole screen, which message 2 re-enables half a second later.
 */
package com.lz.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.dowload.ExternalStorage;
import com.lz.share.ConcernDialog;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;
import com.lz.share.NetworkChecked;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SettingPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
   
	PowerManager.WakeLock mWakeLock;
	/**
	 * Login spinner, created only in onPreferenceChange and dismissed by handler cases 9, -9 and
	 * -10.
	 */
	ProgressDialog m_ProgressDialog = null;
	/**
	 * Static so worker threads and the login runnable can post through it; it is built in onCreate
	 * on the main thread, so it is bound to the main looper and its handleMessage runs there.
	 */
	public static SettingHandler handler = null;
	/**
	 * Shared spinner for the version check and cache clearing; handler case 0 hides it.
	 */
	ProgressDialog progress;
	Button[] button = new Button[4];
	AlveTia alveTia = EZApplication.alveTia;
	ConcernDialog concernDialog = null;
	/**
	 * Storage locations shown in the chooser, read by the change listener and replaced by handler
	 * case 3; entries are matched by File.getName(), not by full path.
	 */
	ArrayList<File> filelist;
	/**
	 * Top of the window's visible display frame in pixels, passed to ConcernDialog; 0 means focus
	 * has not been reported yet.
	 */
	int contentTop = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     addPreferencesFromResource(R.xml.setting);

	     handler = new SettingHandler();
	     EditTextPreference editCard = (EditTextPreference)findPreference("card");
   	     // Only the card preference uses this activity as its change listener; the storage list
   	     // gets its own listener below.
   	     editCard.setOnPreferenceChangeListener(this);

	     filelist = ExternalStorage.getAllStorageLocations();
	     // File.equals compares abstract paths, so this is true only when the current root path
	     // appears exactly in the list.
	     boolean defaultRoot = filelist.contains(EZApplication.rootDir);		//默认Default root
	     String[] filename = new String[filelist.size()];
	     for(int i=0;i<filename.length;i++)
	    	 filename[i] = filelist.get(i).getName();	
	     
	     ListPreference chooseCDcard = (ListPreference)findPreference("chooseSDcard"); 
	     // Entries and values are both the bare directory names, so the stored value is a name,
	     // and two locations with the same name cannot be told apart.
	     chooseCDcard.setEntries(filename);
	     chooseCDcard.setEntryValues(filename);	
	     // Preselects the current root when it is listed, otherwise the first location; with an
	     // empty list no value is set.
	     if(defaultRoot){
		     chooseCDcard.setValue(EZApplication.rootDir.getName());
	     }else if(filename.length>0){
	    	 chooseCDcard.setValue(filename[0]);
	     }
	     chooseCDcard.setOnPreferenceChangeListener(preferenceChangeListener);
	     
	     progress = new ProgressDialog(this);
  		 progress.setProgressStyle((ProgressDialog.STYLE_SPINNER));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		}

    @Override
    protected void onDestroy(){
    	
 		if(concernDialog != null && concernDialog.isShowing()){
			concernDialog.dismiss();
		} 

   		super.onDestroy();
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = true;
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            // Back is consumed (returns true) and shows a quit hint instead of closing the screen.
            AppUtil.QuitHintDialog(SettingPreference.this);
            break;
        default:
        	ret = super.onKeyDown(keyCode, event);
        	break;
        }
	        return ret;
			}
	    
	    @Override
		public void onWindowFocusChanged(boolean hasFocus) {       
	        Rect frame = new Rect();
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	        // Recorded on every focus change so ConcernDialog can place itself below the status
	        // area.
	        contentTop = frame.top;
	        super.onWindowFocusChanged(hasFocus);
	    } 
	    
	    public class SettingHandler extends Handler {
		   
			@Override
			public void handleMessage(Message msg) {
 				
				switch (msg.what) {
					case 0:
						// Guarded because case 0 is posted from several paths, sometimes twice for
						// one check.
						if(progress.isShowing()){
							progress.dismiss();
						}
						break;
					case -9:
						m_ProgressDialog.dismiss();
						Toast.makeText(SettingPreference.this, getResources().getString(R.string.host_login_failed), 500).show();
						break;
					case -10:	
 		                m_ProgressDialog.dismiss();
		                Toast.makeText(SettingPreference.this, getResources().getString(R.string.anotherUserHasLogin), 500).show();
					    break;
					case 9:
					{
						m_ProgressDialog.dismiss();
						Toast.makeText(SettingPreference.this, getResources().getString(R.string.host_login_ok), 500).show();
						// Only a successful login opens the card settings screen.
						startActivity(new Intent(SettingPreference.this, CardSetingPreference.class));
						break;
					}
					case 1:
					{
						// With network up and alveTia.isShare() false, the version file is read on
						// a worker thread and message 4 then runs checkNewVersion on the main
						// thread; otherwise checkNewVersion runs at once and, failing the same
						// test, shows the not-connected toast.
						if(new NetworkChecked(SettingPreference.this).isConnecting() && !alveTia.isShare()){
							new Thread(new Runnable() {
								public void run() {
									fetchVersionLines();
									handler.sendMessage(handler.obtainMessage(4));
								}
							}).start();
						}else
							checkNewVersion();
						break;
					}
					case 4:
					{
						checkNewVersion();
						break;
					}
					case 2:
					{
						getPreferenceScreen().setEnabled(true);
						break;
					}
					case 3:
					{
						// Rebuilds the chooser from current storage locations, the same way
						// onCreate does.
						filelist = ExternalStorage.getAllStorageLocations();
						ListPreference chooseCDcard = (ListPreference)findPreference("chooseSDcard"); 
						boolean defaultRoot = filelist.contains(EZApplication.rootDir);		//默认Default root
					      String[] filename = new String[filelist.size()];
					      for(int i=0;i<filename.length;i++)
					     	 filename[i] = filelist.get(i).getName();	
						      chooseCDcard.setEntries(filename);
						      chooseCDcard.setEntryValues(filename);	
					      
					      // If the current root is still present only the selection is refreshed;
					      // if it is gone and any location exists, the first one becomes the new
					      // root and is persisted, broadcast and reported with message 5.
					      if(defaultRoot){
					 	     chooseCDcard.setValue(EZApplication.rootDir.getName());
					      }else if(filename.length>0){
					    	 EZApplication.rootDir = filelist.get(0);
							 EZApplication.fileDir = new File(filelist.get(0),"ez Share" );
							 AppUtil.updateStorage(SettingPreference.this,filelist.get(0).getPath() );
					    	 chooseCDcard.setValue(filename[0]);
					    	 
					     	SettingPreference.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
		  								   		   Uri.fromFile(android.os.Environment.getExternalStorageDirectory())));
					    	Message message = new Message();
							message.what = 5;
							PhotoHostActive.handler.sendMessage(message);	
					      }
						break;
					}						
					default:
						break;
	            }
        }
    }
     
	/**
	 * Written by fetchVersionLines on a worker thread and read by checkNewVersion after message 4;
	 * null means the last fetch failed.
	 */
	private ArrayList<String> fetchedLines = null;

	/**
	 * Reads the whole version file at PhotoHostActive.versionURL line by line as GB2312 text; any
	 * failure leaves fetchedLines null, and the connection is disconnected in every case.
	 */
	private void fetchVersionLines(){
		ArrayList<String> lines = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(PhotoHostActive.versionURL);
			connection = (HttpURLConnection) url.openConnection();
			InputStream is = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "GB2312"));
			try {
				ArrayList<String> read = new ArrayList<String>();
				String versionStr = null;
				while ((versionStr = br.readLine()) != null)
					read.add(versionStr);
				// Assigned only after the full read, so a failure mid-stream never publishes a
				// partial list.
				lines = read;
			} finally {
				br.close();
			}
		} catch (Exception e) {
			lines = null;
		} finally {
			if(connection != null)
				connection.disconnect();
		}
		fetchedLines = lines;
	}

	/**
	 * Compares the first fetched line with the installed version code and shows either an update
	 * dialog with localized change notes or a no-update message; a null list, a non-numeric first
	 * line or any other exception ends in the not-connected toast.
	 */
	private void checkNewVersion(){
		try {
	 		NetworkChecked networkChecked = new NetworkChecked(this);		
	 		if(networkChecked.isConnecting() && !alveTia.isShare()){
	 			// Hides the spinner half a second later whatever the outcome below.
	 			handler.sendMessageDelayed(handler.obtainMessage(0), 500);
	 		    ArrayList <String> versionLines = fetchedLines;
	 		    if(versionLines == null)
	 		    	throw new IOException();
	 		    // line 0: version code, line 1: download URL, then "#<language>" sections of change notes
	 		    int newGuide = -1;
	 		    // With an empty list newGuide stays -1, which is never above the installed code,
	 		    // so the no-update dialog is shown.
	 		    if(versionLines.size()>0)
	 		    	newGuide = Integer.valueOf(versionLines.get(0));
	 		    int nowGuide = Integer.valueOf(AppUtil.GetVersionCode(this));
	 		    if(newGuide > nowGuide){
	 		    	int changes = 0;
	 		    	String country = AppUtil.getLanguageEnv();
	 		    	boolean findArea = false;
	 		    	ArrayList<String> chItems = new ArrayList<String>();
	 		    	// Example: lines "12", a URL, "#en", "fix A", "fix B", "#zh", "修复" with
	 		    	// country "en" and installed code 11. The "#en" line sets findArea after its
	 		    	// own add check, so it is skipped; "fix A" and "fix B" are collected; "#zh"
	 		    	// breaks the loop. items becomes the confirm prompt followed by "fix A" and
	 		    	// "fix B".
	 		    	for(changes = 0;changes<versionLines.size();changes++){
	 		    		if(findArea){
	 		    			if(versionLines.get(changes).startsWith("#"))
	 		    				break;
	 		    			chItems.add(versionLines.get(changes));
	 		    		}
	 		    		if(("#" + country).equals(versionLines.get(changes)))
	 		    			findArea = true;
	 		    	}
	 		    	String[] items;
	 		    	if(findArea){
	 		    		items = new String [chItems.size()+1];
	 		    		items[0] = getResources().getString(R.string.confirm_update_version);
	 		    		for(int i = 0;i<chItems.size();i++)
	 		    			items[i+1] = chItems.get(i);
	 		    	}else
	 		    		items = new String [] {getResources().getString(R.string.confirm_update_version)};
	 		        new AlertDialog.Builder(this)      
	 		          .setTitle(R.string.check_new_version)
	 		          .setItems(items, null)      
		 		          .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		 		              public void onClick(DialogInterface dialog, int whichButton) {
		 		            	 try {
		 		            		 String url;
		 		            		 if(versionLines.size()>1)
		 		            			 url =versionLines.get(1);
		 		            		 else
		 		            			 url = "http://down.mumayi.com/271702";
									// Opens the URL in whatever app handles ACTION_VIEW for it; if
									// none can, the exception is caught and the spinner is hidden.
									Uri uri = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
		 		            	 } catch (Exception e) {
		 		            		 handler.sendMessageDelayed(handler.obtainMessage(0), 500);
		 		            	 }          
		  		              }
		 		          })
	 		          .setNegativeButton(getResources().getString(R.string.cancel),null)
	 		          .show();
	 		    }else{
			        new AlertDialog.Builder(this)      
			          .setTitle(R.string.check_new_version)   
			          .setMessage(getResources().getString(R.string.local_new_version))     
				      .setNegativeButton(getResources().getString(R.string.ok),null)
			          .show();
	 		    }
			}else{
				handler.sendMessageDelayed(handler.obtainMessage(0), 500);
				Toast.makeText(this, getResources().getString(R.string.check_wifi_unconnected), 500).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.check_wifi_unconnected), 5).show();
		}
	}
	
	/**
	 * Handles a storage selection: it shows the chosen name, then takes the first listed location
	 * with that name that exists, is a directory and is writable as the new root, with an "ez
	 * Share" subfolder as fileDir.
	 */
	Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			ListPreference chooseCDcard = (ListPreference)findPreference("chooseSDcard"); 
			// setValue stores the choice itself, which is why returning false below does not lose
			// it; the value is shown even if no writable match is found.
			chooseCDcard.setValue(newValue.toString());
			
			for(int i=0;i<filelist.size();i++)
				if(filelist.get(i).getName().equals(newValue.toString()))
					if(filelist.get(i).exists() && filelist.get(i).isDirectory() && filelist.get(i).canWrite()){
						EZApplication.rootDir = filelist.get(i);
						EZApplication.fileDir = new File(filelist.get(i),"ez Share");
			     		AppUtil.updateStorage(SettingPreference.this,filelist.get(i).getPath() );
			     		// Announces external storage as mounted so media scanners pick up the new
			     		// location, then message 5 tells PhotoHostActive.
			     		SettingPreference.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(android.os.Environment.getExternalStorageDirectory())));
			     		Message msg = new Message();
						msg.what = 5;
						PhotoHostActive.handler.sendMessage(msg);
						break;
					}
			
	 		return false;
		}
	};

    @Override    
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) { 
		// Preferences without a key skip every branch, including the disabling, but still get
		// message 2.
		final String key = preference.getKey();
		if(key != null){
			// Disabled first so repeated taps do nothing until message 2 re-enables the screen
			// after 500 ms.
			preferenceScreen.setEnabled(false);
			if (key.equals("card")) {
				 DisplayMetrics dMetrics = new DisplayMetrics();
				 this.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
				 final int screenWidth = dMetrics.widthPixels;
				 final int screenHeight = dMetrics.heightPixels;
				 
				 EditTextPreference edit = (EditTextPreference)findPreference("card");
				 // On screens of 240 by 320 pixels or smaller the dialog pans instead of resizing
				 // so the input field stays visible.
				 if(screenWidth <= 240 && screenHeight <=320){
					 edit.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				 }
				 
				 EditText textView = edit.getEditText();
				 // The field is cleared and masked each time, so a previous entry is never shown.
				 textView .setText("");
				 textView .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				 textView .setTransformationMethod(PasswordTransformationMethod.getInstance());
				 handler.sendMessageDelayed(handler.obtainMessage(2), 500);
				 // Returns early, so the card path schedules its own re-enable above.
				 return true;
			} 
			if (key.equals("feedback")) {
				try {
					Uri uri = Uri.parse("mailto:support@mail.example");
					Intent emailIntent = new Intent (Intent.ACTION_SENDTO,uri);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.alvetia_feedback));
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			 		String nowGuide = prefs.getString("version", "");
			 		// The stored version string is split on ":" and only the part before the first
			 		// colon is mailed; a missing value gives an empty string.
			 		String[] spStr = nowGuide.split(":");
			 		String vers = "";
					EZUtil util = alveTia.shareVersion();

		    		// Card version comes from alveTia.shareVersion() when all three parts are
		    		// present, formatted like V<core>/R<res><speed>; only when shareVersion()
		    		// returns null is the saved "cardVersion" used.
		    		if(util != null){
              			if(util.getCoreVersion() != null && util.getResVersion() != null && util.getCardSpeed() !=null){
              				vers = "V" + util.getCoreVersion() + "/R" + util.getResVersion() + util.getCardSpeed();
              				}
              		 }else{
   		  		     	SharedPreferences sharedata = getSharedPreferences("carddata", MODE_PRIVATE);//为0覆盖保存
	  		  		  	vers = sharedata.getString("cardVersion", null);
              		 }
					
 					// Leading blank lines leave room for the user's text above the device summary.
 					String content = "\n\n\n\n\n\n--------------------------------\n"
	         			 	+ getResources().getString(R.string.client_version) + spStr[0] +"\n"
	         			 	+ getResources().getString(R.string.card_version)+ vers + "\n"
	         			 	+ getResources().getString(R.string.device_model) + Build.MODEL + "\n"
		         			+ getResources().getString(R.string.android_version) + Build.VERSION.RELEASE;
	 			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,content);
		 			this.startActivity(emailIntent);	
				} catch (Exception e) {
					// Reached when no mail app handles SENDTO, among other failures.
					Toast.makeText(this, getResources().getString(R.string.mail_binding), 2000).show();				
				}

			}else if (key.equals("concer") || key.equals("about")) {
				// If focus has not been reported yet, the frame top is measured now so the dialog
				// is not placed at 0.
				if(contentTop==0)
					onWindowFocusChanged(true);
				concernDialog = new ConcernDialog(this, key,contentTop);
				concernDialog.show();	
			}else if (key.equals("help")) {
		   		Intent intent = new Intent(this,WelcomeActivity.class);
		   		intent.putExtra("webpage", "help");
				startActivity(intent);
			}else if (key.equals("newguide")) {
				progress.setMessage(getResources().getString(R.string.check_version_waiting));
		   		progress.show();
		   		// The spinner shows first and message 1 starts the check one second later.
		   		handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
			}else if (key.equals("clearCache")) {
				new AlertDialog.Builder(this)      
		          .setTitle(R.string.clear_cache)    
		          .setMessage(getResources().getString(R.string.clear_cache_confirm))     
		          .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int whichButton) {
 		      			progress.setMessage(getResources().getString(R.string.clear_cache_waiting));
		            	  progress.show();
		            	  Runnable viewOrders = new Runnable() {
		      				   public void run() {
		      					 // Deletes only the files directly inside the "uil-images" folder
		      					 // of the cache directory, on a background thread; message 0 then
		      					 // hides the spinner.
		      					 File cacheDir = StorageUtils.getCacheDirectory(SettingPreference.this);
			     				   	 File individualCacheDir = new File(cacheDir, "uil-images");
	 		      				   	 if(individualCacheDir.exists()){
	 		      				   		File[] files = individualCacheDir.listFiles();
	 		      					 	for(int i=0;i<files.length;i++){
	 		      			             	if(files[i].exists()){
	 		      			             		files[i].delete();
	 		      			             	}
	 		      			         }
	 		      				   }
		      					 handler.sendMessage(handler.obtainMessage(0));
		                       }
		                   };
		                   Thread thread =  new Thread(null, viewOrders, "MagentoBackground");
		                   thread.start();
		              }
		          })
		          .setNegativeButton(getResources().getString(R.string.cancel),null)
		          .show();
			}else if (key.equals("client_sleep")) {
				CheckBoxPreference client_sleep = (CheckBoxPreference)findPreference("client_sleep");
				// The checked state is copied to PhotoHostActive.clientSleep, saved through
				// AppUtil, and message 3 is sent to PhotoHostActive.
				boolean isSleep = client_sleep.isChecked();
				PhotoHostActive.clientSleep = isSleep;
				AppUtil.updateClientSleep(this, isSleep);
				Message msg = new Message();
				msg.what = 3;
				PhotoHostActive.handler.sendMessage(msg);	
			}
			if (key.equals("account")) {
			}
		}
		

		
		handler.sendMessageDelayed(handler.obtainMessage(2), 500);
		// Returning false leaves normal click handling, such as opening a preference's dialog, to
		// the framework.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Empty input is rejected with a failure toast; a login is tried only while
		// alveTia.isShare() is true.
		if(preference.getKey().endsWith("card")){
 			if((newValue!=null) && (newValue.toString().length()>0)){
				if(!alveTia.isShare()){
			         Toast.makeText(this, getResources().getString(R.string.net_error_connect_alvetia), 500).show();	  					 
				}else{
					m_ProgressDialog = ProgressDialog.show(this, 																								// 上下文
							getResources().getString(R.string.save_setting_waiting), 
							getResources().getString(R.string.host_login_waiting), 
							true);
					final String newStr = newValue.toString();
					Runnable login = new Runnable() {

							@Override
							public void run() {
								// Runs off the main thread; result 0 posts 9, -1 posts -9 and -2
								// posts -10, and the handler dismisses the spinner for each.
								int res = alveTia.shareLogin(newStr);
								if(res==0)
									handler.sendMessage(handler.obtainMessage(9));
								else if(res==-1)
									handler.sendMessage(handler.obtainMessage(-9));
								else if(res==-2)
									handler.sendMessage(handler.obtainMessage(-10));
						}
					};
					Thread thread =  new Thread(null, login, "login");
					thread.start();
				}
			}else{
		         Toast.makeText(this, getResources().getString(R.string.host_login_failed), 500).show();	  					 
			}

		}
		// Returning false keeps the framework from saving the entered text, so the password is not
		// stored in preferences.
		return false;
	}
}
