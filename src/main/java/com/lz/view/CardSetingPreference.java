/*
 * Lets the user edit a device's auth, Wi-Fi SSID, Wi-Fi password and channel, and switch automatic
 * photo push on or off. onCreate registers this activity to check the three text fields, then
 * fills every field from the shared alveTia object. Each edit is checked, and a rejected edit is
 * put back to the device's value. Back runs goBackClick and then config, which closes the screen
 * if nothing changed and otherwise asks the user to confirm. After confirmation, a background
 * thread sends the new settings and reports the result to SetHandler, and the configing flag
 * blocks keys while that runs.
 */
package com.lz.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.dowload.FileService;
import com.lz.push.UpdatePhotoService;
import com.lz.share.EZDevice;
import com.lz.share.AlveTia;
import com.lz.share.EZUtil;

public class CardSetingPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	/**
	 * Filled by config() from the preferences just before saving, and read by the save thread when
	 * it calls shareConfig.
	 */
	private String ssid = "";
	private String password = "";
	private String auth = "";
	
	private int wifiChanel = 0;
	
	/**
	 * Snapshot of the device settings, taken once at load time; null when alveTia returned none,
	 * in which case back skips config entirely.
	 */
	private EZDevice device = null;
	private EditTextPreference mEditText = null;
	
    private ProgressDialog m_ProgressDialog;
    private SetHandler myHandler = null;
    
    /**
     * True from save confirmation until SetHandler handles the result; while it is true, onKeyDown
     * swallows every key.
     */
    private boolean configing = false;
    
    private AlveTia alveTia = EZApplication.alveTia;
    
    private String currentMac = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
		this.addPreferencesFromResource(R.xml.cardset);
		// Built on the UI thread with the no-argument constructor, so it binds to the main looper
		// and messages from the save thread run on the UI thread.
		myHandler = new SetHandler();
		
		EditTextPreference editAuth = (EditTextPreference) findPreference("auth");
		editAuth.setOnPreferenceChangeListener(this);
		
		EditTextPreference editSSID = (EditTextPreference) findPreference("ssid");
		editSSID.setOnPreferenceChangeListener(this);
		
		EditTextPreference editPass = (EditTextPreference) findPreference("password");
		editPass.setOnPreferenceChangeListener(this);
	
		initDeviceInfo();
	}
	
	protected void onResume()
	{
		// Sends code 3 to PhotoHostActive's static handler every time this screen comes to the
		// foreground.
		Message msg = new Message();
		msg.what = 3;
		PhotoHostActive.handler.sendMessage(msg);
		super.onResume();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void initDeviceInfo()
	{		
		// Called from onCreate on the UI thread, so runOnUiThread runs this at once, and the
		// alveTia calls block that thread.
		Runnable viewOrders = new Runnable(){
			public void run()
			{				
				currentMac = alveTia.deviceMac();
				device = alveTia.deviceInfo();
				// Stamps the snapshot with the MAC read at load time; later it is compared with a
				// fresh deviceMac() to detect that a different device is now connected.
				if(device != null) device.setMac(currentMac);
				if(currentMac != null){
					FileService autoDB = PhotoHostActive.fileService;
					autoDB.initCardPush(currentMac);

					CheckBoxPreference autoDown = (CheckBoxPreference) findPreference("autopost");
				    // The checkbox is checked when FileService.pushStatus is nonzero after
				    // initCardPush has run for this MAC.
				    autoDown.setChecked(FileService.pushStatus != 0);
				}else{
					CheckBoxPreference autoDown = (CheckBoxPreference) findPreference("autopost");
					autoDown.setChecked(false);
					Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.no_alvetia_connection), 500).show();
				}
				
				if(device != null){					
					mEditText = (EditTextPreference) findPreference("auth");
					mEditText.setText(device.getAuth());
					
					mEditText = (EditTextPreference) findPreference("ssid");
					String deviceinfo = device.getSSID();
					mEditText.setSummary(deviceinfo);
					mEditText.setText(deviceinfo);
					
					mEditText = (EditTextPreference) findPreference("password");
					mEditText.setText(device.getPass());
					
					ListPreference chanelPreference = (ListPreference) findPreference("chenel");
					// Channels below 2 show as 1, and the list index is channel minus one: channel
					// 6 selects index 5, and channel 0 selects index 0.
					int chanel = device.getChanel()>1 ? device.getChanel() : 1;
					chanelPreference.setSummary(getResources().getString(R.string.current_channal) + chanel);
					chanelPreference.setValueIndex(chanel-1);
					// The channel listener is attached only when device info exists.
					chanelPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
				}
			}
		};
	
		runOnUiThread(viewOrders);
	}
	
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) 
	{
		final String key = preference.getKey();
		if ((key != null) && key.endsWith("autopost")){
			// Acts only when the device snapshot has a MAC equal to the one reported now;
			// otherwise the screen warns and closes.
			if(device != null && (device.getMac() != null) && (device.getMac() == null || device.getMac().equals(alveTia.deviceMac()))){				
				CheckBoxPreference autoDown = (CheckBoxPreference) findPreference("autopost");
				// By the time onPreferenceTreeClick runs, the checkbox has already toggled, so
				// this is the state the user just chose.
				boolean autoPush = autoDown.isChecked();
				if(autoPush) {
					// The push service is started only once, and its intent is kept in
					// EZApplication; switching off only clears the flag.
					if(null == EZApplication.autoPushService){
						EZApplication.autoPushService = new Intent(this, UpdatePhotoService.class);
						startService(EZApplication.autoPushService);
					}
					UpdatePhotoService.autoDownAction = true;
				}else {
					UpdatePhotoService.autoDownAction = false;
				}  
				
				// The creation time stays 0 unless push is on and alveTia returned data, while the
				// file name is saved whenever data exists.
				int latest_ctime = 0;
				String latest_filename = "";
				FileService autoDB = PhotoHostActive.fileService;
				EZUtil util = alveTia.shareMaxTime();
				if(util != null && UpdatePhotoService.autoDownAction){
					latest_ctime = (int) util.getLatestFileCTime();
				}
				if(util != null){
					latest_filename = util.getLatestFileName();
				}
				// Stores the push row, then reloads it for this MAC.
				autoDB.savePush(device.getMac(), device.getAuth(), (autoPush ? 1 : 0), latest_ctime, latest_filename);
				autoDB.initCardPush(device.getMac());
				if(autoPush && util != null) {
					UpdatePhotoService.latestFileCTime = util.getLatestFileCTime();	
					UpdatePhotoService.latestFileName = util.getLatestFileName();
				}	
			}else{
				Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.alvetia_changed), 500).show();	
				finish();
			}
		}
		return true;
	}
	   
	/**
	 * Returns false so the list does not store newValue itself; setValueIndex stores it instead,
	 * so "6" is saved as index 5.
	 */
	Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			ListPreference chanelPreference = (ListPreference) findPreference("chenel");
			chanelPreference.setSummary(getResources().getString(R.string.current_channal) + newValue);
			chanelPreference.setValueIndex(Integer.valueOf(newValue.toString())-1);
			return false;
		}
		
	};
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (configing) {
	    	return true;
	    }
	    
		// A held key's repeats fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBackClick(null);
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/** True if the text contains a character other than letters, digits, space or underscore. */
	private boolean isSpace(String name)
	{
		char[] names = name.toCharArray();		
		for(int i=0;i<names.length;i++){
			if((names[i] > 'z' || names[i] < 'a') && (names[i] > 'Z' || names[i] < 'A') && names[i] != ' ' && names[i] != '_'  && (names[i] > '9' || names[i] < '0')){
				return true;
			}
		}
		return false;
	}
	
	/** True if the text contains a character other than letters, digits or underscore. */
	private boolean isNum(String pass)
	{
		char[] name = pass.toCharArray();		
		for(int i=0;i<name.length;i++){
			if((name[i] > 'z' || name[i] < 'a') && (name[i] > 'Z' || name[i] < 'A') && name[i] != '_'  && (name[i] > '9' || name[i] < '0')){
				return true;
			}
		}
		return false;
	}
	/**
	 * Accepts 1 to 8 characters drawn from letters, digits, space and underscore. On rejection the
	 * field is reset to the device value, and returning false stops the preference from storing
	 * the new text.
	 */
	private boolean checkAuth(String newAuth)
	{
		EditTextPreference mEditText = (EditTextPreference) findPreference("auth");
		if(isSpace(newAuth)){
			Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.host_password_form_limit), 500).show();
			mEditText.setText(device == null ? null : device.getAuth());
			return false;
		}else
		if(newAuth.length() < 1 || newAuth.length() > 8){		
			Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.host_password_number_limit), 500).show();
			mEditText.setText(device == null ? null : device.getAuth());
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts 1 to 32 characters from the same set, and the summary is updated only on success.
	 */
	private boolean checkSSID(String newSSID)
	{
		EditTextPreference mEditText = (EditTextPreference) findPreference("ssid");
		if(isSpace(newSSID)){
			Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.ssid_form_limit), 500).show();
			mEditText.setText(device == null ? null : device.getSSID());
			return false;
		}
		if(newSSID.length() < 1 || newSSID.length() > 32){
			Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.ssid_number_limit), 500).show();	
			mEditText.setText(device == null ? null : device.getSSID());
			return false;
		}		
		mEditText.setSummary(newSSID);
		return true;
	}
	
	/**
	 * An empty password passes both tests. Any other must be 8 to 63 characters of letters, digits
	 * or underscore, so "abc" fails on length and "abc def12" fails on the space.
	 */
	private boolean checkPass(String newPass) 
	{
		EditTextPreference mEditText = (EditTextPreference) findPreference("password");
		if((newPass.length() < 8 || newPass.length() > 63) && newPass.length() != 0){
			Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.wifi_password_number_limit), 500).show();
			mEditText.setText(device == null ? null : device.getPass());
			return false;
        }else{
        	if(isNum(newPass)){
        		Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.wifi_password_form_limit), 500).show();	
        		mEditText.setText(device == null ? null : device.getPass());
        		return false;
        	}
        }
		return true;
	}
	
	/**
	 * Compares the preference values with the snapshot; it needs a non-null device, as goBackClick
	 * ensures.
	 */
	private void config()
	{	
		String cardAuth = device.getAuth();
		// A null device password counts as "" so that it matches an empty field.
		String cardPass = device.getPass() == null ? "" : device.getPass();
		int cardChanel = device.getChanel();
		String cardSSID = device.getSSID();	

		EditTextPreference mEditText = (EditTextPreference) findPreference("auth");
		auth = mEditText.getText();
			
		mEditText = (EditTextPreference) findPreference("ssid");
		ssid = mEditText.getText();

		mEditText = (EditTextPreference) findPreference("password");
		password = mEditText.getText() == null ? "" : mEditText.getText();
		
		ListPreference chanelPreference = (ListPreference) findPreference("chenel");
		String valueChanel = chanelPreference.getValue();
		// An unset channel counts as 0.
		wifiChanel = valueChanel != null ? Integer.valueOf(valueChanel) : 0;	
		    	
		// With nothing changed, the session is logged out unless auto push is on, and the screen
		// closes.
		if(auth.equals(cardAuth) && password.equals(cardPass) && wifiChanel == cardChanel && ssid.equals(cardSSID)){
			CheckBoxPreference autoDown = (CheckBoxPreference) findPreference("autopost");
		    boolean autoPush = autoDown.isChecked();
			if(!autoPush) alveTia.shareLogout();
			finish();
     	}else{
     		// A snapshot without a MAC is allowed through; the save thread fills the MAC in.
     		if(device.getMac() != null && !device.getMac().equals(alveTia.deviceMac())){
     			Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.alvetia_changed), 500).show();
        		finish();
     			return;
     		}
     		
         	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    		builder.setMessage(getResources().getString(R.string.save_setting_modification));
    		builder.setTitle(getResources().getString(R.string.save_setting_hint));
    		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{    				
    				// Set before the dialog and the thread start, so the back key is blocked for
    				// the whole save.
    				configing = true;  
    				m_ProgressDialog = ProgressDialog.show(CardSetingPreference.this, 
    					getResources().getString(R.string.save_setting_waiting), 
				        getResources().getString(R.string.server_setting), 
				        true);
    						
    				Runnable viewOrders = new Runnable(){
					// Counts the waits after a successful config: m runs from 0 to 13, giving 13
					// one-second sleeps (about 13 s) before success is reported.
					int m = 0;
					public void run(){
        		        try
                        {
							Message msg = new Message();
							
							String mac = device.getMac();    						
							if(mac == null) device.setMac(alveTia.deviceMac());
							
							boolean isOk = alveTia.shareConfig(ssid, password, wifiChanel, auth);
							
							if(isOk){								
					            FileService autoDB = PhotoHostActive.fileService;
					            // The stored push auth is updated only after the device accepts
					            // the new settings.
					            autoDB.updatePush(device.getMac(), auth);
        	
								do{
									Thread.sleep(1000);
									m++;
								}while(m <= 12);	
	        	
								msg.what = 0;
								myHandler.sendMessage(msg);        
							}else{
								msg.what = -1;
								myHandler.sendMessage(msg);
							}    
        			} catch (InterruptedException e) {}
					}
				};
    				
    				Thread thread = new Thread(null, viewOrders, "MagentoBackground");
    				thread.start();
       		 	}
        	});
        
    		// Cancel drops the edits without saving them, applies the same logout rule and closes.
    		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) 
				{     					   		            	    
			    	CheckBoxPreference autoDown = (CheckBoxPreference) findPreference("autopost");
					boolean autoPush = autoDown.isChecked();
			        if(!autoPush) alveTia.shareLogout();
			        finish();
        		}
        	});
        	AlertDialog updateDialog = builder.create();
        	updateDialog.show();   
     	}
	}
	
	/**
	 * Without device info there is nothing to compare, so only the logout rule applies before the
	 * screen closes.
	 */
	public void goBackClick(View view) 
	{
		// With device info present, config decides between closing, warning and asking to save.
		if(device != null){
			config();
		}else{
			CheckBoxPreference autoDown = (CheckBoxPreference) findPreference("autopost");
		    boolean autoPush = autoDown.isChecked();
		    if(!autoPush) alveTia.shareLogout();
		    finish();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		// Routes by the end of the key; any other key is refused.
		final String key = preference.getKey();
		if(key.endsWith("auth")){
			return checkAuth((String) newValue);
		}else
		if(key.endsWith("ssid")){
			return checkSSID((String) newValue);
		}else
		if(key.endsWith("password")){
			return checkPass((String) newValue);
		}
		return false;
	}
	
	/**
	 * Receives the save thread's result on the main looper: 0 means success, -1 means failure.
	 */
	class SetHandler extends Handler {    
	    public SetHandler() {}    
	    	
	    public SetHandler(Looper looper) {        
	    	super(looper);    
	    }    
	    
	    public void handleMessage(Message msg) {
	    	switch(msg.what)
	    	{
	    	// On success the screen closes before the toast is shown, using the activity context.
	    	case 0:
	    		m_ProgressDialog.dismiss();
	    		configing = false;
	    		finish();
	    		Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.save_setting_ok), 500).show();
		        break;
	    	// On failure the screen stays open with the edited values, so the user can try again.
	    	case -1:
	    		m_ProgressDialog.dismiss();
	    		configing = false;
	    		Toast.makeText(CardSetingPreference.this, getResources().getString(R.string.save_setting_failed), 500).show();
	    		break;
	    	}
	    }
	}
}
