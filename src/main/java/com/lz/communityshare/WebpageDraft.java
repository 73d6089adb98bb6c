/*
 * Lists the saved drafts read from EZApplication.fileService, showing each with its title, date
 * and cover thumbnail. Tapping a row opens the matching editor. Covers load through
 * Constant.loader only while ALLOWLODING is true: touch scrolling and flinging turn it off. The
 * idle scroll state turns loading back on, frees covers far from view and redraws. Each
 * DraftItem's bmpStatus tracks its cover: -1 not yet loaded, 1 when loadDrawable returned a
 * bitmap, 0 when it returned null. Only status-0 covers are recycled. onResume reloads the list
 * except on the first resume; onPause and onDestroy release the covers.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.CallbackImpl;
import com.lz.beauty.Constant;
import com.lz.imageview.AppUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class WebpageDraft extends Activity{

	ListView draftList;
	HistoryAdapter adapter;
	/**
	 * Backing list shared by the adapter, the item click listener and the delete dialog; list
	 * positions index straight into it.
	 */
	ArrayList<DraftItem> drafts = new ArrayList<DraftItem>();
	
	/**
	 * Skips the reload on the first onResume, because onCreate has just filled the list.
	 */
	boolean firstLoad = true;
	
	private int startPosition;
	private int endPosition;
	/**
	 * Gates cover loading in getView. Rows bound while scrolling get no cover until the idle state
	 * triggers a redraw.
	 */
	private boolean ALLOWLODING = true;
	/**
	 * 80 dp in pixels. Covers are requested at (columnWidth - 10) square, for example 150x150 when
	 * 80 dp is 160 px.
	 */
	private int columnWidth = 0;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.share_webpage_history);  
        columnWidth = (int) AppUtil.dip2px(this, 80);
        
        draftList = (ListView)findViewById(R.id.share_history_list);
        drafts.addAll(EZApplication.fileService.getDraftItems());
        
        draftList.setOnItemClickListener(itemClickListener);
        
        adapter = new HistoryAdapter();
        draftList.setAdapter(adapter);
        draftList.setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					ALLOWLODING = false;
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					startPosition = draftList.getFirstVisiblePosition();
					endPosition = draftList.getLastVisiblePosition();
					// Far rows are freed first. Then the visible rows are rebound with loading
					// allowed, so they get their covers.
					adapter.recyclePart(startPosition, endPosition);
					System.gc();

					ALLOWLODING = true;
					adapter.notifyDataSetChanged();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ALLOWLODING = false;
					break;
				}
			}
        });
    } 

    @Override
    protected void onResume() {
    	super.onResume();
    	// Later resumes, for example after returning from an editor, re-read the drafts so edits
    	// and new saves appear.
    	if(!firstLoad){
    		ALLOWLODING = true;
    		
    		drafts.clear();
    		drafts.addAll(EZApplication.fileService.getDraftItems());
    		adapter.notifyDataSetChanged();
    	}
    	else{
    		firstLoad = false;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Covers are released without resetting bmpStatus. onDestroy passes true, which also
    	// resets every status to -1.
    	adapter.recycleAll(false);
    }
    
    @Override
    protected void onDestroy() {
    	adapter.recycleAll(true);
    	super.onDestroy();
    }
    
    private boolean isStrEmpty(String str) {
		return str == null || TextUtils.isEmpty(str);
	}
    
    class HistoryAdapter extends BaseAdapter{
    	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    	
    	public HistoryAdapter() {
    		for(int i=0;i<drafts.size();i++){
    			bitmaps.add(null);
    		}
		}
    	@Override
		public int getCount() {
			return WebpageDraft.this.drafts.size();
		}

		@Override
		public Object getItem(int position) {
			return WebpageDraft.this.drafts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(WebpageDraft.this).inflate(R.layout.webpage_history, null);
			}
			// The position tag lets recyclePart and recycleAll find a row through findViewWithTag.
			// Reused views are retagged on each bind.
			convertView.setTag(Integer.valueOf(position));
			
			ImageView cover = (ImageView)convertView.findViewById(R.id.webpage_history_cover);
			ImageView delete = (ImageView)convertView.findViewById(R.id.webpage_history_delete);
			TextView title = (TextView)convertView.findViewById(R.id.webpage_history_title);
			TextView date = (TextView)convertView.findViewById(R.id.webpage_history_date);
			
			// A fresh listener is set on each bind, so a reused view deletes the draft it now
			// shows.
			delete.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					show(position);
				}
			});
			
			if(!isStrEmpty(WebpageDraft.this.drafts.get(position).title))
				title.setText(WebpageDraft.this.drafts.get(position).title);
			else{
				title.setText("");
				title.setHint(R.string.vmook_no_title);
			}
			// The cover is cleared first, so a reused row never keeps another draft's cover, even
			// while loading is off.
			cover.setImageBitmap(null);
			date.setText(WebpageDraft.this.drafts.get(position).date);

			if(ALLOWLODING){
				File file = new File(WebpageDraft.this.drafts.get(position).coverPath);
				if (!file.exists()) {
					cover.setImageResource(R.drawable.thumb_delete_image);
				} else {
					CallbackImpl callbackImpl = new CallbackImpl(cover);

					// A null result means the loader hands the bitmap to the callback later.
					// bmpStatus is set only while it is still -1, so the first outcome sticks
					// until recycleAll(true).
					Bitmap bmp = Constant.loader.loadDrawable(WebpageDraft.this.drafts.get(position).coverPath, callbackImpl,columnWidth - 10, columnWidth - 10);

					if (bmp != null) {
						cover.setImageBitmap(bmp);
						if(WebpageDraft.this.drafts.get(position).bmpStatus == -1)
							WebpageDraft.this.drafts.get(position).bmpStatus = 1;
					} else {
						if(WebpageDraft.this.drafts.get(position).bmpStatus == -1)
							WebpageDraft.this.drafts.get(position).bmpStatus = 0;
					}
				}
			}
			
			return convertView;
		}

		private void show(final int position){
			new AlertDialog.Builder(WebpageDraft.this).setTitle(R.string.save_setting_hint)
			.setMessage(R.string.vmook_draft_delete_hint)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// The draft is deleted from storage by its time value, then dropped from the
					// list at the position captured when the row was bound.
					EZApplication.fileService.deleteDraftItem(drafts.get(position).time);
					drafts.remove(position);
					HistoryAdapter.this.notifyDataSetChanged();
				}
			}).setNegativeButton(R.string.cancel, null).create()
			.show();
		}

		/*
		 * 回收
		 */
		public void recyclePart(int startPosition, int endPosition) {
			// The window is the visible rows plus 20 on each side, clamped to the list. Example:
			// visible 30–35 with 100 items keeps 10–55; with 40 items the end clamps to 39. Every
			// position outside it is visited, and status-0 covers are recycled even when the row
			// view is no longer attached.
			int start = startPosition - 20 < 0 ? 0: startPosition - 20;
			int end = endPosition + 20 >= getCount() ? getCount() - 1: endPosition + 20;
			
			for (int i = 0; i < getCount(); i++) {
				if (i < start || i > end) {
					View v = draftList.findViewWithTag(Integer.valueOf(i));
					if (v != null) {
						/*
						 * 回收图片
						 */
						ImageView imageview = (ImageView) v.findViewById(R.id.webpage_history_cover);
						imageview.setImageBitmap(null);
					}

					/*
					 * 回收bitmap
					 */
					if ((WebpageDraft.this.drafts.get(i) != null) && (WebpageDraft.this.drafts.get(i).bmpStatus == 0)) {
						Constant.loader.recycle(WebpageDraft.this.drafts.get(i).coverPath);
					}
				}
			}
		}
		
		/*
		 * 回收所有
		 */
		private void recycleAll(boolean finalData) {
			// Any exception is swallowed, which ends the loop at the failing position.
			try {
				for (int i = 0; i < getCount(); i++) {
					View v = draftList.findViewWithTag(Integer.valueOf(i));
					if (v != null) {

						/*
						 * 回收图片
						 */
						ImageView imageview = (ImageView) v.findViewById(R.id.webpage_history_cover);
						imageview.setImageBitmap(null);
					}
					if (WebpageDraft.this.drafts.get(i) != null) {
						/*
						 * 回收bitmap
						 */
						if (WebpageDraft.this.drafts.get(i).bmpStatus == 0) {
							Constant.loader.recycle(WebpageDraft.this.drafts.get(i).coverPath);
						}
						if (finalData) {
							WebpageDraft.this.drafts.get(i).bmpStatus = -1;
						}
					}
				}
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * Passed whole to the editor through a Bundle, hence Serializable. All text fields default to
     * empty or "0", so reads need no null checks on a fresh item.
     */
    public static class DraftItem implements Serializable{
    	private static final long serialVersionUID = 1L;

    	public String title = "";
    	public String content = "";
    	public String date = "";
    	public String summary = "";
    	public String author = "";
    	public String time = "";
    	
    	public String coverPath = "";
    	public int bmpStatus = -1;
    	
    	public String index = "0";
    	public String position = "0";
    	public String bgmusic = "";
    }
    
	OnItemClickListener itemClickListener = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			DraftItem item = drafts.get(position);
			
			Intent intent = null;
			// A position of "0" opens the plain editor and any other value opens the template
			// editor. Both receive isdraft=true and the item itself.
			if(item.position.equals("0"))
				intent = new Intent(WebpageDraft.this,WebpageEditActivity.class);
			else
				intent = new Intent(WebpageDraft.this,WebpageTemplateEditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isdraft", true);
			bundle.putSerializable("draft_item", item);
			intent.putExtras(bundle);
			
			startActivity(intent);
		}
	};
}
