/*
 * Lets the user pick an installed app to open one file or web address. initSharedImage builds an
 * ACTION_VIEW intent for the url and mime type, collects every activity that resolves it, and
 * lists them in a popup centred on the given view. Picking a row starts that activity with a copy
 * of the intent, or hands the url to LocalListActive for one package, then closes the popup half a
 * second later through the handler. The intent and popup stay in fields between these steps, so
 * initSharedImage must run before screenChenged or any click.
 */
package com.lz.imageview.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.R;
import com.lz.imageview.ActionPopupBase;
import com.lz.imageview.LocalListActive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class OpenFileChooser 
{
	Activity context;
	String url;
	/**
	 * Uid of the app last picked in the popup; reset to -1 each time the chooser is shown.
	 */
	int shareUid = -1;
	
	String  mimeType = "image/*";
	
	/**
	 * Leaves url null, so initSharedImage needs one of the other constructors.
	 */
	public OpenFileChooser(Activity activity) 
	{	
		this.context =activity;
	}
	
	public OpenFileChooser(Activity activity, String url) 
	{	
		this.context = activity;
		this.url = url;
	}
	
	public OpenFileChooser(Activity activity, String url,String mimeType) 
	{	
		this.context = activity;
		this.url = url;
		this.mimeType = mimeType;
	}

	public void initSharedImage(View view)
	{
		shareUid = -1;
		List<ShareItemInfo> list = getShareTargets();
		// shareitems must be set before onCreate builds the adapter, since the adapter reads the
		// list for every count and row.
		share = new SharePopuWindow(view);
		share.shareitems = list;
		share.onCreate();
		share.showInCenter(0, 0);
	}
	
	class ShareItemInfo{
		
		Drawable icon;
		String label;
		String packageName;
		String activityName;
		int uid;
		
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getPackageName() {
			return packageName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public String getActivityName() {
			return activityName;
		}
		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}
		public int getUid() {
			return uid;
		}
		public void setUid(int uid) {
			this.uid = uid;
		}
	}
	
	SharePopuWindow share;
	Intent intent;
	
	private List<ShareItemInfo> getShareTargets() {
		// Kept in a field because each click copies it and adds the chosen component.
		intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri imguri = null;
		if(url.startsWith("http://") || url.startsWith("https://")){
			imguri = Uri.parse(url);
		}else if(Build.VERSION.SDK_INT>=24){
	        imguri = FileProvider.getUriForFile(context.getApplicationContext(), "com.lz.fileProvider", new File(url.startsWith("file://") ? Uri.parse(url).getPath() : url));
	    }else if(url.startsWith("file://")){
			imguri = Uri.parse(url);
		}else{
			imguri = Uri.parse("file://"+url);
		}
		intent.setDataAndType(imguri, mimeType);
		// The read grant lets the chosen app open a FileProvider content URI; the default category
		// keeps to activities that accept implicit intents, as startActivity would.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		
		
	    final PackageManager pm = context.getPackageManager();  
	    List<ResolveInfo> lisResolveInfo = pm.queryIntentActivities(intent, 0);  
	    List<ShareItemInfo> list = new ArrayList<ShareItemInfo>();
	    for (int i = 0; i < lisResolveInfo.size(); i++)   
	    {    
	        ResolveInfo resolve = lisResolveInfo.get(i);  
	        ShareItemInfo shareItem = new ShareItemInfo();  
	        shareItem.setIcon(resolve.loadIcon(pm));  
	        String label = resolve.loadLabel(pm).toString();  
	        shareItem.setLabel(label);
	        shareItem.setPackageName(resolve.activityInfo.packageName);
	        shareItem.setActivityName(resolve.activityInfo.name);
	        shareItem.setUid(resolve.activityInfo.applicationInfo.uid);  
	        list.add(shareItem);    
	    }    
	    return list;    
	} 
	/**
	 * Bound to the looper of the thread that builds the chooser, normally the UI thread; what 1
	 * closes the popup, and what 0 closes loadingDialog when one is set.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if(loadingDialog!=null)
					loadingDialog.dismiss();
				break;
			case 1:
				share.dismiss();
				break;
			default:
				break;
			}
		}
	};
	ProgressDialog loadingDialog;
	class SharePopuWindow extends ActionPopupBase{
		
		PopuAdapter adapter;
		ListView listView;
		public List<ShareItemInfo> shareitems;
		ViewGroup root;
		
		public SharePopuWindow(View anchor) 
		{
			super(anchor);
	    }

		@Override
		public void onCreate()
		{
			root = (ViewGroup) ((LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.dialog_listview, null);
			setContentView(root);
			listView = (ListView) root.findViewById(R.id.listview);
			listView.setSelector(new ColorDrawable(Color.rgb(135, 135, 184)));
			listView.setVerticalScrollBarEnabled(false);
			adapter = new PopuAdapter(anchor.getContext());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id)
				{
					
					try 
					{
						ShareItemInfo item = shareitems.get(position);
						shareUid = item.getUid();
						// This package goes to openWithWps instead of an intent; context must be a
						// LocalListActive, or the cast fails and the catch below swallows it.
						if(item.getPackageName().equals("cn.wps.moffice_eng")){
							((LocalListActive)context).openWithWps(url);
						}else{
							// Copying keeps the stored intent free of a component, so it still
							// serves as the template for the next pick.
							Intent shareintent = new Intent(intent);
							shareintent.setComponent(new ComponentName(item.getPackageName(), item.getActivityName()));
							context.startActivity(shareintent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Runs whether or not the launch failed, closing the popup after 500 ms.
						handler.sendMessageDelayed(handler.obtainMessage(1), 500);
					}
				}
			});
		}
		
		class PopuAdapter extends BaseAdapter
		{
			
			private LayoutInflater inflater;
			//构造函数  
			public PopuAdapter(Context context){  
				this.inflater = LayoutInflater.from(context);
			}
			
			public int getCount() {
				return shareitems.size();
			}

			public Object getItem(int position) {
				return shareitems.get(position);
			}

			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// Recycled rows are reused, and only their title and icon are rebound.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.dialog_listview_item , null);	
				} 
				TextView title = (TextView) convertView.findViewById(R.id.app_title);
				ImageView image = (ImageView) convertView.findViewById(R.id.app_icon);
				
				ShareItemInfo item = shareitems.get(position);
				title.setText(item.getLabel());
				image.setImageDrawable(item.getIcon());
				
				return convertView;
			}
		}
	}
	
	
	/**
	 * Any orientation change just dismisses the popup, so share must already exist.
	 */
	public void screenChenged(int screenOrientation) {
		share.dismiss();
	}
}
