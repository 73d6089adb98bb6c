/*
 * Shows saved drafts as list rows with title, date and cover image, and deletes a draft after the
 * user confirms it. A row's delete button opens a DeleteMagezineDialog with that draft's mid and
 * position, and the dialog reports back through itemDelete or dialogCancel. itemDelete stores the
 * position in m_deletePos, shows a loading dialog and sends the delete request. The request's
 * callback posts the finished handler to myHandler, which closes the loading dialog and, on an
 * "ok" result, removes the stored position from the list and redraws.
 */
package com.bravilin.ui.adapter.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.data.magazine.DraftData;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineDeleteHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.DeleteMagezineDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagazineDraftAdapter extends BaseAdapter implements DeleteMagezineDialog.DeleteHandler{
	private Context context;		
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;// 用户显示图片的参数
	private Dialog mDialog;
	/**
	 * Row index of the delete in progress, read by myHandler when the reply arrives; it is reset
	 * to -1 after a successful removal, so a later "ok" reply without a new itemDelete removes
	 * nothing.
	 */
	private int m_deletePos;
	
	/**
	 * The list passed in is kept as is, not copied, so removals made here also change the caller's
	 * list.
	 */
	private List<DraftData> vMookList;
	private Map<Integer, ImageButton> deleteBtnShowMap = new HashMap<Integer, ImageButton>();
	
	private static final int REQUEST_DELETE_MAGAZINE = 2;
	private static final int DELETE_CANCEL = 3;
	public MagazineDraftAdapter(Context context,List<DraftData> list){
		this.context = context;
		this.vMookList = list;
		this.inflater = LayoutInflater.from(context);
		
		imageLoader = ImageLoader.getInstance();
		// Shows default_loadimg while loading, for an empty address and on failure; RGB_565 stores
		// two bytes per pixel instead of four, and IN_SAMPLE_INT decodes at a reduced size.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg)
				.showImageForEmptyUri(R.drawable.default_loadimg)
				.showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
	}
	
	private Bundle getBundleContent(String mid){
		Bundle bundle = new Bundle();
		bundle.putString("mid", mid);
		return bundle;
	}
	
	/**
	 * Posts DELETE_CANCEL instead of acting directly; that message only reaches handleMessage,
	 * which closes any loading dialog first.
	 */
	@Override
	public void dialogCancel(int position, ImageButton deleteBtn) {
		Message msg = new Message();
		msg.what = DELETE_CANCEL;
		msg.arg1 = position;
		myHandler.sendMessage(msg);
	}
	
	private class ViewHolder {
		ImageView m_imageview;
		Button m_delete;
		TextView m_title;
		TextView m_data;
	}
	
	private Handler myHandler = new Handler() {
		@SuppressWarnings("deprecation")
		
		public void handleMessage(android.os.Message msg) {
			// Runs before the switch so the loading dialog from showProgress closes for both a
			// delete reply and a cancel.
			dismissDialog();
			switch (msg.what) {
			
				case REQUEST_DELETE_MAGAZINE:
					MagazineDeleteHandler deleteHandler = (MagazineDeleteHandler) msg.obj;
					// An empty error message means the request completed; the server's result text
					// then decides, compared without case, so "OK" also counts.
					if(StringUtils.isEmpty(deleteHandler.getErrorMsg())){
						String result = deleteHandler.getResult();
						if(result.equalsIgnoreCase("ok")){
							if(m_deletePos >= 0){
								if(deleteBtnShowMap.containsKey(m_deletePos)){
									deleteBtnShowMap.remove(m_deletePos);
								}
								vMookList.remove(m_deletePos);
							}
							notifyDataSetChanged();
							m_deletePos = -1;
						}else{
							Toast.makeText(context, "删除失败!", Toast.LENGTH_LONG).show();
						}
					}else{
						// The cast requires the adapter to have been built with an Activity as its
						// context.
						DialogUtils.showLongToast((Activity)context, deleteHandler.getErrorMsg());
					}
				case DELETE_CANCEL:
					break;
				}
		};
	};
	
	public void dismissDialog() {
		if(mDialog!=null&&mDialog.isShowing())
			mDialog.dismiss();
	}
	
	public int getCount() {
		return vMookList.size();
	}
	
	public DraftData getItem(int position) {
		return vMookList.get(position);
	}
	
	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}
	

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		final String mid = getItem(position).mid;
		String coverSrc = getItem(position).coverURL;
		String coverURL;
		// The test is made on the draft's mid: when mid is not an absolute URL, the ImageUtils
		// horizontal-image suffix is appended to the cover address; otherwise the cover address is
		// used unchanged.
		if(!ImageUtils2.isAbsoluteUrl(mid)){
			coverURL = coverSrc + ImageUtils.getHorizontalImageUrl();
		}else{
			coverURL = coverSrc;
		}

		String title = getItem(position).title;
		String date = getItem(position).date;
		
		// Rows are inflated once and then recycled; the ViewHolder tag saves the four findViewById
		// lookups on reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.webpage_history, null);
			// Padding is in pixels: 16 * 2 + 4 = 36 left and right, 8 * 2 = 16 top and bottom.
			convertView.setPadding(16 * 2 + 4, 8 * 2, 16 * 2 + 4, 8 * 2);
			holder.m_imageview = (ImageView) convertView
					.findViewById(R.id.webpage_history_cover);
			holder.m_delete = (Button) convertView
					.findViewById(R.id.webpage_history_delete);
			holder.m_title = (TextView) convertView.findViewById(R.id.webpage_history_title);
			holder.m_data = (TextView) convertView.findViewById(R.id.webpage_history_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.m_title.setText(title);
		holder.m_data.setText(date);
		imageLoader.displayImage(coverURL, holder.m_imageview, options);
		
		// 删除显示
		holder.m_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh listener is set on each bind, so a recycled row's button passes the
				// current row's mid and position, not those of the row it showed before.
				new DeleteMagezineDialog(context , false , mid , position , null , MagazineDraftAdapter.this).show();
				
			}
		});
		return convertView;
	}
	
	
	
	/**
	 * The dialog calls this on confirm; deleteBtn is not used. The position is saved before the
	 * request so the reply, handled later on myHandler, knows which row to drop.
	 */
	@Override
	public void itemDelete(String mid , final int position , final ImageButton deleteBtn) {
		m_deletePos = position;
		showProgress();
		
		Bundle bundle = getBundleContent(mid);
		final MagazineDeleteHandler handler = new MagazineDeleteHandler();
		handler.request(context, bundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				// The callback only posts the handler object, so list changes and dialogs happen
				// in handleMessage on the thread that created myHandler.
				myHandler.sendMessage(myHandler.obtainMessage(REQUEST_DELETE_MAGAZINE, handler));
			}
			
		}, 4);
		
	}
	
	/**
	 * Replaces the backing list without notifying; callers must follow it with
	 * notifyDataSetChanged for the list view to redraw.
	 */
	public void setDataChanged(List<DraftData> list) {
		this.vMookList = list;
	}
	
	public void showProgress() {
		// Each call creates a new dialog and overwrites mDialog, so dismissDialog closes only the
		// most recent one. setContentView follows show because an AlertDialog builds its own
		// layout when first shown.
		mDialog = new AlertDialog.Builder(context).create();
		mDialog.show();
		mDialog.setContentView(R.layout.dialog_loading_process);
	}
}
