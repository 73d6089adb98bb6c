/*
 * Shows an update prompt and, on confirmation, downloads an APK from apkUrl on a background thread
 * into the external download directory. It reports the percentage through the handler and, at the
 * end, deletes the file, shows a failure toast or opens the package installer. The setters must
 * run before the dialog is first shown, because onCreate reads tVersion and need. The UI thread
 * and the download thread share the canceled and isDownloading flags. The cancel button either
 * stops the transfer or closes the dialog, depending on those flags.
 */
package com.lz.alvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDialog extends Dialog{
	String title="";
	String msgTitle="";
	String message="";
	/**
	 * When 1, onCreate disables the cancel button, and since the back key is swallowed, only the
	 * download's finally block can then dismiss the dialog.
	 */
	int need=0;
	String apkUrl="";
	String tVersion="";
	TextView progressText;
	Button ok,cancel;
	ProgressBar progressBar;
	File apkFile;
	Context context;
	/**
	 * Set by the cancel button only while a download runs; the download loop checks it after each
	 * chunk.
	 */
	boolean canceled=false;
	/**
	 * True from updateApk until the download thread's finally block, so the cancel button switches
	 * between stopping the transfer and dismissing.
	 */
	boolean isDownloading=false;
	
	public MyDialog(Context context,String message) {
		// The context is later cast to Activity to start the installer, so it has to be an
		// Activity.
		super(context,R.style.ContentOverlay);
		this.message=message;
		this.context=context;
	}
	
	public void setTVersion(String tVersion){
		this.tVersion=tVersion;
	}
	
	public void setNeed(int need){
		this.need=need;
	}
	
	public void setUrl(String url){
		apkUrl=url;
	}
	
	public void setTitle(String title){
		this.title=title;
	}
	
	public void setMsgTitle(String msgTitle){
		this.msgTitle=msgTitle;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.update_version_layout);
		TextView textView=(TextView) findViewById(R.id.new_version_descrip);
		ok=(Button) findViewById(R.id.new_version_update);
		cancel=(Button) findViewById(R.id.new_version_cancel);
		progressBar=(ProgressBar) findViewById(R.id.new_version_progress);
		progressText=(TextView) findViewById(R.id.new_version_progress_text);
		// The file name includes tVersion, so setTVersion has to be called before show for the
		// expected name to be used.
		apkFile =new File(Environment.getExternalStorageDirectory(),"/download/ez Share Android app "+tVersion+".apk");
		if(need==1){
			cancel.setEnabled(false);
		}else{
			cancel.setEnabled(true);
		}
		// A null or empty message hides the description view instead of showing blank text.
		if(message==null||TextUtils.isEmpty(message)){
			textView.setVisibility(View.GONE);
		}else{
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
		}
		
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		
	}
	
	View.OnClickListener listener=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_version_update:
				 // Removes any copy left from an earlier attempt before the new download writes to
				 // the same path.
				 if (apkFile.exists()) {
					 apkFile.delete();
		        	}
				 progressBar.setVisibility(View.VISIBLE);
				 progressText.setVisibility(View.VISIBLE);
				 ok.setEnabled(false);
				 // From here a cancel press sets canceled instead of dismissing, because
				 // isDownloading becomes true in updateApk.
				 cancel.setText(R.string.cancel);
				 updateApk();
				
				
				break;
			case R.id.new_version_cancel:
				if(isDownloading){
					canceled=true;
				}else{
					dismiss();
				}			
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key means the dialog closes only through the cancel button or at the
		// end of a download.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	private void updateApk(){
		isDownloading=true;
		new Thread(new Runnable() {
	         
	         @Override
	         public void run() {
	        	    InputStream inStream=null;
	        	    FileOutputStream fos=null;
	        	    int total=0;
	        	    boolean failed=false;
	                try {
	                	URL url=new URL(apkUrl);
	        			HttpURLConnection connection=(HttpURLConnection)url.openConnection();
	    				connection.setConnectTimeout(3000);
	    				inStream=connection.getInputStream();
	    				// The content length is the bar maximum, the percentage divisor and the
	    				// completeness check in finally.
	    				total=connection.getContentLength();
					    progressBar.setMax(total);
						byte[] buf = new byte[1024];
						int ch = 0;
						fos=new FileOutputStream(apkFile);
						int count=0;
						// Reads at most 200 bytes per pass into the 1024-byte buffer. For example,
						// after 500 of 2000 bytes the handler receives "25%".
						while ((ch = inStream.read(buf,0,200)) != -1) {
							fos.write(buf, 0, ch);
							count += ch;
							progressBar.setProgress(count);
							int progressNum=(int)(((float)count/(float)total)*100);
							String progress = progressNum + "%";				
							
							Message msg = new Message();
							Bundle data = new Bundle();
							msg.setData(data);
							msg.what = 0;
							data.putString("progress", progress);
							handler.sendMessage(msg);	
							// Checked after the chunk is written, so a cancel press takes effect
							// within one more read.
							if (canceled) {			
								break;
							}
						}
						
	                 } catch (Exception e) {
	                 
	        	    failed=true;
	        	    e.printStackTrace();
	        	    
	        	   }finally {
	      	    	  // Cleared first so that a cancel press from now on dismisses instead of
	      	    	  // setting a flag nobody reads.
	      	    	  isDownloading=false;
	  				  try {
	  					if(inStream!=null){
	  						inStream.close();
	  					}
	  					if(fos!=null){
	  						fos.close();
	  					}
	  				  } catch (Exception e1) {
	  				  }
	  				  // A cancelled transfer leaves no partial file behind and shows no message.
	  				  if(canceled){
	  					 apkFile.delete();
	  				  }else{
	  					 // An exception, or a file shorter than the announced length, counts as
	  					 // failure and sends message 1 for the toast.
	  					 if(failed||apkFile.length()<total){
	  						 handler.sendEmptyMessage(1);
	  					 }else{
	  						// Otherwise the finished file is opened with a VIEW intent typed as a
	  						// package archive, which hands it to the installer.
	  						Intent i=new Intent(); 
	  					    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	  					    i.setAction("android.intent.action.VIEW");  
	  					    i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");  
	  					    ((Activity)context).startActivity(i);  
	  					 }
	  				  }					
	  				  // Reached on every path, so the dialog closes after cancel, failure or
	  				  // handing off to the installer.
	  				  dismiss();
	      	    }
	           }
	     }).start();
	}
	
	 /**
	  * Runs on the thread that built the dialog: message 0 updates the percentage text and message
	  * 1 shows the download-failed toast.
	  */
	 Handler handler = new Handler() {		 
			public synchronized void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					String progress =msg.getData().getString("progress");
					progressText.setText(progress);
					break;
				case 1:{
				  EZApplication.ezToast.setText(R.string.feather_iap_download_failed);
				  EZApplication.ezToast.show();
				  }
				  break;
				}
			}; 
		};

}
