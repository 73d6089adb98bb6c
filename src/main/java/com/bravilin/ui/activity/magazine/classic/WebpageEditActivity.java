/*
 * Runs the editor for a classic picture magazine: a cover image, further pages that each pair an
 * image with a caption, and a closing text. The content is loaded either from a MagazineClassic
 * passed in the intent or from a list of image paths. Each page is an ImageItem that owns its
 * views, and its index must match its slot in imageItems, so insert and remove shift the other
 * items' indexes. Pickers, the photo editor and the background chooser report back through
 * onActivityResult, and most background work posts its results to handlerMessage. Saving or
 * previewing runs prepare, then batchUpload, then publishDraft: local images are uploaded, their
 * URLs are rewritten and the magazine is sent as JSON.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.lz.R;
import com.lz.beauty.BeautyManager;
import com.lz.beauty.MeituFolderSelectActivity;
import com.lz.imageview.ImageUtils2;
import com.lz.view.ActionPopup;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.bravilin.BaseActivity;
import com.bravilin.data.magazine.classic.BackgroundImage;
import com.bravilin.data.magazine.classic.MagazineClassic;
import com.bravilin.data.magazine.classic.MagazineCover;
import com.bravilin.data.magazine.classic.MagazineCoverImage;
import com.bravilin.data.magazine.classic.MagazinePage;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.WebpageShare;
import com.bravilin.ui.fragment.mycenter.MagazineFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineMusicHandler;
import com.bravilin.ui.handler.PublishClassicHandler;
import com.bravilin.ui.popup.AddMusicPopup;
import com.bravilin.ui.popup.MagazineMenuPopup;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StorageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UploadUtils;
import com.bravilin.view.GobackView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebpageEditActivity extends BaseActivity {
	private static final int EVENT_REFRESH = 10000;
	private static final int RESULT_MUSIC_DATA = 1050;
	/**
	 * The most recently created editor; onDestroy clears it only while it still points at that
	 * instance.
	 */
	public static WebpageEditActivity instance;
	
	/**
	 * Passed both to the CDS init service in onCreate and to the editor intent in imgEdit.
	 */
	private static final String API_SECRET = "YOUR_AVIARY_API_SECRET";
	private static final int REQUEST_CLASSIC = 30000;
	//删除图片的按钮ID
	private static final int deleteView_id = 604;
	//替换图片的按钮ID
	private static final int replaceView_id = 603;
	//插入图片的按钮ID
	private static final int insertView_id = 602;
	/**
	 * Fixed view ids that createItem gives to every page item. Each item's buttons use that item's
	 * own listener, and RelativeLayout rules resolve within the item's own row, so the repeated
	 * ids do not collide.
	 */
	private static final int editView_id = 606;
	private static final int rotateView_id = 605;
	private static final int bold_id = 607;
	GobackView back;
	ScrollView scrollView;
	LinearLayout colorpageLayout;
	TextView textView;
	ImageView share_webpage_cover,backgroundImageView,addPic;
	EditText title, editorView,endView;
	/**
	 * Ordered items, where position 0 is the cover. Each item's index field must equal its
	 * position here, because the click handlers pass that index to insert, remove and the result
	 * handlers.
	 */
	ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
	//页面的滑动距离
	float distance = 0;
	boolean moveListen = false;
	//页面的高度
	float height = 0,width=0;
	private File mGalleryFolder;
	private static final int EVENT_UPLOADNOTIFY = 20000;
	//为true时onResume不刷新图片
	boolean noRefresh = true;
	//判断当前WebpageEdit是否是活动状态
	boolean isActive = true;
	//封面图片是否处于替换状态
	int firstreplace=0;
	//草稿保存状态标记
	boolean isDraft = false;
	
	/**
	 * Right padding of the cover image, copied onto each page image so page images leave the same
	 * room for the button column.
	 */
	int rightWidth = 0;
	/**
	 * Chosen background swatch, 0 to 3, shown as the pressed swatch whenever the panel is opened.
	 */
	int currentback = 0;
	/**
	 * Key of the last background picked in ClassicalBackground; "defaults" hides the background
	 * image view.
	 */
	String current = "defaults";
	/**
	 * Time of the last rotation; rotate taps within 2000 ms of it are ignored.
	 */
	long roate = 0;
	/**
	 * Upload progress dialog, or null when none is shown, so progress messages that arrive later
	 * are dropped.
	 */
	MyProgressDialog pBar = null;
	String upstatus = "";
	UploadUtils.UploadToken upload_token = null;
	private static final int COVER_TEXT = 1;
	private static final int PIC_TEXT = 2;
	/**
	 * Keys (item indexes as strings) of the images whose upload failed in the last batch.
	 */
	List<String> upfailed = new ArrayList<String>();
	// This is where edited image will be saved
	String mOutputFilePath;
	/**
	 * Set by the progress dialog's cancel button and checked by the upload loop before each image
	 * is sent.
	 */
	boolean cancel = false;
	/**
	 * Index of the item handed to the photo editor, read back when REQUEST_EDIT_IMAGE returns.
	 */
	int position;
	ActionPopup mPopup = null;
	MagazineClassic magazine;
	/**
	 * True when the save started from the back menu, so a successful publish finishes the
	 * activity; false for a preview, which opens WebpagePreview instead.
	 */
	boolean quit = false;
	/**
	 * "mine" means one of the user's existing magazines is being edited, which changes the menu
	 * labels and adds confirmation dialogs.
	 */
	String from = "";
	/**
	 * Largest width or height, in pixels, that a bitmap keeps before upload; bitmap2Bytes scales
	 * larger images down to fit.
	 */
	private static final int bitmap_bytes = 1000;
	RelativeLayout share_webpage_add_music_rl,share_webpage_add_flash_rl,share_webpage_review_rl;
	LinearLayout linear2;
	private AddMusicPopup musicPopup;
	/**
	 * Builds the starting items. With a magazine extra, loadDraft creates the items from the
	 * magazine's cover and pages. Without one, a fresh MagazineClassic is made and an item is
	 * created for each path in "share_list", with the first becoming the cover. In both cases the
	 * add control is hidden once there are 30 or more items. Page items go at getChildCount() - 1,
	 * just before the last child of colorpageLayout.
	 */
	private void loadViews() throws JSONException {
		ArrayList<String> thumbList = new ArrayList<String>();
		List<String> imagesList = new ArrayList<String>();
		if(getIntent() != null) {
			from = getIntent().getStringExtra("from");
			magazine = (MagazineClassic) getIntent().getSerializableExtra("magazine");
			if(magazine != null) {
				imagesList.add(magazine.getCover().getImg().getUrl());
				if(magazine.getPages() != null && magazine.getPages().size() > 0) {
					List<MagazinePage> pages = magazine.getPages();
					for (int i = 0; i < pages.size(); i++) {
						imagesList.add(pages.get(i).getUrl());
					}
				}
			} else {
				position = getIntent().getIntExtra("position", 0);
				imagesList = (ArrayList<String>) getIntent().getSerializableExtra("share_list");
			}

			for (int i = 0; i < imagesList.size(); i++) {
				thumbList.add(imagesList.get(i));
			}
		}
		
		// textView must be found before any ImageItem is built, because the cover item's
		// constructor hides it.
		textView = (TextView)findViewById(R.id.share_webpage_cover_text);
		if(magazine != null) {
			colorpageLayout.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			LinearLayout add_layout=(LinearLayout) findViewById(R.id.webpage_add_layout);
			loadDraft();
			if(imageItems.size()>=30)
			{
				add_layout.setVisibility(View.GONE);
			}else
			{
				add_layout.setVisibility(View.VISIBLE);
			}
		} else {
			magazine = new MagazineClassic();
			// With no images the page area is hidden and the cover hint shows, which leaves the
			// cover click in listener1 as the way to choose a first image.
			if(thumbList.size() < 1) {
				colorpageLayout.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
			} else {
				colorpageLayout.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
				LinearLayout add_layout=(LinearLayout) findViewById(R.id.webpage_add_layout);
				if(thumbList.size()>=30)
				{
					add_layout.setVisibility(View.GONE);
				}else
				{
					add_layout.setVisibility(View.VISIBLE);	
				}
				for (int i = 0; i < thumbList.size(); i++) {
					ImageItem item = new ImageItem(thumbList.get(i), i, "", null, colorpageLayout.getChildCount() - 1, -1);
					imageItems.add(item);
				}
			}
		}
	}
	// 插入
	private void insert(int position, String url) {
		
		// Items at or after position first get their index raised by one, so once the new item is
		// added every index again equals its list slot. The view slot is getChildCount() - (size +
		// 1 - position): appending (position == size) gives getChildCount() - 1, as elsewhere, and
		// each step earlier moves one slot up. With 3 items and position 2, the view goes at
		// getChildCount() - 2, in front of the view of the item that moves to index 3.
		for (int i = imageItems.size() - 1; i >= position; i--) {
			imageItems.get(i).insert();
		}

		ImageItem item = new ImageItem(url, position, "", null, colorpageLayout.getChildCount() - (imageItems.size() + 1 - position), -1);
		imageItems.add(position, item);
		// This only hides the add control; the insert button checks the count of 30 on its own.
		if(imageItems.size()>=30)
		{
			LinearLayout add_layout=(LinearLayout) findViewById(R.id.webpage_add_layout);
			add_layout.setVisibility(View.GONE);	
		}
	}
	// 删除
	private void remove(int position) {
		// Before deleting, the item's caption is moved so it is not lost. It is placed in front of
		// the next item's caption, or in front of the closing text for the last item, with a
		// newline between when the receiver already has text. For example, removing a caption "A"
		// before a page reading "B" leaves that page reading "A\nB". Then the view is detached,
		// later indexes drop by one and refresh reloads the images now in view.
		ImageItem item = imageItems.get(position);
		
		String temp = imageItems.get(position).content.getText().toString();
		if(!TextUtils.isEmpty(temp)) {
			try {
				if(position < imageItems.size() - 1) {
					String temp1 = imageItems.get(position + 1).content.getText().toString();
					if(!TextUtils.isEmpty(temp1)) {
						temp = temp + "\n";
					}
					imageItems.get(position + 1).content.setText(temp + temp1);
				} else {
					String temp1 = endView.getText().toString();
					if(!TextUtils.isEmpty(temp1)) {
						temp = temp + "\n";
					}
					endView.setText(temp + temp1);
				}
			}catch (Exception e) {
				
			}
		}
		
		item.thisRemove();

		// Starts at position + 1 because the removed item is still in the list at this point.
		for (int i = position + 1; i < imageItems.size(); i++) {
			imageItems.get(i).othersRemove();
		}
		imageItems.remove(position);
		
		// The count equals 29 only right after dropping below the cap of 30, so the add control
		// reappears at that moment.
		if(imageItems.size()==29)
		{
			LinearLayout add_layout=(LinearLayout) findViewById(R.id.webpage_add_layout);
			add_layout.setVisibility(View.VISIBLE);	
		}
		
		refresh();
	}

	/**
	 * Handles the back button, the cover image and the add button. The cover opens the picker only
	 * while there are no items. Its result comes back as REQUEST_SELECT_IMAGE at position 0 and,
	 * with firstreplace at 0, becomes the cover. The add button passes the current item count as
	 * position, so the result is appended.
	 */
	OnClickListener listener1 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_share_back:
				back();
				break;
			case R.id.share_webpage_cover:
				if(imageItems.size()==0){
				//尚无图片时选择封面图片
				share_webpage_cover.setFocusable(true);
				share_webpage_cover.setFocusableInTouchMode(true);
				
				share_webpage_cover.requestFocus();
				Intent tempint = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
				Bundle tempbundle = new Bundle();
				tempbundle.putString(BeautyManager.KEY_FROM, BeautyManager.FROM_WEBPAGE);
				tempbundle.putInt("intentFlag", 0);	
				tempint.putExtras(tempbundle);
				
				startActivityForResult(tempint, BeautyManager.REQUEST_SELECT_IMAGE);
				noRefresh = true;
				WebpageEditActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}else {
					return;
				}
				break;
			case R.id.share_webpage_add:
				//添加图片的具体实现
				addPic.setFocusable(true);
				addPic.setFocusableInTouchMode(true);
				
				addPic.requestFocus();
				Intent intent = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(BeautyManager.KEY_FROM, BeautyManager.FROM_WEBPAGE);
				bundle.putInt("position", imageItems.size());
				bundle.putInt("intentFlag", 0);	
				intent.putExtras(bundle);

				startActivityForResult(intent, BeautyManager.REQUEST_INSERT_IMAGE);
				WebpageEditActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				noRefresh = true;
				break;
			}
		}
	};

	/**
	 * Reloads images once scrolling settles. Each finger lift queues EVENT_REFRESH for the scroll
	 * view after 500 ms, and handlerMessage keeps queuing it again until the scroll offset is the
	 * same twice in a row. Returning false leaves the touch to the ScrollView so it still scrolls.
	 */
	OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moveListen = false;
				break;
			case MotionEvent.ACTION_MOVE:

				break;
			case MotionEvent.ACTION_UP:
				moveListen = true;
				getHandler().sendMessageDelayed(getHandler().obtainMessage(EVENT_REFRESH, v), 500);
				break;
			}
			return false;
		}
	};
	/**
	 * Finds the shared views before loadViews runs, since the ImageItem constructor reads
	 * colorpageLayout, editorView and scrollView. It also deletes old files in the magazine cache
	 * directory and creates the gallery folder if needed so imgEdit can name output files. Finally
	 * it starts the editor's CDS service and reads the API key off the main thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_webpage_layout);
		
		WebpageShare.claasicEdit = this;
		back = (GobackView) findViewById(R.id.btn_share_back);
		back.setTextId(R.string.back_and_save);
		back.setOnClickListener(listener1);
		
		colorpageLayout = (LinearLayout) findViewById(R.id.webpage_colorpage_layout);
		title = (EditText) findViewById(R.id.share_webpage_title);
		title.getPaint().setFakeBoldText(true);
		editorView = (EditText) findViewById(R.id.share_webpage_editor);
		// The author line is filled from the login data and cannot be edited.
		editorView.setEnabled(false);
		if(HttpUtil.getInstance().ISLOGIN && HttpUtil.getInstance().getUserInfo(this) != null) {
			editorView.setText("作者：" + HttpUtil.getInstance().getUserInfo(this).get("nick"));
		}
		
		endView = (EditText) findViewById(R.id.share_webpage_end);
		endView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// After every edit, bold spans are stripped from the closing text, so bold text
				// pasted or typed there does not stay bold.
				Spannable spans = endView.getText();
				StyleSpan[] styleSpans = spans.getSpans(0, endView.getText().toString().length(), StyleSpan.class);
				for (int i = 0; i < styleSpans.length; i++) {
					if (styleSpans[i].getStyle() == Typeface.BOLD) {
						spans.removeSpan(styleSpans[i]);
					}
				}
			}
		});
		
		backgroundImageView=(ImageView)findViewById(R.id.share_webpage_background);
		
		//设置添加图片的按钮
		addPic=(ImageView)findViewById(R.id.share_webpage_add);
		addPic.setOnClickListener(listener1);
		
		scrollView = (ScrollView) findViewById(R.id.share_webpage_scroll);
		scrollView.setOnTouchListener(touchListener);
		
		// Screen size is cached in MainUtils and measured here only when it is not known yet.
		if(MainUtils.wHeight == 0||MainUtils.wWidth == 0) {
			MainUtils.wWidth = getWindowManager().getDefaultDisplay().getWidth();
			MainUtils.wHeight = getWindowManager().getDefaultDisplay().getHeight();
		}
		
		height =  MainUtils.wHeight - 60;
		width =  MainUtils.wWidth - scrollView.getPaddingLeft()*2;
		
		//清除微杂志缓存目录
		File dir = StorageUtils.getWebpageCacheDirectory(WebpageEditActivity.this);
		if (dir.list().length > 0) {
			ImageUtils2.clearDirectory(dir);
		}
		//设置封面
		share_webpage_cover = (ImageView)findViewById(R.id.share_webpage_cover);
		share_webpage_cover.setOnClickListener(listener1);
		
		mGalleryFolder = ImageUtils2.getGalleryFolder();
		if (!mGalleryFolder.exists()) {
			mGalleryFolder.mkdirs();
		}
		
		// 初始化Aviary的CDS服务
		startService(AviaryIntent.createCdsInitIntent(getBaseContext(), API_SECRET, null));
		// The key read in the background goes to setApiKey, which only shows an alert when no key
		// is found.
		new ApiKeyReader().execute();
		
		try {
			loadViews();
		} catch (JSONException e) {
			DialogUtils.showLongToast(WebpageEditActivity.this, "页面加载异常(" + e.getMessage() + ")");
		}
		
		// Set last, once the views and items exist.
		instance = this;
	}
	/**
	 * Each static reference is cleared only while it still points at this activity, so a newer
	 * editor that already replaced it keeps its reference.
	 */
	@Override
	protected void onDestroy() {
		isActive = false;
		isDraft = false;
		if (instance == this) {
			instance = null;
		}
		if (WebpageShare.claasicEdit == this) {
			WebpageShare.claasicEdit = null;
		}
		super.onDestroy();
	}
	/**
	 * Shows the exit menu. Item 0 saves: for an existing magazine ("mine") the user must first
	 * confirm that the original becomes a draft, and refreshData tells MagazineFragment to reload;
	 * then prepare starts the upload and publish. Item 1 closes without saving. quit is set to
	 * true first, so a successful publish finishes the activity instead of opening the preview.
	 */
	private void back() {
		quit = true;
		String[] items;
		if("mine".equalsIgnoreCase(from)) {
			items = new String[] { "保存草稿", "不修改" };
		} else {
			items = new String[] { "保存草稿", "不保存" };
		}
		ArrayList<ActionPopup.PopupItem> popupItems = new ArrayList<ActionPopup.PopupItem>();
		for (int i = 0; i < items.length; i++) {
			ActionPopup.PopupItem popupItem = new ActionPopup.PopupItem();
			popupItem.setTitle(items[i]);
			popupItem.setIndex(i);
			popupItems.add(popupItem);
		}
		// A menu still open from an earlier tap is dismissed before mPopup is replaced.
		if(mPopup != null && mPopup.isPopupShowing()) {
			mPopup.dismissPopup();
		}
		mPopup = new ActionPopup(WebpageEditActivity.this);
		mPopup.showPopup(back, popupItems);
		mPopup.setOnItemClickListener(new ActionPopup.PopupItemClickListener() {

			@Override
			public void onClick(View v, ActionPopup.PopupItem item) {
				if(item.getIndex() == 0) {
					if("mine".equalsIgnoreCase(from)) {
						DialogUtils.showDialogAlert(WebpageEditActivity.this, "提示", "原微杂志内容会被覆盖，并且会变为草稿状态。重新发布后，可恢复为正常发布状态。", "确定", "取消", new OnClickListener() {

							@Override
							public void onClick(View v) {
								DialogUtils.showShortToast(WebpageEditActivity.this, "微杂志草稿保存中...");
								MagazineFragment.refreshData = true;
								prepare();
							}
						}, null);
					} else {
						DialogUtils.showShortToast(WebpageEditActivity.this, "微杂志草稿保存中...");
						prepare();
					}
				} else if(item.getIndex() == 1) {
					finish();
				}
			}
		});
	}
	
	/**
	 * Simple async reader to extract the Aviary API KEY from the Android
	 * manifest
	 * 
	 */
	class ApiKeyReader extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			return SDKUtils.getApiKey(getBaseContext());
		}

		@Override
		protected void onPostExecute(String apiKey) {
			super.onPostExecute(apiKey);
			setApiKey(apiKey);
		}
	}
	/**
	 * Show an alert if the API KEY is missing
	 * 
	 * @param apiKey
	 */
	private void setApiKey(String apiKey) {
		if (null == apiKey) {
			new AlertDialog.Builder(this)
					.setTitle("API-KEY Missing!")
					.setMessage(
							"API-KEY is missing. Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> inside the <application /> tag of your AndroidManifest.xml file?")
					.show();
		}
	}
	
	/**
	 * One cover or page entry, holding its image path, its index in imageItems, its caption field
	 * and its buttons. The cover (index 0) binds to views already in the layout, including the
	 * toolbar for background, music and preview. Every other item builds its own views in
	 * createItem. All of an item's buttons share that item's listener, so each handler acts on its
	 * own item's index.
	 */
	class ImageItem {
		
		ImageView imageView, deleteView, replaceView, rotateView, editView,insertView,share_webpage_add_background,bold,addMusic,share_webpage_add_flash,share_webpage_review;
		DrawEditView content;
		LinearLayout layout,flash_layout,background_layout;
		ImageButton snow,rain,fallen_leaves,background1,background2,background3,no_flash,background0;
		TextView add_flash_text,add_music_text,share_webpage_review_text;
		ImageView set_cover_bold;
		ImageView set_end_bold;
		int index;
		String imagefile;
		/**
		 * Result of the last isVisiable call.
		 */
		boolean visiable;
		/**
		 * While true, the item's click handler ignores every tap.
		 */
		boolean isloading = false;
		View view;
		boolean isSave = false;
		/**
		 * True when the item was placed before the end of colorpageLayout, that is, between
		 * existing items.
		 */
		boolean delayed = false;

		/**
		 * url is the image path or URL and position the index. descrip is the caption to show,
		 * first is non-blank when the whole caption should be bold, and insertPosition is the view
		 * slot for page items. which picks the bold toggle that starts selected: 1 for the cover,
		 * 2 for a page, anything else for none. The cover's views must already exist in the
		 * layout. Page views are created, added at insertPosition, and distance is updated to the
		 * current scroll offset.
		 */
		public ImageItem(String url, int position, String descrip, String first, int insertPosition, int which) {
			this.imagefile = url;
			this.index = position;
			if (this.index == 0) {
				layout = (LinearLayout) findViewById(R.id.webpage_cover_layout);
				imageView = (ImageView) findViewById(R.id.share_webpage_cover);
				content = (DrawEditView) findViewById(R.id.share_webpage_cover_descrip);
				colorpageLayout.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
				//替换图片的方法
				replaceView = (ImageView)findViewById(R.id.share_webpage_replace);
				replaceView.setOnClickListener(listener);
				//旋转图片的方法
				rotateView = (ImageView)findViewById(R.id.share_webpage_rotate);
				rotateView.setOnClickListener(listener);
				//编辑图片的方法
				editView = (ImageView)findViewById(R.id.share_webpage_edit);
				editView.setOnClickListener(listener);
				//给图片添加背景
				share_webpage_add_background=(ImageView)findViewById(R.id.share_webpage_add_background);
				share_webpage_add_background.setOnClickListener(listener);
				//背景
				flash_layout=(LinearLayout)findViewById(R.id.flash_layout);
				background_layout=(LinearLayout)findViewById(R.id.background_layout);
				snow=(ImageButton)findViewById(R.id.snow);
				snow.setOnClickListener(listener);
				rain=(ImageButton)findViewById(R.id.rain);
				rain.setOnClickListener(listener);
				fallen_leaves=(ImageButton)findViewById(R.id.fallen_leaves);
				fallen_leaves.setOnClickListener(listener);
				background1=(ImageButton)findViewById(R.id.background1);
				background1.setOnClickListener(listener);
				background2=(ImageButton)findViewById(R.id.background2);
				background2.setOnClickListener(listener);
				background3=(ImageButton)findViewById(R.id.background3);
				background3.setOnClickListener(listener);
				no_flash=(ImageButton)findViewById(R.id.no_flash);
				no_flash.setOnClickListener(listener);
				background0=(ImageButton)findViewById(R.id.background0);
				background0.setOnClickListener(listener);
				
				// Cover items are created ahead of page items in loadViews and loadDraft, so
				// rightWidth is known before createItem reads it.
				rightWidth = imageView.getPaddingRight();
				set_cover_bold = (ImageView) WebpageEditActivity.this.findViewById(R.id.set_cover_bold);
				set_cover_bold.setOnClickListener(listener);
				
				set_end_bold = (ImageView) WebpageEditActivity.this.findViewById(R.id.set_end_bold);
				set_end_bold.setOnClickListener(listener);
				
				linear2 = (LinearLayout)findViewById(R.id.linear2);
				linear2.setOnClickListener(listener);
				view=findViewById(R.id.view);
				
				share_webpage_add_flash_rl=(RelativeLayout)findViewById(R.id.share_webpage_add_flash_rl);
				share_webpage_add_music_rl=(RelativeLayout)findViewById(R.id.share_webpage_add_music_rl);
				share_webpage_review_rl=(RelativeLayout)findViewById(R.id.share_webpage_review_rl);
				share_webpage_add_flash_rl.setOnTouchListener(touchlistener);
				share_webpage_add_music_rl.setOnTouchListener(touchlistener);
				share_webpage_review_rl.setOnTouchListener(touchlistener);
				share_webpage_add_flash_rl.setOnClickListener(listener);
				share_webpage_add_music_rl.setOnClickListener(listener);
				share_webpage_review_rl.setOnClickListener(listener);
				addMusic=(ImageView)findViewById(R.id.share_webpage_add_music);
				share_webpage_add_flash=(ImageView)findViewById(R.id.share_webpage_add_flash);
				share_webpage_review=(ImageView)findViewById(R.id.share_webpage_review);
				add_flash_text=(TextView)findViewById(R.id.add_flash_text);
				add_music_text=(TextView)findViewById(R.id.add_music_text);
				share_webpage_review_text=(TextView)findViewById(R.id.share_webpage_review_text);
			} else {
				// A slot before the last child means the item is going between existing items.
				if(insertPosition < colorpageLayout.getChildCount() - 1) {
					delayed = true;
				}
				createItem();
				colorpageLayout.addView(layout, insertPosition);
				distance = scrollView.getScrollY();
			}
			
			loadImage();
			
			if (descrip != null && !TextUtils.isEmpty(descrip)) {
				content.setText(descrip);
			}
			// The whole caption is made bold with an inclusive end, so text typed after it is bold
			// as well.
			if(!ImageUtils2.isBlank(first)) {
				Spannable spans = content.getText();
				spans.setSpan(new StyleSpan(Typeface.BOLD), 0, spans.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			
			if(which == 1) {
				set_cover_bold.setSelected(true);
			} else if(which == 2) {
				bold.setSelected(true);
			}
		}
		
		/**
		 * Gives the cover toolbar's three buttons a pressed look: the icon and label switch to the
		 * highlighted pair on ACTION_DOWN and switch back on ACTION_UP. Returning false lets the
		 * click listener still receive the tap.
		 */
		OnTouchListener touchlistener = new OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.share_webpage_add_flash_rl) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								share_webpage_add_flash.setImageResource(R.drawable.change_bg_click);
								add_flash_text.setTextColor(Color.parseColor("#c11924"));
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								share_webpage_add_flash.setImageResource(R.drawable.change_bg);
								add_flash_text.setTextColor(Color.parseColor("#666666"));
							}
				} else if (v.getId() == R.id.share_webpage_add_music_rl) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						addMusic.setImageResource(R.drawable.change_bgmusic_click);
						add_music_text.setTextColor(Color.parseColor("#c11924"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						addMusic.setImageResource(R.drawable.change_bgmusic);
						add_music_text.setTextColor(Color.parseColor("#666666"));
					}
				}else if (v.getId() == R.id.share_webpage_review_rl) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						share_webpage_review.setImageResource(R.drawable.edit_review_click);
						share_webpage_review_text.setTextColor(Color.parseColor("#c11924"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						share_webpage_review.setImageResource(R.drawable.edit_review);
						share_webpage_review_text.setTextColor(Color.parseColor("#666666"));
					}
				}
				return false;
			}
		};
		/**
		 * Sends this item's image to FeatherActivity for editing. If external storage is not
		 * mounted it shows dialog 1, and if the gallery folder does not exist it shows an alert
		 * and stops. Otherwise it stores the output path in mOutputFilePath and this item's index
		 * in position, which onActivityResult uses to replace the image when the editor reports a
		 * change. The size limit is the larger screen side divided by 1.2, for example 1920 / 1.2
		 * = 1600 on a 1080 x 1920 screen.
		 */
		private void imgEdit() {
			Uri uri = Uri.parse(imagefile);
			
			if (uri != null) {
				if (!isExternalStorageAvilable()) {
					showDialog(1);
				} else {
					File output = getNextFileName();
					if (output != null) {
						mOutputFilePath = output.getAbsolutePath();
					} else {
						new AlertDialog.Builder(WebpageEditActivity.this)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage("Failed to create a new File")
						.show();
						return;
					}
					
					Intent editIntent = new Intent(WebpageEditActivity.this, FeatherActivity.class);
					editIntent.setData(uri);
					position = index;
					editIntent.putExtra("path", output.getPath());
					editIntent.putExtra("extra-api-key-secret", API_SECRET);
					editIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));
					editIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
					editIntent.putExtra("output-quality", 90);
					editIntent.putExtra("white-label", true);

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int size = (int) (Math.max(metrics.widthPixels, metrics.heightPixels) / 1.2f);

					editIntent.putExtra("max-image-size", size);
					editIntent.putExtra("save-on-no-changes", true);

					startActivityForResult(editIntent, BeautyManager.REQUEST_EDIT_IMAGE);
					noRefresh = true;
					WebpageEditActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}

			
		}
		
		public String getImageFile() {
			return imagefile;
		}
		
		View.OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isloading) {
					return;
				}
				Intent intent;
				switch (v.getId()) {
				// Insert passes this item's index, so the new image takes this slot and this item
				// moves one place down. With 30 items only a toast is shown.
				case insertView_id:
				if(imageItems.size() == 30)
				{
					DialogUtils.showShortToast(WebpageEditActivity.this, getString(R.string.webpage_edit_insert_max));
				}else
				{
					intent = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(BeautyManager.KEY_FROM, BeautyManager.FROM_WEBPAGE);
					bundle.putInt("position", index );
					bundle.putInt("intentFlag", 0);	
					intent.putExtras(bundle);
					startActivityForResult(intent,  BeautyManager.REQUEST_INSERT_IMAGE);
					noRefresh = true;
					WebpageEditActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
					break;
					
				case R.id.share_webpage_replace:
				case replaceView_id:
				// A pending cover replacement is marked, so the result for position 0 replaces the
				// cover instead of adding an item.
				if(index==0)
				{
					firstreplace=1;
				}
					intent = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(BeautyManager.KEY_FROM, BeautyManager.FROM_WEBPAGE);
					bundle.putInt("position", index);
					bundle.putInt("intentFlag", 0);	
					intent.putExtras(bundle);
					startActivityForResult(intent,  BeautyManager.REQUEST_SELECT_IMAGE);
					noRefresh = true;
					WebpageEditActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					break;
				case R.id.share_webpage_rotate:
				case rotateView_id:
					
					if(System.currentTimeMillis() - roate >= 2000) {
						roate = System.currentTimeMillis();
					} else {
						return;
					}
					
					try {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						// This only works when the ImageView holds a BitmapDrawable; any other
						// drawable throws, and the catch below reports it. The source bitmap is
						// still shown and cached, so it is not recycled here.
						Bitmap sourceBitmap = getBitmapFromImageView();
						Bitmap rotateBitmap = Bitmap.createBitmap(sourceBitmap,0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
						String fileName = "" + System.currentTimeMillis() + ".jpg";
						ImageLoader.getInstance().getDiskCache().save(fileName, rotateBitmap);
						imagefile = "file://" + ImageLoader.getInstance().getDiskCache().get(fileName).getAbsolutePath();
						ImageLoader.getInstance().displayImage(imagefile, imageView);
						rotateBitmap.recycle();
					} catch (Exception e) {
						DialogUtils.showShortToast(WebpageEditActivity.this, "操作异常(" + e.getMessage() + ")");
					} catch (Error e) {
						DialogUtils.showShortToast(WebpageEditActivity.this, "错误异常(" + e.getMessage() + ")");
					}
					break;
				case deleteView_id:
					remove(index);
					break;
				case R.id.share_webpage_edit:
				case editView_id:
					imgEdit();
					break;
				case R.id.share_webpage_add_background:
					// Opens or closes the background swatch panel together with its shade view,
					// closes the flash panel, and marks the swatch for currentback as pressed.
					linear2.setVisibility(View.VISIBLE);
					flash_layout.setVisibility(View.GONE);
					if (background_layout.getVisibility() == View.GONE) {
						background_layout.setVisibility(View.VISIBLE);
						view.setVisibility(View.VISIBLE);
					} else {
						background_layout.setVisibility(View.GONE);
						view.setVisibility(View.GONE);
					}
					if (currentback == 0) {
						background0.setPressed(true);
						background1.setPressed(false);
						background2.setPressed(false);
						background3.setPressed(false);
					}
					if (currentback == 1) {
						background0.setPressed(false);
						background1.setPressed(true);
						background2.setPressed(false);
						background3.setPressed(false);
					}
					if (currentback == 2) {
						background0.setPressed(false);
						background1.setPressed(false);
						background2.setPressed(true);
						background3.setPressed(false);
					}
					if (currentback == 3) {
						background0.setPressed(false);
						background1.setPressed(false);
						background2.setPressed(false);
						background3.setPressed(true);
					}
					break;
				case R.id.share_webpage_add_flash_rl:
					// Opens ClassicalBackground with the current key; the choice comes back as
					// REQUEST_BACKGROUND.
					Intent backgroundIntent = new Intent();
					backgroundIntent.setClass(WebpageEditActivity.this,ClassicalBackground.class);
					Bundle bundle1 = new Bundle();
					bundle1.putString("current", current);
					backgroundIntent.putExtras(bundle1);
					startActivityForResult(backgroundIntent, BeautyManager.REQUEST_BACKGROUND);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					break;
				case R.id.share_webpage_add_music_rl:
					// The popup is created once and reused. Its completion delivers a url and a
					// base. With no base the url is a local file, which uploadMusic sends.
					// Otherwise a url not starting with "http" gets base in front, so base B and
					// url "m.mp3" become B + "m.mp3".
					if(musicPopup == null) {
						musicPopup = new AddMusicPopup(WebpageEditActivity.this, magazine.getBgMusic());
						musicPopup.setWidth(MainUtils.wWidth);
						musicPopup.setHeight(MainUtils.wHeight);
						musicPopup.setCompleteListener(new MagazineMenuPopup.MyCompleteListener() {
							
							@Override
							public void onComplete(Object obj) {
								String url = ((Bundle)obj).getString("url");
								String base = ((Bundle)obj).getString("base");
								if(StringUtils.isEmpty(base)) {
									showProgress();
									uploadMusic(url);
								} else {
									if(!StringUtils.isEmpty(base) && !url.startsWith("http")) {
										url = base + url;
									}
									magazine.setBgMusic(url);
								}
							}
						});
					} 
					// The online list is requested until the popup reports it loaded; the list
					// arrives as RESULT_MUSIC_DATA.
					if(!musicPopup.isLoadComplete()) {
						initMusicData();
					} else {
						musicPopup.setMusicUrl();
					}
					musicPopup.setAnimationStyle(R.style.popup_fade_style);
					musicPopup.showAtLocation(share_webpage_add_music_rl, Gravity.LEFT | Gravity.TOP, 0, 0);
					break;
				case R.id.share_webpage_review_rl:
					// A preview needs a title and at least two items, the cover plus one page.
					// Setting quit to false makes a successful publish open WebpagePreview.
					if(TextUtils.isEmpty(title.getText().toString().trim())){
						DialogUtils.showShortToast(WebpageEditActivity.this, getResources().getString(R.string.share_title_null));
						return;
					}
					if(imageItems.size()<2){
						DialogUtils.showShortToast(WebpageEditActivity.this, getResources().getString(R.string.share_image_null));
						return;
					}
					for (int i = 0; i < imageItems.size(); i++) {
						imageItems.get(i).isSave = true;
					}
					quit = false;
					prepare();
					break;
				case bold_id:
					// The toggle's state flips first, and then the caption's DrawEditView is
					// handed the toggle.
					if(bold.isSelected()) {
						bold.setSelected(false);
					} else {
						bold.setSelected(true);
					}
					content.setBoldToggleButton(bold);
					break;
				case R.id.set_cover_bold:
					if(set_cover_bold.isSelected()) {
						set_cover_bold.setSelected(false);
					} else {
						set_cover_bold.setSelected(true);
					}
					content.setBoldToggleButton(set_cover_bold);
					break;
					
				// Each swatch only records its number in currentback and closes the panel.
				case R.id.background0:
					currentback = 0;
					background_layout.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					break;
				case R.id.background1:
					currentback = 1;
					background_layout.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					break;
				case R.id.background2:
					currentback = 2;
					background_layout.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					break;
				case R.id.background3:
					currentback = 3;
					background_layout.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					break;
				// Tapping linear2 closes both panels and the shade view.
				case R.id.linear2:
					linear2.setVisibility(View.GONE);
					flash_layout.setVisibility(View.GONE);
					background_layout.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					break;
				}
			}
		};
		//替换图片
		void replace(String url) {
			// Points the item at a new image and reloads it; the index and caption stay as they
			// are.
			this.imagefile = url;
			loadImage();
		}
		//插入图片后序号后移
		void insert() {
			// Called by the activity's insert for each item at or after the insertion point.
			index += 1;
		}
		/**
		 * Check if the external storage is mounted.
		 */
		private boolean isExternalStorageAvilable() {
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}
		/**
		 * Generate a new filename for saving the snapshot.
		 * 
		 * @return output file, or null if the gallery folder is missing
		 */
		private File getNextFileName() {
			// The name is "mt_" plus the current time in milliseconds plus ".jpg". A null result
			// tells imgEdit that the folder does not exist.
			return (null != mGalleryFolder && mGalleryFolder.exists()) ? new File(mGalleryFolder, "mt_" + System.currentTimeMillis() + ".jpg") : null;
		}
		void loadImage() {
			try {
				if(!imagefile.startsWith("file://") && !imagefile.startsWith("http")) {
					imagefile = "file://" + imagefile;
				}
				ImageLoader.getInstance().displayImage(imagefile, imageView);
			} catch (Exception e) {
				DialogUtils.showShortToast(WebpageEditActivity.this, "图片加载失败（" + e.getMessage() + ")");
			}
		}
		
		/**
		 * Checks whether the item's top or bottom edge lies strictly inside the window from
		 * distance to distance + height, in scroll content coordinates. Page layouts sit inside
		 * colorpageLayout, so its top is added. For example, with distance 800 and height 1220 the
		 * window runs from 800 to 2020, and an item from 700 to 900 counts because its bottom is
		 * inside. Any exception gives false.
		 */
		boolean isVisiable() {
			
			try {
				visiable = false;
				float top = 0, bottom = 0;
				if(index == 0) {
					top = layout.getTop();
					bottom = layout.getBottom();
				} else {
					top = colorpageLayout.getTop() + layout.getTop();
					bottom = colorpageLayout.getTop() + layout.getBottom();
				}
				float dis = distance + height;
				
				if((top > distance && top < dis) || (bottom < dis && bottom > distance)) {
					visiable = true;
				}
			} catch (Exception e) {
			}
			
			return visiable;
		}
		// 删除
		void thisRemove() {
			// Empties and detaches the item's view; the caller fixes up the list and the other
			// indexes.
			layout.removeAllViews();
			colorpageLayout.removeView(layout);
			colorpageLayout.invalidate();
		}

		// 其它项删除
		void othersRemove() {
			// Called for each item after a removed one, to close the gap in the indexes.
			index -= 1;
		}
		
		/**
		 * Throws ClassCastException when the drawable is not a BitmapDrawable; the rotate handler
		 * and getImageBytes catch it.
		 */
		private Bitmap getBitmapFromImageView() {
			return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		}
		
		/**
		 * Builds a page's views: a vertical layout with a caption row (a DrawEditView to the left
		 * of a bold toggle) and a framed image row with a column of edit, replace, rotate, insert
		 * and delete buttons on the right. Sizes derive from editorView's left padding (margin):
		 * buttons are 28 dp wide with half-margin spacing. The caption copies editorView's text
		 * color, size and hint color so the pages match the author line. The rotate button is
		 * built but hidden.
		 */
		private void createItem() {
			
			int margin = editorView.getPaddingLeft();
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layout = new LinearLayout(WebpageEditActivity.this);
			layout.setLayoutParams(params);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(margin, margin / 2, margin, margin / 2);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams((int) ImageUtils2.dip2px(WebpageEditActivity.this, 28),LinearLayout.LayoutParams.WRAP_CONTENT);
			btn_params.setMargins(0, margin / 2, 0, margin / 2);
			
			RelativeLayout desLayout=new RelativeLayout(WebpageEditActivity.this);
			desLayout.setLayoutParams(params);
			
			RelativeLayout.LayoutParams bold_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bold_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bold_params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			bold=new ImageView(WebpageEditActivity.this);
			bold.setLayoutParams(bold_params);
			bold.setId(bold_id);
			bold.setImageResource(R.drawable.vmook_image_bold);
			bold.setBackgroundColor(Color.parseColor("#fcfcfc"));
			bold.setOnClickListener(listener);
			
			content = new DrawEditView(WebpageEditActivity.this);
			RelativeLayout.LayoutParams desParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			desParams.setMargins(0, 20, 0, 0);
			desParams.addRule(RelativeLayout.LEFT_OF, bold_id);
			content.setLayoutParams(desParams);
			content.setTextColor(editorView.getTextColors());
			content.getPaint().setTextSize(editorView.getTextSize());
			content.setHint(R.string.input_webpage_content);
			content.setHintTextColor(editorView.getHintTextColors());
			content.setPadding(margin, margin, margin, margin);
			
			desLayout.addView(bold);
			desLayout.addView(content);
			
			RelativeLayout imageview_linear = new RelativeLayout(WebpageEditActivity.this);
			LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageview_linear.setLayoutParams(linear_params);
			imageview_linear.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
			imageview_linear.setBackgroundResource(R.drawable.webpage_edit_frame);
			
			imageView = new ImageView(WebpageEditActivity.this);
			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(image_params);
			// The progress drawable stays visible until ImageLoader delivers the image.
			imageView.setImageResource(R.drawable.progress_rotate);
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setPadding(5, 5, rightWidth, 5);
			imageView.setAdjustViewBounds(true);
			
			LinearLayout btn_content=new LinearLayout(WebpageEditActivity.this);
			RelativeLayout.LayoutParams image_operator=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			image_operator.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			image_operator.addRule(RelativeLayout.CENTER_VERTICAL);
			btn_content.setLayoutParams(image_operator);
			btn_content.setOrientation(LinearLayout.VERTICAL);
			btn_content.setGravity(Gravity.CENTER);
			
			editView=new ImageView(WebpageEditActivity.this);
			editView.setLayoutParams(btn_params);
			editView.setId(editView_id);
			editView.setImageResource(R.drawable.vmook_image_edit);
			editView.setPadding(margin / 4, margin / 4, margin / 4, margin / 4);
			editView.setOnClickListener(listener);
			
			replaceView = new ImageView(WebpageEditActivity.this);
			replaceView.setLayoutParams(btn_params);
			replaceView.setId(replaceView_id);
			replaceView.setImageResource(R.drawable.vmook_image_replace);
			replaceView.setPadding(margin / 4, margin / 4, margin / 4, margin / 4);
			replaceView.setOnClickListener(listener);
			
			rotateView = new ImageView(WebpageEditActivity.this);
			rotateView.setLayoutParams(btn_params);
			rotateView.setId(rotateView_id);
			rotateView.setImageResource(R.drawable.vmook_image_rotate);
			rotateView.setPadding(margin / 4, margin / 4, margin / 4, margin / 4);
			rotateView.setOnClickListener(listener);	
			rotateView.setVisibility(View.GONE);
			
					
			insertView = new ImageView(WebpageEditActivity.this);
			insertView.setLayoutParams(btn_params);
			insertView.setId(insertView_id);
			insertView.setImageResource(R.drawable.vmook_image_insert);
			insertView.setPadding(margin / 4, margin / 4, margin / 4, margin / 4);
			insertView.setOnClickListener(listener);	
			
			deleteView = new ImageView(WebpageEditActivity.this);
			deleteView.setLayoutParams(btn_params);
			deleteView.setId(deleteView_id);
			deleteView.setImageResource(R.drawable.vmook_image_delete); 
			deleteView.setPadding(margin / 4, margin / 4, margin / 4, margin / 4);
			deleteView.setOnClickListener(listener);
			
			btn_content.addView(editView);
			btn_content.addView(replaceView);
			btn_content.addView(rotateView);
			btn_content.addView(insertView);
			btn_content.addView(deleteView);
			imageview_linear.addView(btn_content);
			
			imageview_linear.addView(imageView);
			layout.addView(desLayout);
			layout.addView(imageview_linear);
		}
	}
	
	/**
	 * A description counts as bold when it contains both "<b>" and "</b>" anywhere. For example,
	 * isBoldText("x<b>y</b>") is true, and loadDraft then makes the whole caption bold.
	 */
	private boolean isBoldText(String temp) {
		if(temp.indexOf("<b>") > -1 && temp.indexOf("</b>") > -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes every "<b>" and "</b>" and keeps the text between them, so "x<b>y</b>" becomes "xy".
	 */
	private String formatBoldText(String temp) {
		return temp.replaceAll("<b>", "").replaceAll("</b>", "");
	}
	/**
	 * Fills the editor from the magazine that was passed in: title, author line and closing text
	 * first. Then come the cover item (index 0, cover bold toggle) and one item per page at index
	 * i + 1 with the page bold toggle, each caption converted from HTML by textFormat. Any failure
	 * is reported in a toast and keeps the items created so far.
	 */
	private void loadDraft() {
		try {
			title.setText(magazine.getTitle());
			editorView.setText("作者：" + HttpUtil.getInstance().getUserInfo(this).get("nick"));
			endView.setText(magazine.getEnd());
			List<MagazinePage> imagesList = magazine.getPages();
			String descrip = textFormat(magazine.getCover().getImg().getDescription());
			boolean isFirstBold = isBoldText(descrip);
			descrip = formatBoldText(descrip);
			ImageItem item = new ImageItem(magazine.getCover().getImg().getUrl(), 0, descrip, isFirstBold ? descrip : null, colorpageLayout.getChildCount() - 1, isFirstBold ? 1 : -1);
			imageItems.add(item);
			for (int i = 0; i < imagesList.size(); i++) {
				descrip = textFormat(imagesList.get(i).getDescription());
				isFirstBold = isBoldText(descrip);
				descrip = formatBoldText(descrip);
				item = new ImageItem(imagesList.get(i).getUrl(), i + 1, descrip, isFirstBold ? descrip : null, colorpageLayout.getChildCount() - 1, isFirstBold ? 2 : -1);
				imageItems.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showLongToast(WebpageEditActivity.this, "初始化失败（" + e.getMessage() + "）");
		}
	}
	/**
	 * Asks for garbage collection, then reloads images only for the items that isVisiable reports
	 * as in view.
	 */
	private void refresh() {
		System.gc();
		for (int i = 0; i < imageItems.size(); i++) {
			if (imageItems.get(i).isVisiable()) {
				imageItems.get(i).loadImage();
			}
		}
	}
	
    
    private String textFormat(String temp) {
    	
    	return ImageUtils2.htmlToText(temp);
    }
	/**
	 * Turns a caption into the HTML sent to the server. Each character gets a flag: the style of
	 * the last StyleSpan over it, or -1 when there is none. Runs of equal flags are emitted in
	 * order; blank runs are dropped, and runs whose flag is Typeface.BOLD are wrapped in <b> tags.
	 * A null view gives "".
	 */
	private String htmlFormat(DrawEditView descrip) {
		if(descrip == null) {
			return "";
		}
    	String text = descrip.getText().toString();
    	
    	int[] flags = new int[text.length()];
    	for (int i = 0; i < flags.length; i++) {
    		StyleSpan[] styleSpans = descrip.getText().getSpans(i, i + 1, StyleSpan.class);
			if(styleSpans.length > 0) {
				flags[i] = styleSpans[styleSpans.length - 1].getStyle();
			} else {
				flags[i] = -1;
			}
    	}
    	
    	String temp = "";
    	String first = text;
    	int j = 0;
    	// When i reaches flags.length, the || stops before flags[i] is read, so the final run is
    	// closed without going out of range. The inner loop finds the same boundary, since the
    	// flags do not change between j and i. Example: "ab cd" with only "ab" bold has flags
    	// [1,1,-1,-1,-1] and produces "<b>ab</b> cd".
    	for (int i = 1; i <= flags.length; i++) {
			if(i == flags.length || (flags[i - 1] != flags[i])) {
				String runHtml = "";
				for (int m = j + 1; m <= i; m++) {
					if(m == i || (flags[m - 1] != flags[m])) {
						String segment = first.substring(j, m);
						if(!ImageUtils2.isBlank(segment)) {
							if(flags[m - 1] == Typeface.BOLD) {
								segment = "<b>" + segment + "</b>";
							}
							runHtml += segment;
						}
						j = m;
					}
				}
				temp += runHtml;
				j = i;
			}
		}
    	
    	// Line breaks become <br/> and spaces become &nbsp; only after the <b> tags are in place.
    	// Doing it the other way round would turn the space-free tags themselves into nothing
    	// different, but would change the run boundaries used above.
    	temp = ImageUtils2.replaceLineBreaks(temp, "<br/>");
    	// Spaces go last, so the example above ends as "<b>ab</b>&nbsp;cd".
    	temp = temp.replaceAll(" ", "&nbsp;");
    	return temp;
    }
	
	/**
	 * Handles results posted to the activity's handler: the music list (RESULT_MUSIC_DATA), the
	 * publish reply (REQUEST_CLASSIC), the check for settled scrolling (EVENT_REFRESH), upload
	 * progress (EVENT_UPLOADNOTIFY), and 10010, which uploadMusic posts when its upload ends
	 * either way.
	 */
	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case RESULT_MUSIC_DATA:
			MagazineMusicHandler mmhandler = (MagazineMusicHandler) msg.obj;
			if(!StringUtils.isEmpty(mmhandler.getErrorMsg())) {
				DialogUtils.showLongToast(WebpageEditActivity.this, "在线音乐列表获取失败!");
				return;
			}
			try {
				musicPopup.initData(mmhandler.getMsg());
				musicPopup.setMusicUrl();
			} catch (Exception e) {
				DialogUtils.showShortToast(WebpageEditActivity.this, "音乐操作失败(" + e.getMessage() + ")");
			}
			
			break;
		case REQUEST_CLASSIC:
			hideStatus();
			PublishClassicHandler classicHandler = (PublishClassicHandler) msg.obj;
			if (!StringUtils.isEmpty(classicHandler.getErrorMsg())) {
				DialogUtils.showShortToast(WebpageEditActivity.this, classicHandler.getErrorMsg());
			} else {
				// After a publish from the back menu the editor closes. After a preview request,
				// the returned mid is stored so a later save sends it, and the preview opens with
				// the returned URL.
				if(quit) {
					finish();
				} else {
					magazine.setMid(classicHandler.getMid());
					Intent tempint = new Intent(this, WebpagePreview.class);
					Bundle tempbundle = new Bundle();
					tempbundle.putString("from", "1");
					tempbundle.putSerializable("magazine", magazine);
					tempbundle.putString("path", classicHandler.getUrl());
					tempbundle.putString("mid", magazine.getMid());
					tempbundle.putString("title", magazine.getTitle());
					tempint.putExtras(tempbundle);
					startActivity(tempint);
					WebpageEditActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
			break;
		case EVENT_REFRESH:
			View scrolledView = (View)msg.obj;
			// Scrolling has stopped when the offset equals the one stored 500 ms earlier;
			// otherwise the new offset is stored and the check repeats.
			if(distance == scrolledView.getScrollY()) {
				refresh();
			} else {
				distance = scrolledView.getScrollY();
				getHandler().sendMessageDelayed(getHandler().obtainMessage(EVENT_REFRESH, scrolledView), 500);
			}
			moveListen = true;
			break;
		case EVENT_UPLOADNOTIFY:
			int progress = (Integer)msg.obj;
			if(pBar != null) {
				pBar.setProgress(progress);
			}
			break;

		case 10010:
			dismissDialog();
			
			break;
		}
	}
	/*
	 * 提交草稿；编辑已有微杂志且非退出时，先弹出确认框
	 */
	private void publishDraft() {
		
			// Sends the magazine as JSON with flag "0", plus its mid when it has one. For a
			// preview of the user's own magazine it first asks for confirmation on the UI thread,
			// since it may be called from the upload thread. The progress dialog is closed while
			// that question is open, and showStatus opens a new one on confirm. In both paths the
			// reply sets the bar to 100 when a dialog is up and posts REQUEST_CLASSIC after 500
			// ms, so the full bar shows briefly before handlerMessage closes it.
			if(!quit && "mine".equalsIgnoreCase(from)) {
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DialogUtils.showDialogAlert(WebpageEditActivity.this, 
								"提示", 
								"预览后，可发布修改完成的微杂志。（发布后，原微杂志内容会被覆盖。）\n如取消发布，原微杂志会变为草稿状态。重新发布后，会恢复为正常发布状态。", 
								"确定", "取消", 
								new OnClickListener() {

							@Override
							public void onClick(View v) {
								showStatus();
								final PublishClassicHandler handler = new PublishClassicHandler();
								Bundle bundle = new Bundle();
								if(!StringUtils.isEmpty(magazine.getMid())) {
									bundle.putString("mid", magazine.getMid());
								}
								bundle.putString("flag", "0");
								bundle.putString("magazine", new Gson().toJson(magazine));
								handler.request(WebpageEditActivity.this, bundle, new BaseHandler.IRequestCallBack() {
									
									@Override
									public void doingCallBack() {
										if(pBar != null) {
											pBar.setProgress(100);
											getHandler().sendMessageDelayed(getHandler().obtainMessage(REQUEST_CLASSIC, handler), 500);
										} else {
											getHandler().sendMessageDelayed(getHandler().obtainMessage(REQUEST_CLASSIC, handler), 500);
										}
										MagazineFragment.refreshData = true;
									}
								});
							}
						}, null);
						hideStatus();
					}
				});
			} else {
				final PublishClassicHandler handler = new PublishClassicHandler();
				Bundle bundle = new Bundle();
				if(!StringUtils.isEmpty(magazine.getMid())) {
					bundle.putString("mid", magazine.getMid());
				}
				bundle.putString("flag", "0");
				bundle.putString("magazine", new Gson().toJson(magazine));
				handler.request(WebpageEditActivity.this, bundle, new BaseHandler.IRequestCallBack() {
					
					@Override
					public void doingCallBack() {
						if(pBar != null) {
							pBar.setProgress(100);
							getHandler().sendMessageDelayed(getHandler().obtainMessage(REQUEST_CLASSIC, handler), 500);
						} else {
							getHandler().sendMessageDelayed(getHandler().obtainMessage(REQUEST_CLASSIC, handler), 500);
						}
						
					}
				});
			}
	}
	/**
	 * Hides the keyboard, copies the title and closing text into the magazine, and hands over to
	 * batchUpload; any exception ends in a toast.
	 */
	private void prepare() {
		try {
			//隐藏软键盘
			if (this.getCurrentFocus() != null) {
				InputMethodManager input_method = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				input_method.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			List<MagazinePage> pages = new ArrayList<MagazinePage>();
			for (int i = 0; i < imageItems.size(); i++) {
				MagazinePage page = new MagazinePage();
				ImageItem item = imageItems.get(i);
				page.setDescription(htmlFormat(item.content));
				page.setUrl(item.getImageFile());
				pages.add(page);
			}
			magazine.setTitle(title.getText().toString());
			magazine.setEnd(endView.getText().toString());
			batchUpload();
		} catch (Exception e) {
			DialogUtils.showLongToast(WebpageEditActivity.this, "预览失败(" + e.getMessage() + ")");
		}
	}
	/**
	 * getPictureList rebuilds the cover and pages from the items and returns the items whose image
	 * is not yet an http URL, keyed by index. If there are none, publishDraft runs at once.
	 * Otherwise an upload token is required, and a background thread sends each image, then
	 * publishes only when none failed.
	 */
	private void batchUpload() {
		final Map<String, String> pictureList = getPictureList(magazine);
		if(pictureList == null || pictureList.size() == 0) {
			publishDraft();
			return;
		}
		try {
			upload_token = UploadUtils.getUploadToken(this, "picture");
		} catch (Exception e) {
		}
		if(upload_token == null) {
			DialogUtils.showShortToast(WebpageEditActivity.this, "令牌获取失败，请稍后再试");
			return;
		}
		// The progress dialog stays up while images upload. For a preview of one of the user's
		// own magazines, publishDraft closes it and the confirmation dialog opens it again.
		showStatus();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				upfailed.clear();
				// Each uploaded image adds max percent and the last share is left for the publish
				// step. With 3 images max is 100 / 4 = 25, so progress goes 25, 50, 75, and
				// publishDraft sets 100.
				int max = 100 / (pictureList.size() + 1);
				int uploadedCount = 0;
				Iterator<String> it = pictureList.keySet().iterator();
				while(it.hasNext()) {
					String key = it.next();
					long t0 = System.currentTimeMillis();
					upstatus = null;//上传是否成功的标志,成功"success",失败"failed"
					UploadManager upm = new UploadManager();
					// Each upload gets a new name: a random UUID with the dashes removed, plus
					// ".jpg".
					String filename = UUID.randomUUID().toString().trim().replaceAll("-", "");
					filename = filename + ".jpg";
					
					// The bytes come from the bitmap shown in the item's ImageView, so what is
					// sent is the image as displayed. A null result means that step failed.
					byte[] bmpData = getImageBytes(Integer.parseInt(key), bitmap_bytes);
					if(bmpData != null) {
						// Cancel is checked only once the next image's bytes are ready; uploads
						// already finished stay in place.
						if(cancel) {
							hideStatus();
							refresh();
							return;
						}
						final AtomicReference<String> result = new AtomicReference<String>();
						upm.put(bmpData, filename, upload_token.getToken(), new UpCompletionHandler() {

							@Override
							public void complete(String key, ResponseInfo info, JSONObject obj) {
								if(info.isOK()) {
									result.set("success");
								} else {
									result.set("failed");
								}
							}
						}, null);
						//提交任务后等待结果，最多等待10秒
						while (System.currentTimeMillis() - t0 < 10000 && result.get() == null) {
							try {
								Thread.sleep(50);
							} catch (Exception e) {
								
							}
						}
						upstatus = result.get() == null ? "failed" : result.get();
					} else {
						upstatus = "failed";
					}
					
					if("failed".equalsIgnoreCase(upstatus)) {
						upfailed.add(key);
						continue;
					}
					
					// Key "0" is the cover; any other key p maps to page p - 1, because
					// getPictureList put the cover first. The new URL is also stored in the item,
					// so a later batch skips this image.
					int p = Integer.parseInt(key);
					String path = upload_token.getBase() + filename;
					
					if(p == 0) {
						magazine.getCover().getImg().setUrl(path);
					} else {
						magazine.getPages().get(p - 1).setUrl(path);
					}
					imageItems.get(p).imagefile = path;
					Message msg = getHandler().obtainMessage(EVENT_UPLOADNOTIFY);
					msg.obj = (++uploadedCount) * max;
					getHandler().sendMessage(msg);
					
					System.gc();
				}

				// Any failure stops the publish. The user is asked to preview again, which retries
				// only the images whose path still does not start with "http".
				if(upfailed.size() > 0) {
					hideStatus();
					DialogUtils.showLongToast(WebpageEditActivity.this, upfailed.size() + "张图片上传失败，请稍后再次预览上传");
				} else {
					publishDraft();
				}
			}
		}).start();
	}
	
	/**
	 * Replaces the magazine's cover and page list with new objects built from the items: item 0
	 * becomes the cover and the rest become pages in order, each captioned by htmlFormat. With no
	 * items the cover is left alone and the page list is set empty. The returned map holds the
	 * index strings of items whose path does not start with "http"; for example, {"0": its path}
	 * when only the cover is local.
	 */
	private Map<String, String> getPictureList(MagazineClassic magazine) {
		Map<String, String> pictureList = new HashMap<String, String>();
		MagazineCover cover;
		MagazineCoverImage img;
		MagazinePage page;
		List<MagazinePage> pages = new ArrayList<MagazinePage>();
		for (int i = 0; i < imageItems.size(); i++) {
			if(i == 0) {
				cover = new MagazineCover();
				img = new MagazineCoverImage();
				img.setUrl(imageItems.get(i).getImageFile());

				img.setDescription(htmlFormat(imageItems.get(i).content));
				cover.setImg(img);
				magazine.setCover(cover);
			} else {
				page = new MagazinePage();
				page.setDescription(htmlFormat(imageItems.get(i).content));
				page.setUrl(imageItems.get(i).getImageFile());
				pages.add(page);
			}
			if(!imageItems.get(i).getImageFile().startsWith("http")) {
				pictureList.put(i + "", imageItems.get(i).getImageFile());
			}
		}
		magazine.setPages(pages);
		return pictureList;
	}
	/**
	 * The index must name an item with an image on screen. Any exception shows a toast and returns
	 * null, which batchUpload counts as a failed upload.
	 */
	private byte[] getImageBytes(int index, int mixbyte) {
		byte[] imgData = null;
		try {
			Bitmap bmp = imageItems.get(index).getBitmapFromImageView();
			imgData = bitmap2Bytes(bmp, mixbyte);
		} catch (Exception e) {
			DialogUtils.showShortToast(WebpageEditActivity.this, "图片处理失败");
		}
		return imgData;
	}
	
	/**
	 * Scales the bitmap so its longer side fits in mixbyte pixels, then encodes it as JPEG at
	 * quality 90. For 3000 x 2000 and 1000 the scale is min(0.333, 0.5), giving about 1000 x 667.
	 * An 800 x 600 bitmap has a scale above 1 and is encoded unchanged. Only the scaled copy is
	 * recycled, since bmp is still on screen.
	 */
	private byte[] bitmap2Bytes(Bitmap bmp, int mixbyte) {
		Matrix matrix;
		byte[] imgData;
		ByteArrayOutputStream baos;
		float scale = Math.min((float)mixbyte / bmp.getWidth(), (float)mixbyte / bmp.getHeight());
		if(scale < 1) {
			matrix = new Matrix();
			matrix.postScale(scale, scale);
			baos = new ByteArrayOutputStream();
			Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			newBmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			
			newBmp.recycle();
			System.gc();
			imgData = baos.toByteArray();
		} else {
			baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			imgData = baos.toByteArray();
		}
		
		return imgData;
	}

	/**
	 * Opens a new non-cancelable horizontal progress dialog out of 100 and resets cancel; its
	 * cancel button sets cancel for the upload loop.
	 */
	private void showStatus() {
		cancel = false;
		pBar = new MyProgressDialog(this);
		
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setMessage("草稿上传中请稍候...");
		pBar.setCancelable(false);
		pBar.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel).toString(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel = true;
			}
		});
		pBar.setMax(100);
		pBar.show();
	}

	/**
	 * Does nothing when no dialog is up. Clearing pBar makes later progress messages do nothing.
	 */
	private void hideStatus() {
		if(pBar != null) {
			pBar.dismiss();
			pBar.cancel();
			pBar = null;
		}
	}

	/**
	 * The back key opens the same exit menu as the back button and is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hides the keyboard, then reloads the visible images unless noRefresh was set, either by the
	 * first start or by launching a picker or the editor. The flag is then cleared for the next
	 * resume.
	 */
	@Override
	protected void onResume() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				View focusView = getCurrentFocus();
				if (focusView != null) {
					imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch (Exception e) {
			 LogUtils.e(null, "on resume failed", e);
		}
		if (!noRefresh){
			refresh();
		}
		noRefresh = false;
		super.onResume();
	}
	
	/**
	 * Applies results from the launched screens. REQUEST_SELECT_IMAGE at position 0 either adds an
	 * item at the end, when no cover replacement is pending, or replaces the cover; any other
	 * in-range position is replaced. REQUEST_INSERT_IMAGE inserts in front of an existing
	 * position, or appends when the position is past the end. REQUEST_EDIT_IMAGE replaces the item
	 * stored in position when the editor reports a changed bitmap. 1001 passes a chosen music file
	 * to the popup, and REQUEST_BACKGROUND applies a changed background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BeautyManager.REQUEST_SELECT_IMAGE && data!=null){
			Bundle tempbundle = data.getExtras();
			if (tempbundle != null) {
				// getInt returns 0 when the result has no "position", as with the cover chosen
				// from listener1.
				int position = tempbundle.getInt("position");
				String imagePath = tempbundle.getString(BeautyManager.KEY_IMAGE_PATH);
				if (position == 0) {
					if (firstreplace == 0) {
						// In an empty editor imageItems.size() is 0, so this builds the cover
						// item; otherwise it adds a page at the end.
						ImageItem item = new ImageItem(imagePath, imageItems.size(), "", null, 0, -1);
						imageItems.add(item);
					} else {
						imageItems.get(position).replace(imagePath);
						firstreplace =0;
					}
				} else if (position < imageItems.size()){
					imageItems.get(position).replace(imagePath);
				}
			}
			
		} else if (requestCode == BeautyManager.REQUEST_INSERT_IMAGE && data!=null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				int position = bundle.getInt("position");
				String path = bundle.getString(BeautyManager.KEY_IMAGE_PATH);
				if(position < imageItems.size()) {
					insert(position, path);
				} else {
					ImageItem item = new ImageItem(path, imageItems.size(), "", null, colorpageLayout.getChildCount() - 1, -1);
					imageItems.add(item);
					if(imageItems.size()>=30) {
						LinearLayout add_layout=(LinearLayout) findViewById(R.id.webpage_add_layout);
						add_layout.setVisibility(View.GONE);	
					}
				}
			}
		} else if (requestCode == BeautyManager.REQUEST_EDIT_IMAGE && data != null) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.getBoolean("bitmap-changed")) {
					// image was modified!
					imageItems.get(position).replace(mOutputFilePath);
				}
			}
		} else if(requestCode == 1001 && data != null) {
			Uri galleryUri = null;
			if(data != null) {
				galleryUri = data.getData();
			}
			if(galleryUri != null) {
				try {
					musicPopup.localMusicSelected(galleryUri);
				} catch (Exception e) {
					DialogUtils.showShortToast(WebpageEditActivity.this, "音乐添加失败（" + e.getMessage() + ")");
				}
			}
		} else if (requestCode == BeautyManager.REQUEST_BACKGROUND && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String current_filter = bundle.getString("background_current");
				// Nothing changes when the same background key comes back. The new settings are
				// stored on the magazine; "defaults" hides the background image, and any other key
				// shows background_normalUrl cropped to fill.
				if(!current.equals(current_filter)) {
					BackgroundImage bgClassic = new BackgroundImage();
					bgClassic.setTopImg(bundle.getString("background_serviceUrl"));
					bgClassic.setFallImg(bundle.getString("background_unitUrl"));
					bgClassic.setSpeed(bundle.getFloat("speed"));
					bgClassic.setSize(bundle.getInt("size"));
					bgClassic.setNumber(bundle.getInt("number"));
					bgClassic.setDegree(bundle.getInt("degree"));
					bgClassic.setDirection(bundle.getString("direction"));
					magazine.setBgClassic(bgClassic);
					current = current_filter;
					if(!current.equalsIgnoreCase("defaults")) {
						ImageLoader.getInstance().displayImage(bundle.getString("background_normalUrl"), backgroundImageView);
						backgroundImageView.setScaleType(ScaleType.CENTER_CROP);
						backgroundImageView.setVisibility(View.VISIBLE);
					} else {
						backgroundImageView.setVisibility(View.GONE);
					}
				}
				
			}
		}
	}

	/**
	 * Requests the online music list; the callback passes the handler to the UI thread as
	 * RESULT_MUSIC_DATA.
	 */
	private void initMusicData() {
		final MagazineMusicHandler mmhandler = new MagazineMusicHandler();
		mmhandler.request(this, new Bundle(), new BaseHandler.IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(RESULT_MUSIC_DATA, mmhandler));
			}
		});
	}
	
	/**
	 * Uploads a local music file on a background thread. On success the returned URL becomes the
	 * background music. Either outcome posts 10010 so that handlerMessage calls dismissDialog, and
	 * an error also shows a toast on the UI thread.
	 */
	private void uploadMusic(final String path) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				UploadPic2QiNiu.getInstance().uploadImage(path, new UploadPic2QiNiu.QiniuUploadUitlsListener() {
					
					@Override
					public void onSucess(String urlPath) {
						magazine.setBgMusic(urlPath);
						getHandler().sendEmptyMessage(10010);
					}
					
					@Override
					public void onProgress(int i) {
						
					}
					
					@Override
					public void onError(int errorCode, String msg) {
						WebpageEditActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showShortToast(WebpageEditActivity.this, "音乐上传失败，请重试");
							}
						});
						getHandler().sendEmptyMessage(10010);
					}
				});
			}
		}).start();
	}
}
