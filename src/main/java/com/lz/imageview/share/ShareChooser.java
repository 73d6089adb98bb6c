/*
 * Lets the user open a file or URL in another app chosen from a popup list. show queries every
 * activity that handles an ACTION_VIEW intent for the path and MIME type, builds a ChooserDialog
 * over them and centers it. A click launches the chosen activity with a copy of that same intent,
 * or passes one specific package to the host activity's openWithWps, and the handler dismisses the
 * popup half a second later. The intent field is shared between the query and the click listener,
 * so show must run before any click.
 */
package com.lz.imageview.share;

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
import android.os.Handler;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.List;

public class ShareChooser {
	// Shows the activity chooser
	Activity activity;
	String filePath;
	ProgressDialog progressDialog;
	ChooserDialog dialog;
	/**
	 * Reset to -1 by each show; a click stores the chosen entry's app uid here, not its list
	 * position.
	 */
	int selectedIndex = -1;
	String mimeType = "image/*";
	public ShareChooser(Activity activity,String filePath,String mime) {
		this.activity=activity;
		this.filePath=filePath;
		mimeType=mime;
	}
	
	Intent intent;
	private List<AppEntry> queryShareTargets() {
		intent=new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri contentUri;
		
		if(filePath.startsWith("http://") || filePath.startsWith("https://")){
			contentUri=Uri.parse(filePath);
		}else if(filePath.startsWith("file://")){
			contentUri=Uri.parse(filePath);
		}else{
			contentUri=Uri.parse("file://"+filePath);
		}
		intent.setDataAndType(contentUri, mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		PackageManager packManager = activity.getPackageManager();
		// Flag 0 applies no extra filtering; when nothing matches, the popup shows an empty list.
		List<ResolveInfo> resInfo = packManager.queryIntentActivities(intent, 0);
		List<AppEntry> result = new ArrayList<AppEntry>();
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo rInfo = resInfo.get(i);
			AppEntry appI = new AppEntry();
			appI.setIcon(rInfo.loadIcon(packManager));
			appI.setLabel(rInfo.loadLabel(packManager).toString());
			appI.setPackageName(rInfo.activityInfo.packageName);
			appI.setClassName(rInfo.activityInfo.name);
			appI.setUid(rInfo.activityInfo.applicationInfo.uid);
			result.add(appI);
		}
		return result;
	}

	public void show(View anchor) {
		selectedIndex = -1;
		List<AppEntry> items = queryShareTargets();
		// items must be set before onCreate, since the adapter reads them through the dialog, and
		// onCreate must build the content before showInCenter.
		dialog=new ChooserDialog(anchor);
		dialog.items=items;
		dialog.onCreate();
		dialog.showInCenter(0, 0);
	}

	class ChooserDialog extends ActionPopupBase{
		ViewGroup contentView;
		AppAdapter adapter;
		ListView listView;
		public List<AppEntry> items;
		public ChooserDialog(View v) {
			super(v);
		}
		
		@Override
		public void onCreate() {
			LayoutInflater inflater=(LayoutInflater) anchor.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			contentView=(ViewGroup)inflater.inflate(R.layout.dialog_listview, null);
			setContentView(contentView);
			listView=(ListView)contentView.findViewById(R.id.listview);
			listView.setSelector(new ColorDrawable(Color.rgb(135, 135, 184)));
			listView.setVerticalScrollBarEnabled(false);
			
			adapter=new AppAdapter(anchor.getContext());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos,
						long id) {
					try {
						AppEntry entry = items.get(pos);
						selectedIndex = entry.getUid();
						// This package goes through the host activity's openWithWps instead, so
						// the host must be a LocalListActive; otherwise the cast throws, the
						// exception is printed and nothing opens.
						if (entry.getPackageName().equals("cn.wps.moffice_eng")) {
							((LocalListActive)activity).openWithWps(filePath);
						} else {
							// The copy keeps the data, type, flag and category set in
							// queryShareTargets, then sets an explicit component so the chosen
							// activity is launched directly.
							Intent shareIntent = new Intent(intent);
							ComponentName comp = new ComponentName(entry.getPackageName(), entry.getClassName());
							shareIntent.setComponent(comp);
							activity.startActivity(shareIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs after success or failure alike, closing the popup 500 ms later
						// through message 1.
						handler.sendMessageDelayed(handler.obtainMessage(1), 500);
					}
				}
			});
		}
		class AppAdapter extends BaseAdapter {
			private LayoutInflater inflater;
			
			public AppAdapter(Context context) {
				inflater = LayoutInflater.from(context);
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row view handed back in convertView is reused, with only its title and icon
				// reset below.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.dialog_listview_item, null);
				}
				TextView title = (TextView) convertView.findViewById(R.id.app_title);
				ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
				AppEntry entry = items.get(position);
				title.setText(entry.getLabel());
				icon.setImageDrawable(entry.getIcon());
				return convertView;
			}
		}
	}
	

	class AppEntry {
		Drawable icon;
		String label;
		String packageName;
		String className;
		int uid;
		
		public Drawable getIcon() {
			return icon;
		}
		
		public void setUid(int arg){
			this.uid=arg;
		}
		
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getLabel() {
			return label;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public String getPackageName() {
			return packageName;
		}
		public void setClassName(String className) {
			this.className = className;
		}
		public String getClassName() {
			return className;
		}

		public int getUid(){
			return uid;
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 closes progressDialog when one is set; message 1 closes the chooser popup.
			switch (msg.what) {
			case 0: {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			}
			case 1:{
				dialog.dismiss();
				break;
			}
			}

		}
	};
}
