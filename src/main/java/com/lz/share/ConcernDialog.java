package com.lz.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;

public class ConcernDialog extends Dialog{
	 Context context;
	 RelativeLayout concernLayout;
     String key="";
     int contentTop=0;
     WebView mWebView;
     private RelativeLayout mContent;
     
	public ConcernDialog(Context context,String key,int contentTop) {
		super(context,R.style.ContentOverlay);
		this.context=context;
		this.key=key;
		this.contentTop=contentTop;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		// Example: a display 800 px high with contentTop 100 gives a 700 px layout.
		int height = display.getHeight()-contentTop;
		mContent = new RelativeLayout(getContext());
		
		setContentView(mContent);
		
		concernLayout=new RelativeLayout(getContext());
		concernLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
		
		if(key.equals("about")){
			ScrollView sv=new ScrollView(getContext());
			sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
			
			// Placing concernLayout in a ScrollView lets the about content scroll within the
			// reduced height.
			concernLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			concernLayout.setBackgroundColor(Color.rgb(0xfc, 0xfc, 0xfc));
			addAboutViews();
			sv.addView(concernLayout);
			mContent.addView(sv);
		}
		else if(key.equals("concer"))
		{
			concernLayout.setGravity(Gravity.CENTER|Gravity.BOTTOM);
			concernLayout.setBackgroundResource(R.drawable.bg_weibo);
			addConcerViews();
			mContent.addView(concernLayout);
		}
	}

private void addAboutViews(){
	
	DisplayMetrics metric = new DisplayMetrics();
	((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
	float densityDpi = metric.densityDpi;
	//about_introduce
	TextView intro=new TextView(context);
	intro.setId(10);
	intro.setTextSize(16);
	intro.setTextColor(Color.BLACK);
	RelativeLayout.LayoutParams introP=new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	// At 240 dpi this gives 8 px side margins and a 20 px top margin.
	introP.setMargins((int)(densityDpi / 30), (int)(densityDpi / 12), (int)(densityDpi / 30), 0);
	intro.setLayoutParams(introP);
	intro.setText(R.string.about_intro);
	
	
	//logo
	ImageView alveTia=new ImageView(context);
	alveTia.setId(11);
	RelativeLayout.LayoutParams alveTiaP=new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	alveTiaP.addRule(RelativeLayout.BELOW, intro.getId());
	alveTia.setLayoutParams(alveTiaP);
	alveTia.setImageResource(R.drawable.ez_share);
	alveTia.setScaleType(ImageView.ScaleType.FIT_CENTER);
	
	//version	
	TextView version=new TextView(context);
	version.setId(12);
	version.setTextSize(18);
	version.setTextColor(Color.BLACK);
	RelativeLayout.LayoutParams versionP=new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	versionP.setMargins(0, 0, 0, (int)(densityDpi / 12));
	versionP.addRule(RelativeLayout.BELOW, alveTia.getId());
	version.setLayoutParams(versionP);
	version.setGravity(Gravity.CENTER);
	SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
	// The version line is the about_version string followed by the stored "version" preference,
	// which is empty if that preference was never saved.
	String nowGuide = pre.getString("version", "");
    version.setText((context.getResources().getString(R.string.about_version))+nowGuide);
	
	//copyright
	TextView copyright=new TextView(context);
	RelativeLayout.LayoutParams copyrightP=new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	copyrightP.addRule(RelativeLayout.BELOW, version.getId());
	copyright.setLayoutParams(copyrightP);
	copyright.setGravity(Gravity.CENTER);
	copyright.setTextSize(18);
	copyright.setTextColor(Color.BLACK);
	copyright.setText(R.string.about_copyright);
	
	concernLayout.addView(intro);
	concernLayout.addView(alveTia);
	concernLayout.addView(version);
	concernLayout.addView(copyright);
}
    
    private void addConcerViews()
    {
    	DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		float densityDpi = metric.densityDpi;
    	// At 240 dpi the button is 150 x 84 px and sits 200 px above the bottom.
    	float margin = densityDpi * 5 / 6;
    	Button concer=new Button(getContext());
		concer.setBackgroundResource(R.drawable.bg_weibo_concer);
		RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams((int)(densityDpi * 5 / 8), (int)(7 * densityDpi / 20));
		rl.setMargins(0, 0, 0, (int)margin);
		concer.setLayoutParams(rl);
		concernLayout.addView(concer);
		
		concer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				NetworkChecked checker=new NetworkChecked((Activity)context);
				boolean wifi=checker.isConnecting();
				
				boolean isShare=EZApplication.alveTia.isShare();
				
				// the page needs internet access, not the card's own network
				if(wifi&&!isShare)
				{
					mWebView = new WebView(getContext());
					mContent.addView(mWebView);
					mWebView.setVerticalScrollBarEnabled(false);
					mWebView.setHorizontalScrollBarEnabled(false);
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.setWebViewClient(viewClient);
					mWebView.loadUrl("http://brandpage.example/follow");
					mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
					concernLayout.setVisibility(View.INVISIBLE);
				}
				else
				{
					Toast.makeText(context, (context.getResources()).getString(R.string.check_wifi_unconnected), 500).show();
				}
				
			}
			
		});
		
		
    }
    
	/**
	 * Any load error closes the whole dialog; a finished page needs no action.
	 */
	WebViewClient viewClient = new WebViewClient()
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			dismiss();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
		}
	};

}
