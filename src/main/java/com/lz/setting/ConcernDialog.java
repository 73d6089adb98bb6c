/*
 * Shows an about screen: a background decoded at reduced color depth, the app version read from
 * default shared preferences, and a purchase button that appears only when EZApplication.isZh is
 * set. The button opens a web page in a browser app if internet is available, and otherwise shows
 * a not-connected toast.
 */
package com.lz.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.share.NetworkChecked;

public class ConcernDialog extends Dialog{

	String key = "";
	int contentTop = 0;
	TextView version;
	Context context;
	public ConcernDialog(Context context, String key, int contentTop) {
		super(context, R.style.ContentOverlay);
		this.context = context;
		this.key = key;
		this.contentTop = contentTop;
	}

    Button product_buy;
    
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_us);          
        ScrollView about_us_id = (ScrollView) findViewById(R.id.about_us_id);
        // Uses decodeBitmap so that a full-size background does not cost full ARGB memory.
        Bitmap bm = decodeBitmap(R.drawable.bg_weibo);
		BitmapDrawable bd = new BitmapDrawable(bm);
		about_us_id.setBackgroundDrawable(bd);
        version = (TextView) findViewById(R.id.setting_concern_version);
        product_buy = (Button) findViewById(R.id.product_buy);
        if(EZApplication.isZh){
        	product_buy.setVisibility(View.VISIBLE);
        }else{
        	product_buy.setVisibility(View.GONE);
        }
		product_buy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requires the constructor's context to be an Activity, otherwise the cast throws
				// ClassCastException.
				NetworkChecked networkChecked = NetworkChecked.getInstance((Activity) context);
				if(!networkChecked.internetEnable()){
					EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
					EZApplication.ezToast.show();
				}
				else{
					Uri uri = Uri.parse("http://m.jd.com/product/714758.html?resourceType=&resourceValue=");
					// ACTION_VIEW with an http Uri lets the system pick an app that handles web
					// links.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				}
			}
		});
        //to display app version
        String nowGuide= PreferenceManager.getDefaultSharedPreferences(context).getString("version", "");
		// If no version is stored, the default "" leaves only the about_version label showing.
		version.setText(context.getResources().getString(R.string.about_version)+nowGuide);
    }
    
    /**
	 * 压缩图片
	 */
	private Bitmap decodeBitmap(int resid){
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so the decoded image needs
		// half the memory. The purgeable flags let older Android releases reclaim the pixel
		// memory.
		BitmapFactory.Options opt = new BitmapFactory.Options();  
		opt.inPreferredConfig = Bitmap.Config.RGB_565;  
		opt.inInputShareable = true;  
		opt.inPurgeable = true; 
		InputStream is = context.getResources().openRawResource(resid);
		try {
			// decodeStream returns null if it cannot decode the resource, and that null would
			// reach the BitmapDrawable.
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				// The stream is closed whether decoding succeeds or fails, and a failure to close
				// is ignored because the result is already settled.
				is.close();
			} catch (IOException e) {
			}
		}
	}
    
    View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NetworkChecked networkChecked = NetworkChecked.getInstance((Activity) context);
			if(!networkChecked.internetEnable()){
				EZApplication.ezToast.setText(R.string.check_wifi_unconnected);
		        EZApplication.ezToast.show();
			}
		}
	};
	
}
