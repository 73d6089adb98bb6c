/*
 * Edits a multi-page magazine held in one Magazine object, with the current Page shown by a
 * PageViewFragment and an optional PageSortFragment panel for reordering. onCreate reads the
 * intent once to fill the magazine, and for a multipage source with local images it first uploads
 * them on a background thread, then writes the returned URLs back into the pictures. Pictures,
 * covers and music go through chooser, camera, crop and upload steps that meet again in
 * onActivityResult and the PictureCallback. Background work posts EVENT_ codes through
 * getHandler(), and handlerMessage applies them to the views. Saving and publishing serialize the
 * whole magazine to JSON through PublishDynamicHandler.
 */
package com.bravilin.ui.activity.magazine.dynamic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.lz.R;
import com.lz.view.ActionPopup;
import com.lz.view.ActionPopup.ActionPopupItem;
import com.lz.view.ActionPopup.ActionPopupItemClickListener;
import com.lz.view.ActionPopup.OnPopupDismissListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.bravilin.BaseActivity;
import com.bravilin.data.magazine.MultiPageData;
import com.bravilin.data.magazine.PageData;
import com.bravilin.data.magazine.PictureData;
import com.bravilin.data.vo.Magazine;
import com.bravilin.data.vo.Page;
import com.bravilin.ui.activity.magazine.PictureSelectActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.classic.UploadPic2QiNiu;
import com.bravilin.ui.fragment.magazine.PageSortFragment;
import com.bravilin.ui.fragment.magazine.PageViewFragment;
import com.bravilin.ui.fragment.mycenter.MagazineFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.PublishDynamicHandler;
import com.bravilin.ui.popup.MagazineMenuPopup;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UploadUtils;
import com.bravilin.util.VersionUtils;
import com.bravilin.view.GobackView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class MagazineEditActivity extends BaseActivity {

	/**
	 * Message codes handled in handlerMessage; the public ones can be referenced from outside this
	 * class to send edits into it.
	 */
	private static final int EVENT_PUBDRAFT = 10001;
	public static final int EVENT_ADDEFFECT = 10002;
	public static final int EVENT_ADDMUSIC = 10003;
	public static final int EVENT_SETBG = 10004;
	public static final int EVENT_REFRESHVIEW = 10005;
	public static final int EVENT_REFRESHTITLE = 10006;
	public static final int EVENT_GENERATESORT = 10007;
	public static final int EVENT_SHOWSORT = 10008;
	public static final int EVENT_MULTPICTURE = 10009;
	public static final int EVENT_MUSIC_UPLOAD = 10010;
	
	/**
	 * Points at the most recently created editor, set in onCreate.
	 */
	public static MagazineEditActivity instance = null;
	/**
	 * Filled by getIntentData and by page results, and serialized whole by saveDraft and
	 * publishDraft.
	 */
	private Magazine magazine = new Magazine();	//草稿数据
	/**
	 * Stays null until a page is loaded; while null, initPageView and setViewTitleText do nothing,
	 * which keeps the page view empty during a batch upload.
	 */
	private Page mPageData;				//当前页面数据
	
	private GobackView btn_back;
	private GobackView btn_preview;
	private ImageView img_insert;
	private ImageView img_menu;
	private ImageView img_sort;
	private TextView txt_page_title;
	private RelativeLayout rly_page_bottom;
	private RelativeLayout rl_page_sort;
	private RelativeLayout rly_cue_pages;
	
	/**
	 * Set by selectPicture; its width and height size the crop, and uploadPicture reports the
	 * uploaded URL to it.
	 */
	private PictureCallback callback;
	
	private PageViewFragment pvFragment;
	private MagazineMenuPopup pop_menu;
	
	private ActionPopup mPopup = null;
	/**
	 * Shared by batchUpload and uploadPicture; getBase() is the prefix joined to a file key to
	 * form the public URL.
	 */
	private UploadUtils.UploadToken upload_token = null;
	private Resources res;
	/**
	 * Created only for a multipage batch upload; progress messages are ignored while it is null.
	 */
	private ProgressDialog pBar = null;
	/**
	 * Null while the upload thread waits, then "success" or "failed" from the completion callback;
	 * volatile so the polling loop sees the change.
	 */
	private volatile String upstatus = "";
	/**
	 * Key of the upload currently awaited; completions for any other key are dropped, so a late
	 * reply from a timed-out file cannot mark the next one.
	 */
	private String upkey = null;
	/**
	 * One entry per uploaded file, in upload order: its URL, or null on failure or timeout.
	 */
	private List<String> upfiles = new ArrayList<String>();
	/**
	 * True while the thumbnail thread in initPageCover runs, so a second tap does not start
	 * another; cleared by EVENT_SHOWSORT or by the thread on timeout.
	 */
	private volatile boolean flag = false;
	/**
	 * Set once the intent has been read successfully; getIntentData then returns true at once
	 * without adding pages again.
	 */
	private boolean initflag = false;
	
	/**
	 * Source of the edit as passed in the intent; "mine" means an already published magazine and
	 * adds overwrite warnings before saving or publishing.
	 */
	String from = "";
	
	/**
	 * True when there are changes to send; saveDraft only calls the server while it is true, and a
	 * successful publish clears it.
	 */
	public boolean draft = true;
	//多图页面编辑
	private static final int RESULT_PICTURE_SELECTED = 2002;
	//添加页面和音乐选择
	public static final int RESULT_MUSIC_SELECTED = 1001;
	/**
	 * Request codes 0, 1 and 2 are also used in onActivityResult, for the crop, camera and album
	 * steps.
	 */
	private static final int REQUEST_ADD_PAGE = 1000;
	/**
	 * Its obj is an Integer percent; 100 closes the progress dialog and calls showPage.
	 */
	private static final int EVENT_UPLOADNOTIFY = 40000;
	
	
	/**
	 * Shared by the back, preview, insert, menu and sort views registered in initView.
	 */
	OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			switch(view.getId())
			{
				case R.id.magazine_edit_back:
					finished();
					break;
					
				case R.id.magazine_edit_preview:
					// Preview publishes first, so it needs at least one page.
					if(magazine.getPages() == null || magazine.getPages().size() == 0){
						DialogUtils.showShortToast(MagazineEditActivity.this, "请先添加微杂志页面");
						break;
					}
					// For a published magazine the user must confirm the overwrite;
					// MagazineFragment.refreshData is set only when they accept.
					if("mine".equalsIgnoreCase(from)){
						StringBuilder sb = new StringBuilder();
						sb.append("预览后，可发布修改完成的微杂志。（发布后，原微杂志内容会被覆盖。）\n");
						sb.append("如取消发布，原微杂志会变为草稿状态。重新发布后，会恢复为正常发布状态。");
						DialogUtils.showDialogAlert(MagazineEditActivity.this, "提示", sb.toString(), "确定", "取消", new OnClickListener() {
							@Override
							public void onClick(View view) {
								publishDraft();
								MagazineFragment.refreshData = true;
							}
						}, null);
					}else{
						publishDraft();
					}
					break;
					
				case R.id.magazine_edit_insert:
					setToAddPage();
					break;
					
				case R.id.magazine_edit_menu:
					// The menu opens only while the sort panel is hidden.
					if(rl_page_sort.getVisibility() == View.GONE){
						// Built once and reused; its dismiss listener puts the normal icon back
						// after the pressed icon set below.
						if(pop_menu == null){
							pop_menu = new MagazineMenuPopup(MagazineEditActivity.this, img_menu);
							pop_menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									img_menu.setImageResource(R.drawable.magazine_edit_menu);
								}
							});
						}
						img_menu.setImageResource(R.drawable.magazine_edit_menu_click);
						pop_menu.show(1, rly_page_bottom.getHeight() + 2);
					}
					break;
					
				case R.id.magazine_edit_sort:
					if(rl_page_sort.getVisibility() == View.GONE){
						// Opens the panel at once only when every page already has a thumbnail;
						// otherwise the panel is opened later by EVENT_SHOWSORT.
						if(initPageCover()){
							rl_page_sort.setVisibility(View.VISIBLE);
							showPageSortView();
							pvFragment.isObserver = true;
							pvFragment.getHandler().sendEmptyMessage(PageViewFragment.REFRESH_VIEW);
						}
					}else{
						// Closing the panel turns sort mode off in the page view and refreshes it.
						rl_page_sort.setVisibility(View.GONE);
						pvFragment.setSortMode(false);
						pvFragment.isObserver = true;
						pvFragment.getHandler().sendEmptyMessage(PageViewFragment.REFRESH_VIEW);
					}
					break;

			}
		}};
		
	/**
	 * Puts a new PageSortFragment in the panel each time; commitAllowingStateLoss avoids the
	 * exception a plain commit throws once state has been saved.
	 */
	public void showPageSortView()
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		PageSortFragment psFragment = new PageSortFragment();
		ft.replace ( R.id.rl_fragment_pagesortview ,  psFragment ) ;
		ft.commitAllowingStateLoss(); 
		pvFragment.setSortMode(true);
	}
		
	/**
	 * Exit menu for the back button and back key: item 0 saves a draft, item 1 leaves without
	 * saving. Only the label of item 1 changes for "mine".
	 */
	private void finished()
	{		
		String[] popupItem = null;
		if ("mine".equalsIgnoreCase(from)) {	//原微杂志修改
			popupItem = new String[]{"保存草稿", "不修改"};
		}else{
			popupItem = new String[]{"保存草稿", "不保存"};
		}
		ArrayList<ActionPopupItem> items = new ArrayList<ActionPopupItem>();
		for(int i=0; i<popupItem.length; i++)
		{
			ActionPopupItem item = new ActionPopupItem();
			item.setTitle(popupItem[i]);
			item.setId(i);
			items.add(item);
		}
		
		// mPopup is shared with the image chooser, so an open one is closed before it is replaced.
		if(mPopup != null && mPopup.isShowing())
		{
			mPopup.dismiss();
		}

		mPopup = new ActionPopup(this);
		mPopup.show(btn_back, items);
		
		mPopup.setOnItemClickListener(new ActionPopupItemClickListener()
		{
			@Override
			public void onClick(View v, ActionPopupItem popupItem)
			{
				if(popupItem.getId()==0)
				{
					if ("mine".equalsIgnoreCase(from)) {	//原微杂志修改
						StringBuilder sb = new StringBuilder();
						sb.append("原微杂志内容会被覆盖，并且会变为草稿状态。重新发布后，可恢复为正常发布状态。");
						DialogUtils.showDialogAlert(MagazineEditActivity.this, "提示", sb.toString(), "确定", "取消", new OnClickListener() {
							@Override
							public void onClick(View view) {
								MagazineFragment.refreshData = true;
								saveDraft();
							}
						}, null);
					}else{
						saveDraft();
					}
				} 
				else if(popupItem.getId()==1)
				{
					finish();
				}
			}
		});
	}
	
	/**
	 * Flattens the pictures of every page in page order, which is the order batchUpload pairs with
	 * its file list and showPage uses to hand out URLs.
	 */
	private List<PictureData> getPictureList(Magazine magazine) {
		List<PictureData> dataList = new ArrayList<PictureData>();
		for(int i=0; i<magazine.getPages().size(); ++i){
			dataList.addAll(magazine.getPages().get(i).getPicture());
		}
		return dataList;
	}
	
	/**
	 * Uploads local images one at a time on a background thread, waiting up to 10 seconds for each
	 * and posting progress. An empty or null list posts 100 at once, so showPage still runs.
	 */
	private void batchUpload(final List<String> pageImgList)
	{
		if (pageImgList == null || pageImgList.size() == 0) {
			getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOADNOTIFY, 100));
			return;
		}
		try {
			// Any exception while fetching the token is ignored and handled like a missing token
			// below.
			upload_token = UploadUtils.getUploadToken(this,"picture");
		} catch (Exception e) {}
		if(upload_token == null)
		{
			DialogUtils.showShortToast(this, "获取文件上传令牌失败");
			// Without a token nothing can be uploaded, so the editor closes.
			finish();
			return;
		}
		// Hidden while uploading; showPage makes it visible again.
		txt_page_title.setVisibility(View.GONE);
		
		final List<PictureData> pictureList = getPictureList(magazine); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Integer division: 3 files give 33, so progress reads 33, 66, 99 and then the
				// final 100; with more than 100 files every step is 0.
				int percent = 100/pageImgList.size();
				for(int i=0; i<pageImgList.size(); ++i){
					long timeVal = System.currentTimeMillis();
					// A random UUID without dashes, plus ".jpg", becomes the storage key.
					final String file = UUID.randomUUID().toString().trim().replaceAll("-", "") + ".jpg";
					// Reset under the same lock the completion callback takes, so a callback for
					// the previous key cannot overwrite the new status.
					synchronized(MagazineEditActivity.this){
						upkey = file;
						upstatus = null;
					}
					UploadManager uploadManager = new UploadManager();
					// The i-th path is cropped using the i-th picture's w and h, so both lists are
					// expected to be in the same order.
					PictureData pictureData = pictureList.get(i);
					uploadManager.put(getImageBytes(pageImgList.get(i), pictureData.w, pictureData.h), file, upload_token.getToken(), new UpCompletionHandler() {
	                    @Override
	                    public void complete(String key, ResponseInfo info, JSONObject response) {
	                    	synchronized(MagazineEditActivity.this){
	                    		// A completion for a key other than the one now awaited is stale
	                    		// and ignored.
	                    		if(!file.equals(upkey))
	                    			return;
	                    		if(info.isOK())
	                    			upstatus = "success";
	                    		else
	                    			upstatus = "failed";
	                    	}
	                    }}, null);
					// 等待上传结果，最多10秒
					while(System.currentTimeMillis() - timeVal < 10*1000){
						// Polls every 50 ms; if the status is still null after 10 seconds the file
						// counts as failed.
						if(upstatus != null)
							break;
						try {
							Thread.sleep(50);
						} catch (Exception e) {}
					}
					// Successful uploads add their URL, in upload order. A failed or timed-out
					// file adds null. showPage consumes this list from the front.
					if("success".equalsIgnoreCase(upstatus)){
						upfiles.add(upload_token.getBase() + file);
					}else{
						upfiles.add(null);
					}
					// Sent after every file, success or not, so the bar advances even on failures.
					getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOADNOTIFY, percent*(i+1)));
					// Asks for garbage collection after each image, whose bitmaps can be large.
					System.gc();
				}
				// Ensures 100 is reached even when percent times the count falls short, such as 99
				// for 3 files.
				getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOADNOTIFY, 100));
			}
		}).start();
	}
	
	/**
	 * Target size is 640 times wid by 1008 times hei; a value that does not parse keeps 640 for
	 * that side. Bounds are read first, then the file is decoded with a sample size, cropped to
	 * the target aspect ratio and turned into bytes.
	 */
	private byte[] getImageBytes(String pathName, String wid, String hei){
		int screenWidth = 640;
		try {
			screenWidth = (int) Math.round(640 * Double.parseDouble(wid));
		} catch (Exception e) {}
		int screenHeight = 640;
		try {
			screenHeight = (int) Math.round(1008 * Double.parseDouble(hei));
		} catch (Exception e) {}
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPurgeable = true;
		option.inInputShareable = true;
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, option);
		int sourceWidth = option.outWidth;
		int sourceHeight = option.outHeight;
		// The division is integer, so ratios are floored before Math.round. Example: a 3000x2000
		// file with wid and hei "0.5" gives a 320x504 target, ratios 9 and 3, and inSampleSize 3;
		// values of 0 or 1 mean no sampling to BitmapFactory.
		int rateWidth = Math.round(sourceWidth/screenWidth);
		int rateHeight = Math.round(sourceHeight/screenHeight);
		int inSampleSize = (rateWidth <= rateHeight) ? rateWidth : rateHeight;
		option.inJustDecodeBounds = false;
		option.inSampleSize = inSampleSize;
		Bitmap bm = BitmapFactory.decodeFile(pathName, option);
		Bitmap bitmap = null;
		// 按目标宽高比裁剪
		if(rateWidth <= rateHeight){
			// Here the image is tall for the target, so the full width is kept and the height is
			// cropped; the top offset is a quarter of the extra height, not half, so more of the
			// upper part is kept.
			int bw = bm.getWidth();
			int bh = Math.round((float)screenHeight/(float)screenWidth*bm.getWidth());
			int h = (bm.getHeight() - bh)/4;
			// The offset is clamped to 0 and the height cut so the crop stays inside the bitmap
			// when the image is shorter than the target ratio.
			h = (h < 0) ? 0 : h; 
			if(h + bh > bm.getHeight())
				bh = bm.getHeight() - h;
			bitmap = Bitmap.createBitmap(bm, 0, h, bw, bh, null, true);
		}else{
			// Here the image is wide for the target. Continuing the example, 3000x2000 decoded at
			// 1/3 is 1000x667, so bw = round(320/504 x 667) = 423 and the crop starts at x = (1000
			// - 423) / 2 = 288, centred.
			int bw = Math.round((float)screenWidth/(float)screenHeight*bm.getHeight());
			int bh = bm.getHeight();
			int w = (bm.getWidth() - bw)/2;
			w = (w < 0) ? 0 : w;
			if(w + bw > bm.getWidth())
				bw = bm.getWidth() - w;
			bitmap = Bitmap.createBitmap(bm, w, 0, bw, bh, null, true);
		}
		byte[] imgData = ImageUtils.bitmap2Bytes(bitmap);
        // Both bitmaps are recycled after the bytes are taken; createBitmap can return its source,
        // in which case the second check finds it already recycled.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
		return imgData; 
	}
	
	/**
	 * Opens WebpagePreview with the serialized magazine and the URL returned by publishing;
	 * "re-edit" is added only for a published magazine.
	 */
	private void magazinePreview(String url)
	{
		Intent intent = new Intent();
		intent.setClass(this,WebpagePreview.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "2");
		bundle.putSerializable("magazine", magazine);
		bundle.putString("path", url);
		bundle.putString("mid", magazine.getMid());
		bundle.putString("title", magazine.getTitle());
		bundle.putString("cover", magazine.getCover());
		if ("mine".equalsIgnoreCase(from)) {
			bundle.putBoolean("re-edit", true);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Sends the draft only when draft is true and closes the editor when the request callback
	 * fires; with no changes it closes at once.
	 */
	private void saveDraft() 
	{
		DialogUtils.showShortToast(MagazineEditActivity.this, "微杂志草稿保存中...");
		if (draft)
		{
			// An empty title is stored as "" so the field is not null in the JSON.
			if(StringUtils.isEmpty(magazine.getTitle())){
				magazine.setTitle("");
			}
			try
			{
				// The cover becomes the first picture of the first page that has any; if no page
				// has pictures the old cover stays, and an exception while reading, such as a null
				// list, gives an empty cover.
				for(int i=0; i<magazine.getPages().size(); ++i)
				{
					if(magazine.getPages().get(i).getPicture().size() > 0){
						magazine.setCover(magazine.getPages().get(i).getPicture().get(0).url);
						break;
					}
				}
			}
			catch(Exception e)
			{
				magazine.setCover("");
			}
			final PublishDynamicHandler handler = new PublishDynamicHandler();
			Bundle bundle = new Bundle();
			if (!StringUtils.isEmpty(magazine.getMid()))
				bundle.putString("mid", magazine.getMid());
			bundle.putString("flag", "0");
			bundle.putString("magazine", new Gson().toJson(magazine));
			handler.request(MagazineEditActivity.this, bundle, new BaseHandler.IRequestCallBack(){
				@Override
				public void doingCallBack() {
					finish();
				}});
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * Builds the same payload as saveDraft, whatever the draft flag says, then posts
	 * EVENT_PUBDRAFT with the handler one second after the request callback so handlerMessage can
	 * read its result.
	 */
	private void publishDraft()
	{
		DialogUtils.showShortToast(MagazineEditActivity.this, "草稿已保存，数据正在上传中，请稍后...");
		if(StringUtils.isEmpty(magazine.getTitle())){
			magazine.setTitle("");
		}
		try{
			for(int i=0; i<magazine.getPages().size(); ++i){
				if(magazine.getPages().get(i).getPicture().size() > 0){
					magazine.setCover(magazine.getPages().get(i).getPicture().get(0).url);
					break;
				}
			}
		}catch(Exception e){
			magazine.setCover("");
		}
		final PublishDynamicHandler handler = new PublishDynamicHandler();
		Bundle bundle = new Bundle();
		if (!StringUtils.isEmpty(magazine.getMid()))
			bundle.putString("mid", magazine.getMid());
		bundle.putString("flag", "0");
		bundle.putString("magazine", new Gson().toJson(magazine));
		handler.request(MagazineEditActivity.this, bundle , new BaseHandler.IRequestCallBack(){
			@Override
			public void doingCallBack() {
				getHandler().sendMessageDelayed(getHandler().obtainMessage(EVENT_PUBDRAFT, handler), 1000);
			}});
	}
		
	/**
	 * Back is consumed and routed to the save/discard menu instead of closing the editor.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			finished();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The chosen page returns through onActivityResult with REQUEST_ADD_PAGE.
	 */
	private void setToAddPage() 
	{
		Intent intent = new Intent(this, PageModeSelectActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("showtype", 2);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_ADD_PAGE);
	}
	
	/**
	 * The edited page returns under RESULT_PICTURE_SELECTED and replaces the page at its index.
	 */
	private void selectMultPicture(Page page){
		Intent intent = new Intent(this, MultPictureActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("mpage", page);
		intent.putExtras(bundle);
		startActivityForResult(intent, RESULT_PICTURE_SELECTED);
	}
	
	/**
	 * Fills the magazine according to "from". With no extras it returns true and leaves the
	 * magazine empty; any exception, such as a missing serialized object, shows a toast and
	 * returns false, and onCreate then closes the editor.
	 */
	private boolean getIntentData() 
	{
		try 
		{
			if(initflag)
				return true;
			if (getIntent().getExtras() != null) 
			{
				Bundle bundle = getIntent().getExtras();
				this.from = bundle.getString("from");
				if ("mine".equalsIgnoreCase(from) || "draft".equalsIgnoreCase(from) || "dynamic".equalsIgnoreCase(from)) {
					// Fields are copied into this activity's magazine, and every thumbnail is
					// cleared so initPageCover builds them again.
					Magazine temp = (Magazine) bundle.getSerializable("magazine");
					magazine.setCover(temp.getCover());
					magazine.setTitle(temp.getTitle());
					magazine.setBgMusic(temp.getBgMusic());
					magazine.setStyle(temp.getStyle());
					magazine.setActivity(temp.getActivity());
					magazine.setTag(temp.getTag());
					magazine.setMid(temp.getMid());
					for(int i=0; i<temp.getPages().size(); ++i){
						Page page = temp.getPages().get(i);
						page.setThumbnail(null);
						magazine.addPage(page);
					}
					mPageData = magazine.getPage(0);
				} else if ("multipage".equalsIgnoreCase(from)) {
					MultiPageData mpd = (MultiPageData) bundle.getSerializable("multipage");
					magazine.setTitle(mpd.title);
					magazine.setBgMusic(mpd.bgmusic);
					for(int i=0; i<mpd.pageDataList.size(); ++i){
						magazine.addPage(mpd.pageDataList.get(i));
					}
					
					// With a share_list, the pages' pictures are uploaded first and mPageData
					// stays null until showPage sets it, so no page view is built in the meantime.
					if(getIntent().getSerializableExtra("share_list") != null){
						@SuppressWarnings("unchecked")
						List<String> upList = (ArrayList<String>)getIntent().getSerializableExtra("share_list");
						pBar = new ProgressDialog(this);
						pBar.setCancelable(false);
						pBar.setCanceledOnTouchOutside(false);
						pBar.setTitle("进度提示");
						pBar.setMessage("图片上传中请稍候...");
						pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pBar.show();
						batchUpload(upList);
					}else{
						mPageData = magazine.getPage(0);
					}
				} else if ("singlepage".equalsIgnoreCase(from)) {
					// A null page leaves the magazine empty but still counts as success.
					PageData pd = (PageData) getIntent().getExtras().getSerializable("page");
					if(pd != null){
						mPageData = magazine.addPage(pd);
					}
				} else {
					DialogUtils.showShortToast(MagazineEditActivity.this, "参数类型错误");
					return false;
				}
			}
			return true;
		} catch (Exception e) 
		{
			DialogUtils.showShortToast(MagazineEditActivity.this, "参数获取错误");
			return false;
		}
	}

	/**
	 * Views and the guide overlay are set up before reading the intent, because the batch upload
	 * started from there uses txt_page_title.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(!initflag){
			setContentView(R.layout.activity_magazine_edit);
			res = getResources();
			initView();
			initCuePage();
			instance = this;
	    	if (!getIntentData())
	    		finish();
	    	else {
	    		flag = false;
	    		initflag = true;
	    	}
		}
    }
	
	/**
	 * Guide overlay shown until the user ticks its checkbox: each tap steps from the first image
	 * to the second, then to the third with its button row, and the button hides it and, if
	 * ticked, stores cue_again=false.
	 */
	@SuppressWarnings("deprecation")
	private void initCuePage(){
		final SharedPreferences sp = getSharedPreferences("cachedata", MODE_PRIVATE);
		boolean showCue = sp.getBoolean("cue_again", true);
		if(showCue){
			rly_cue_pages.setVisibility(View.VISIBLE);
			rly_cue_pages.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ImageView img1 = (ImageView) findViewById(R.id.magazine_cue_img1);
					ImageView img2 = (ImageView) findViewById(R.id.magazine_cue_img2);
					if(img1.getVisibility() == View.VISIBLE){
						img1.setVisibility(View.GONE);
						img2.setVisibility(View.VISIBLE);
					}else if(img2.getVisibility() == View.VISIBLE){
						ImageView img3 = (ImageView) findViewById(R.id.magazine_cue_img3);
						LinearLayout layout = (LinearLayout) findViewById(R.id.magazine_cue_layout);
						img2.setVisibility(View.GONE);
						img3.setVisibility(View.VISIBLE);
						layout.setVisibility(View.VISIBLE);
					}
				}
			});
			Button button = (Button) findViewById(R.id.magazine_cue_button);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox) findViewById(R.id.magazine_cue_checked);
					if(checkbox.isChecked()){
						Editor edit = sp.edit();
						edit.putBoolean("cue_again", false);
						edit.commit();
					}
					rly_cue_pages.setVisibility(View.GONE);
				}
			});
		}else{
			rly_cue_pages.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binds the toolbar views and routes their clicks to clickListener.
	 */
	private void initView() 
	{
		btn_back = (GobackView) findViewById(R.id.magazine_edit_back);
		btn_back.setTextId(R.string.back_and_save);
		btn_preview = (GobackView) findViewById(R.id.magazine_edit_preview);
		btn_preview.setBtnIds(R.drawable.edit_review, R.drawable.edit_review_click, R.string.magazine_edit_preview);
		img_insert = (ImageView) findViewById(R.id.magazine_edit_insert);
		img_menu = (ImageView) findViewById(R.id.magazine_edit_menu);
		img_sort = (ImageView) findViewById(R.id.magazine_edit_sort);
		txt_page_title = (TextView) findViewById(R.id.magazine_edit_title);
		rly_page_bottom = (RelativeLayout) findViewById(R.id.magazine_edit_bottom);
		rl_page_sort = (RelativeLayout) findViewById(R.id.rl_fragment_pagesortview);
		rly_cue_pages = (RelativeLayout) findViewById(R.id.magazine_cue_pages);
		
		btn_back.setOnClickListener(clickListener);
		btn_preview.setOnClickListener(clickListener);
		img_insert.setOnClickListener(clickListener);
		img_menu.setOnClickListener(clickListener);
		img_sort.setOnClickListener(clickListener);
	}

	/**
	 * Runs again after every child activity returns, so the page view is rebuilt, the sort
	 * fragment is re-added if its panel is open, and the page count is refreshed.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		initPageView();
		if(rl_page_sort.getVisibility() == View.VISIBLE)
			showPageSortView();
		setViewTitleText();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// Crop result: resultCode is not checked, only that data is present.
			case 0://上传裁剪后的图片
				if(data != null) 
				{
					try 
					{
						String fileName = UUID.randomUUID().toString()
								.toLowerCase().replaceAll("-", "")
								+ ".jpg";
						// On Honeycomb and later the cropped image is read from the file at
						// ImageUtils.getProtraitPath(); on older versions it comes as a Bitmap in
						// the "data" extra.
						if (VersionUtils.hasHoneycomb()) 
						{
							final String photoPath = ImageUtils.getProtraitPath();
							ImageUtils.scanPhoto(this, photoPath);
							Bitmap bitmap = BitmapFactory
									.decodeFile(ImageUtils.getProtraitPath());
							uploadPicture(fileName, bitmap);
						} 
						else
						{
							Bundle extras = data.getExtras();
							if (extras != null) 
							{
								Bitmap bitmap = extras.getParcelable("data");
								uploadPicture(fileName, bitmap);
							}
						}
					}
					catch (Exception e) 
					{
						LogUtils.e(null, "图片上传失败", e);
						DialogUtils.showLongToast(this,"图片上传失败("+e.getMessage()+")");
					}
				}
				break;
			case 1://拍照后裁剪图片
				if(resultCode == RESULT_OK) 
				{
					// The crop URI kept by ImageUtils is preferred; the returned data URI is only
					// a fallback.
					Uri uri = ImageUtils.getCropUri();
					if(uri==null && data!=null)
					{
						uri = data.getData();
					}
					if(uri == null)
					{
						DialogUtils.showShortToast(this, "图片获取失败");
						break;
					}
					if(callback != null)
					{
						// Request code 0 sends the crop result to the first case; aspect ratio and
						// output size both come from the callback.
						ImageUtils.startActionCrop(this, 0, uri, callback.width, callback.height, callback.width, callback.height);
					}
					else
					{
						DialogUtils.showShortToast(this, "回调处理不能为空");
					}
				}
				break;
			case 2://相册选择后裁剪图片
				if(resultCode == RESULT_OK) 
				{
					if(data.getExtras() != null && data.getExtras().getSerializable("share_list") != null)
					{
						@SuppressWarnings("unchecked")
						List<String> selectedList = (ArrayList<String>) data.getExtras().getSerializable("share_list");
						// Only the first path is used; the album is opened with a maximum of one
						// selection.
						File file = new File(selectedList.get(0));
						if(callback != null)
						{
							ImageUtils.startActionCrop(this, 0, Uri.fromFile(file), callback.width, callback.height, callback.width, callback.height);
						}
						else
						{
							DialogUtils.showShortToast(this, "回调处理不能为空");
						}
					}
					else
					{
						DialogUtils.showShortToast(this, "图片获取失败");
					}
				}
				break;
			case REQUEST_ADD_PAGE://添加页面
				if(data != null && data.getExtras() != null){
					PageData pageData = (PageData) data.getExtras().getSerializable("page");
					// The new page becomes the current one and the editor is marked as changed.
					mPageData = magazine.addPage(pageData);
					getHandler().sendEmptyMessage(EVENT_REFRESHVIEW);
					draft = true;
				}
				break;
			case RESULT_MUSIC_SELECTED:
				Uri uri = (data == null) ? null : data.getData();
				if(uri != null){
					try{
						// Any exception here, including a menu that was never opened, ends in the
						// failure toast.
						pop_menu.localMusicSelected(uri);
					}catch(Exception e){
						DialogUtils.showShortToast(this, "音乐选择失败");
					}
				}
				break;
			case RESULT_PICTURE_SELECTED:
				if(data != null && data.getExtras() != null){
					Page page = (Page) data.getExtras().getSerializable("page");
					if(page != null){
						// The returned page replaces the one at its own index and becomes current.
						magazine.setPage(page.getIndex(), page);
						setPageData(page);
						mPageData = magazine.getPage(page.getIndex());
						getHandler().sendEmptyMessage(EVENT_REFRESHVIEW);
						draft = true;
					}
				}
				break;
		}
	}
	
	/**
	 * Returns true only when no thumbnail run is active and every page has a thumbnail. Otherwise
	 * it returns false, starting a background run when pages are missing thumbnails, which opens
	 * the sort panel through EVENT_SHOWSORT.
	 */
	private boolean initPageCover(){
		if(!flag){
			final List<Page> coverPageList = new ArrayList<Page>();
			for(int i=0; i<magazine.getPages().size(); ++i){
				if(StringUtils.isEmpty(magazine.getPages().get(i).getThumbnail())){
					coverPageList.add(magazine.getPages().get(i));
				}
			}
			if(coverPageList.size() > 0){
				flag = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Progress per page. Example: 4 pages give 25, and the pages are tagged 0,
						// 25, 50 and 100; the last is always 100.
						int percent = 100/coverPageList.size();
						Page page = null;
						for(int i=0; i<coverPageList.size(); ++i){
							long timeVal = System.currentTimeMillis();
							GenerateSort gs = new GenerateSort();
							gs.page = coverPageList.get(i);
							if(i == coverPageList.size()-1)
								gs.percent = 100;
							else
								gs.percent = percent * i;
							// 等待上一页缩略图生成，最多10秒
							while(System.currentTimeMillis() - timeVal < 10*1000){
								// Before posting the next page, waits up to 10 seconds, in 500 ms
								// steps, for the previous page to get a thumbnail; the first page
								// has no predecessor and goes at once.
								if(page==null || !StringUtils.isEmpty(page.getThumbnail()))
									break;
								try {
									Thread.sleep(500);
								} catch (Exception e) {}
							}
							getHandler().sendMessage(getHandler().obtainMessage(EVENT_GENERATESORT, gs));						
							page = gs.page;
						}
						long timeVal = System.currentTimeMillis();
						boolean shown = false;
						// Waits up to 10 seconds for the last page's thumbnail; if it never
						// appears the panel stays closed and flag is cleared so the user can try
						// again.
						while(System.currentTimeMillis() - timeVal < 10*1000){
							if(StringUtils.isEmpty(coverPageList.get(coverPageList.size()-1).getThumbnail())){
								try {
									Thread.sleep(500);
								} catch (Exception e) {}
							}else{
								getHandler().sendEmptyMessage(EVENT_SHOWSORT);
								shown = true;
								break;
							}
						}
						if(!shown)
							flag = false;
					}
				}).start();
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The fragment is created once, from the first non-null page, and reused; later page changes
	 * reach it through setPage and handler messages.
	 */
	private void initPageView()
	{
		if(mPageData != null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(pvFragment == null)
			{
				pvFragment = PageViewFragment.getInstance( mPageData);
			}
			ft.replace (R.id.rl_fragment_pageview, pvFragment);
			ft.commitAllowingStateLoss();
		}
	}
	
	private void setViewTitleText()
	{
		if(mPageData != null)
		{
			// Example: the first page of three gives "1 / 3", inserted into the
			// magazine_edit_title string.
			String page = (mPageData.getIndex()+1) + " / " + magazine.getPages().size();
			String text = String.format(res.getString(R.string.magazine_edit_title), page);
			txt_page_title.setText(text);
		}
	}
	
	/**
	 * Uploads one picture under fileName with a fresh token and shows progress; on success the
	 * callback receives the token's base plus fileName, and on failure only a toast is shown.
	 */
	private void uploadPicture(final String fileName, Bitmap bitmap) 
	{
		try 
		{
			upload_token = UploadUtils.getUploadToken(MagazineEditActivity.this,"picture");
			if(upload_token == null)
			{
				DialogUtils.showShortToast(this, "TOKEN获取失败");
				return;
			}
		}
		catch (Exception e) {
			DialogUtils.showShortToast(this, "TOKEN获取失败("+e.getMessage()+")");
			return;
		}
		
		if(callback == null)
		{
			DialogUtils.showShortToast(this, "回调处理不能为空");
		}
		
		showProgress();
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(ImageUtils.bitmap2Bytes(bitmap), fileName, upload_token.getToken(), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
            	dismissDialog();
            	if(!info.isOK()){
            		DialogUtils.showShortToast(MagazineEditActivity.this, "图片上传失败");
            	}else{
            		callback.onSuccess(upload_token.getBase() + fileName);
            		LogUtils.d(null, "upload success("+fileName+")");
            	}
            }}, null);
	}
	
	/**
	 * Uploads the music file on a new thread; both outcomes post EVENT_MUSIC_UPLOAD, which closes
	 * the progress shown by EVENT_ADDMUSIC. Only success stores the URL as the background music.
	 */
	private void uploadMusic(String path){
		final String bgPath = path;
		new Thread(new Runnable(){
			@Override
			public void run() {
				UploadPic2QiNiu.getInstance().uploadImage(bgPath, new UploadPic2QiNiu.QiniuUploadUitlsListener() {
			        @Override
			        public void onError(int errorCode, String msg) {
			        	MagazineEditActivity.this.runOnUiThread(new Runnable() {
			        		@Override
			        		public void run() {
			        			DialogUtils.showShortToast(MagazineEditActivity.this, "音乐上传失败，请重试");
			        		}
			        	});
			        	getHandler().sendEmptyMessage(EVENT_MUSIC_UPLOAD);
			        }
			        @Override
			        public void onSucess(String imgUrl) {
			        	magazine.setBgMusic(imgUrl);
			        	getHandler().sendEmptyMessage(EVENT_MUSIC_UPLOAD);
			        }
					@Override
					public void onProgress(int progress) {}});
			}
		}).start();
	}
	
	/**
	 * Lets views see every touch the activity dispatches, before normal dispatch.
	 */
	public interface MyOntouchListener
	{
		public abstract void onTouchEvent( MotionEvent event);
	}
	
	private ArrayList<MyOntouchListener> touchListeners = new ArrayList<MyOntouchListener>();
	
	/**
	 * Adding an already registered listener, compared with equals, does nothing.
	 */
	public void registerListener(MyOntouchListener myOntouchListener)
	{
		if(touchListeners.indexOf(myOntouchListener)<0)
		{
			touchListeners.add(myOntouchListener);
		}
	}
	
	public void unRegisterListener(MyOntouchListener myOntouchListener)
	{
		if(touchListeners.indexOf(myOntouchListener)>=0)
		{
			touchListeners.remove(myOntouchListener);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return super.onTouchEvent(ev);
	}

	/**
	 * Every listener is told of the event, but none can consume it; normal dispatch always
	 * follows.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		for(MyOntouchListener listener:touchListeners)
		{
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Carries a page and its progress percent from the thumbnail thread to EVENT_GENERATESORT.
	 */
	public class GenerateSort{
		public Page page;
		public int percent;
	}

	/**
	 * Runs the events posted by background threads, popups and fragments. The edit events write to
	 * mPageData, so they expect a current page.
	 */
	@Override
	public void handlerMessage(Message msg)
	{
		switch (msg.what) {
			case EVENT_SETBG:{
				String color = msg.getData().getString("color");
				mPageData.setBgcolor(color);
				draft = true;
				if(pvFragment != null)
				{
					pvFragment.setPage(mPageData);
					pvFragment.getHandler().sendEmptyMessage(PageViewFragment.REFRESH_BGCOLOR);
				}
				break;
			}
			// Applies the effect strings and resets animation to 0; no view refresh is requested
			// here.
			case EVENT_ADDEFFECT:{
				String tumo = msg.getData().getString("tumo");
				String footfg = msg.getData().getString("footfg");
				String footbg = msg.getData().getString("footbg");
				mPageData.setTumo(tumo);
				mPageData.setFootfg(footfg);
				mPageData.setFootbg(footbg);
				mPageData.setAnimation(0);
				draft = true;
				break;
			}
			case EVENT_ADDMUSIC:{
				// An empty "base" means "url" must be uploaded first and is stored only when that
				// succeeds; otherwise "url" is stored directly.
				String mid = msg.getData().getString("base");
				String path = msg.getData().getString("url");
				if(StringUtils.isEmpty(mid)){
					showProgress();
					uploadMusic(path);
				}else{
					magazine.setBgMusic(path); 
				}
				draft = true;
				break;
			}
			case EVENT_MUSIC_UPLOAD:{
				dismissDialog();
				break;
			}
			// Pushes the current page into the fragment and updates the title; nothing happens
			// before the fragment exists.
			case EVENT_REFRESHVIEW:{
				if(pvFragment != null)
				{
					pvFragment.setPage(mPageData);
					pvFragment.getHandler().sendEmptyMessage(PageViewFragment.INIT_VIEW);
					setViewTitleText();
				}
				break;
			}
			case EVENT_GENERATESORT:{
				GenerateSort gs = (GenerateSort) msg.obj;
				if(gs.page != null){
					setPageData(gs.page);
					getHandler().sendEmptyMessage(EVENT_REFRESHVIEW);
					// The first page of a run is tagged 0, so this toast appears once per run.
					if(gs.percent == 0){
						DialogUtils.showShortToast(MagazineEditActivity.this, "缩略图生成中请稍候...");
					}
				}
				break;
			}
			// Opens the panel once thumbnails exist and lets initPageCover start again later.
			case EVENT_SHOWSORT:{
				rl_page_sort.setVisibility(View.VISIBLE);
				showPageSortView();
				pvFragment.isObserver = true;
				pvFragment.getHandler().sendEmptyMessage(PageViewFragment.REFRESH_VIEW);
				flag = false;
				break;
			}
			case EVENT_REFRESHTITLE:{
				setViewTitleText();
				break;
			}
			case EVENT_MULTPICTURE:{
				selectMultPicture(mPageData);
				break;
			}
			case EVENT_PUBDRAFT:{
				PublishDynamicHandler handler = (PublishDynamicHandler) msg.obj;
				if(!StringUtils.isEmpty(handler.getErrorMsg())){
					DialogUtils.showLongToast(this, handler.getErrorMsg());
				}else{
					// Keeping the returned mid makes later saves update the same magazine;
					// clearing draft makes a later back-and-save close without another request.
					magazine.setMid(handler.getMid());
					magazinePreview(handler.getUrl());
					draft = false;
				}
				break;
			}
			case EVENT_UPLOADNOTIFY:{
				int progress = (Integer) msg.obj;
				if(pBar != null){
					pBar.setProgress(progress);
					// Only the first 100 acts, because pBar is then null. Example: with one file,
					// percent is 100, so the first message closes the dialog and the final 100 is
					// ignored.
					if(progress == 100){
						pBar.cancel();
						pBar = null;
						showPage();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Hands out upfiles from the front, page by page and picture by picture; a null entry keeps
	 * the picture's old URL. Example: pages holding 2 and 1 pictures with [a, null, c] give a,
	 * unchanged, c. Each page that receives entries has its thumbnail cleared.
	 */
	private void showPage(){
		try{
			// 按顺序将上传后的地址填回各页图片
			for(int k=0; k<magazine.getPages().size(); ++k){
				if(upfiles.size() != 0){
					List<PictureData> listData = magazine.getPages().get(k).getPicture();
					for(int i=0; i<listData.size(); ++i){
						if(upfiles.size() != 0){
							String upurl = upfiles.remove(0);
							if(upurl != null)
								listData.get(i).url = upurl;
						}else
							break;
					}
					magazine.getPages().get(k).setThumbnail(null);
				}else{
					// Once the list is used up, the remaining pages keep their URLs and
					// thumbnails.
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		txt_page_title.setVisibility(View.VISIBLE);
		// The first page becomes current, which also builds the page view that was skipped during
		// upload.
		mPageData = magazine.getPage(0);
		initPageView();
		setViewTitleText();
	}
	
	public Magazine getMagazine() {
		return magazine;
	}

	public Page getPageData() {
		return mPageData;
	}

	/**
	 * Only replaces the reference; callers send EVENT_REFRESHVIEW to update the view.
	 */
	public void setPageData(Page pageData) {
		this.mPageData = pageData;
	}
	
	/**
	 * Picks a cover: with no PictureData, success goes to the menu's coverSelected; while the
	 * chooser is open, closing it calls coverDisplay once and then removes the listener.
	 */
	public void selectCover(final ImageView picture, DisplayImageOptions options, int weight, int height){
		selectPicture(null, picture, options, weight, height);
		if(mPopup != null && mPopup.isShowing()){
			mPopup.setOnDismissListener(new OnPopupDismissListener() {
				@Override
				public void onDismiss() {
					pop_menu.coverDisplay();
					mPopup.setOnDismissListener((OnPopupDismissListener)null);
				}});
		}
	}
	
	/**
	 * Installs a callback sized by weight and height, then opens the album/camera chooser. On
	 * success a picture's URL is replaced and the fragment is asked, 500 ms later, for the sort
	 * bitmap; without a picture the URI goes to the menu as the cover.
	 */
	public void selectPicture(final PictureData pictureData, final ImageView picture, final DisplayImageOptions options, final int weight, final int height)
	{
		this.callback = new PictureCallback(weight, height) 
		{
			@Override
			public void onSuccess(String uri)
			{
				if(StringUtils.isEmpty(uri))
					return;
				if(pictureData != null){
					pictureData.url = uri;
					if(pvFragment != null){
						showProgress();
						pvFragment.getHandler().sendEmptyMessageDelayed(PageViewFragment.GET_SORT_BITMAP, 500);
					}
				}else{
					if(pop_menu != null){
						pop_menu.coverSelected(uri);
					}
				}
				// this.width and this.height are the callback's own fields, so the thumbnail URL
				// uses the size passed to selectPicture.
				String url_thumb = uri + ImageUtils.getCustomImageUrl(this.width, this.height);
				ImageLoader.getInstance().displayImage(url_thumb, picture, options);
				draft = true;
			}
			@Override
			public void onFailed(String reason) {}
		};
		String[] items = null;
		items = new String[]{"相册图片", "直接拍照"};
		imageChooseItem(picture, items);
	}
	
	/**
	 * Shows nothing unless a callback is set. Item 0 opens the album with request code 2 and
	 * exactly one picture; item 1 opens the camera with request code 1, and both lead to the crop
	 * step.
	 */
	private void imageChooseItem(View v, final String[] items)
	{
		if(callback != null)
		{
			ArrayList<ActionPopupItem> mActionItems = new ArrayList<ActionPopupItem>();

			int count = items.length;
			for(int i=0; i<count; i++)
			{
				ActionPopupItem item = new ActionPopupItem();
				item.setTitle(items[i]);
				item.setId(i);
				mActionItems.add(item);
			}
			
			if(mPopup != null && mPopup.isShowing())
			{
				mPopup.dismiss();
			}

			mPopup = new ActionPopup(this);
			mPopup.show(v, mActionItems);
			mPopup.setOnItemClickListener(new ActionPopupItemClickListener()
			{
				@Override
				public void onClick(View v, ActionPopupItem popupItem)
				{
					if(popupItem.getId() == 0)
					{
						Intent intent = new Intent(MagazineEditActivity.this, PictureSelectActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("from", 30);
						bundle.putInt("min_counts", 1);
						bundle.putInt("max_counts", 1);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					else if(popupItem.getId() == 1)
					{
						ImageUtils.startActionCamera(MagazineEditActivity.this, 1);
					}
				}
			});
		}
	}
	
	/**
	 * Size used for both the crop and the thumbnail URL; the only constructor always sets it from
	 * its arguments.
	 */
	public abstract class PictureCallback
	{
		public int width = 640;
		public int height = 360;
		
		PictureCallback(int width, int height){
			this.width = width;
			this.height = height;
		}
		
		public abstract void onSuccess(String uri);
		public abstract void onFailed(String reason);
	}
}
