/*
 * Edits the picture list of one magazine page passed in as the "mpage" extra, showing one large
 * picture plus a thumbnail strip, and returns the edited page as the "page" result on confirm.
 * Tapping the large picture opens a popup offering the album or the camera. Either path ends in a
 * crop (request 0) whose bitmap is uploaded through UploadManager. The upload callback posts
 * EVENT_UPLOAD_SUCCESS to handlerMessage, which inserts or replaces a picture depending on the
 * isInsert flag set when the popup opened. Every list change rebuilds the thumbnails with
 * showPictures and redraws the large picture and title with showPicture.
 */
package com.bravilin.ui.activity.magazine.dynamic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.view.ItemPopup;
import com.lz.view.ItemPopup.PopItem;
import com.lz.view.ItemPopup.PopItemListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.bravilin.BaseActivity;
import com.bravilin.data.magazine.PictureData;
import com.bravilin.data.vo.Page;
import com.bravilin.ui.activity.magazine.PictureSelectActivity;
import com.bravilin.ui.adapter.magazine.PictureSelectAdapter;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.UploadUtils;
import com.bravilin.util.VersionUtils;
import com.bravilin.view.GobackView;
import com.bravilin.view.PictureSelectLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 多模板头图编辑模块
 */
public class MultPictureActivity extends BaseActivity {
	/**
	 * Large preview; its tag holds the list index of the picture it shows, set by showPicture and
	 * read by replacePicture.
	 */
	private ImageView picture = null;
	private TextView txt_title=null;//设置顶部标题多图片编辑模块
	private DisplayImageOptions options;
	/**
	 * Working copy of the page's pictures; mPage is only updated from it when the confirm button
	 * is pressed, so backing out leaves the page unchanged.
	 */
	public List<PictureData> pictureList = new LinkedList<PictureData>();
	private Page mPage;
	
	/**
	 * Message codes handled by handlerMessage: an upload finished with a URL in obj, or a refresh
	 * of the list showing the Integer index in obj.
	 */
	private static final int EVENT_UPLOAD_SUCCESS = 10001;
	private static final int EVENT_REFRESH_PICTURES = 10002;
	private ItemPopup mPopup = null;
	/**
	 * Kept in a field so the upload completion handler can read its base address after
	 * uploadPicture returns.
	 */
	private UploadUtils.UploadToken upload_token = null;
	/**
	 * Chooses add versus replace when an upload succeeds; written by imageChooseItem before any
	 * album or camera result can arrive.
	 */
	private boolean isInsert=true;

	/**
	 * 获取控件
	 */
	private void initView() {
		//直接返回
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MultPictureActivity.this.finish();
			}
		});
		//确认按钮
		GobackView btn_confirm = (GobackView)findViewById(R.id.btn_confirm) ;
		btn_confirm.setBtnIds(R.drawable.confirm, R.drawable.confirm_click, R.string.empty);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the page's list contents with the edited list and returns the whole
				// page, so the caller gets order, additions and replacements in one object.
				mPage.getPicture().clear();
				mPage.getPicture().addAll(pictureList);
				Bundle bundle = new Bundle();
				bundle.putSerializable("page", mPage);//需要把新的图片列表传入
				Intent intent=new Intent();
				intent.putExtras(bundle);
				MultPictureActivity.this.setResult(RESULT_OK, intent);
				MultPictureActivity.this.finish();
			}
		});

		picture = (ImageView) findViewById(R.id.picture);//显示大图片区域
		txt_title=(TextView) findViewById(R.id.txt_title);
		
		// The large picture always opens the chooser in replace mode, so an upload from here
		// overwrites the picture currently shown.
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String[] items = {"相册图片","直接拍照"};
                imageChooseItem(v,items,false);//最后一个参数值,false是替换图片
			}
		});

	}

	/**
	 * 替换图片
	 * @param pic_view
	 * @param url
	 */
	private void replacePicture(ImageView pic_view, String url) {
		try {
			// The index comes from the tag that showPicture set; if no tag was set, unboxing fails
			// and the catch shows the exception message in a toast.
			int index = (Integer) pic_view.getTag();
			pictureList.get(index).url = url;
			// Rebuilds the thumbnails so the new URL appears there as well as in the large view.
			showPictures(index);
		} catch (Exception e) {
			DialogUtils.showShortToast(this, "图片替换失败（" + e.getMessage() + "）");
		}
	}

	/**
	 * 设置顶部标题的演示内容
	 * @param index
	 */
	private void setViewTitleText(int index){
		if (index > pictureList.size()) {
			index = pictureList.size() - 1;
		}
		// A negative index is shown as the first picture; for example index -1 with 7 pictures
		// gives the "1 / 7" title.
		if (index < 0) {
			index = 0;
		}
		String row_str = (index+1) + " / " + pictureList.size();// 例如“1/7”，1  --->index为0
		String template_str = getResources().getString(R.string.select_picture) ;
		// The position text is formatted into the select_picture resource string, which carries
		// the placeholder.
		String display_str = String.format(template_str, row_str);
		txt_title.setText(display_str);
	}

	/**
	 * 显示小图片列表
	 * @param index
	 */
	private void showPictures(final int index) {
		findViewById(R.id.picture_view).setVisibility(View.VISIBLE);
		PictureSelectLayout picture_layout = (PictureSelectLayout) findViewById(R.id.pictureLayout);// 底部图片选择
		// A fresh adapter is built on each call, so the strip always mirrors pictureList after any
		// add, replace or delete.
		PictureSelectAdapter adapter = new PictureSelectAdapter(this);
		List<Map<String, Object>> image_list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < pictureList.size(); i++) {// 构建小图片列表显示
			Map<String, Object> picture = new HashMap<String, Object>();
			picture.put("image", pictureList.get(i).url);
			picture.put("index", i);
			image_list.add(picture);
		}
		// One extra blank slot follows the real thumbnails, with index equal to the list size;
		// with 5 pictures the slots run 0–4 plus slot 5 for adding.
		Map<String, Object> picture = new HashMap<String, Object>();
		picture.put("image", "");
		picture.put("index", pictureList.size());
		image_list.add(picture);// 底部添加图片的空格
		adapter.setListData(image_list);
		picture_layout.setAdapter(adapter);// 设置底部小图片列表

		showPicture(index);// 显示指定的图片
	}

	private void uploadPicture(final String picfile, Bitmap bmp) throws Exception {
		// A token of type "picture" is requested for each upload; without one nothing is uploaded
		// and no progress dialog is shown.
		upload_token = UploadUtils.getUploadToken(this, "picture");
		if (upload_token == null) {
			DialogUtils.showShortToast(this, "获取文件上传令牌失败");
			return;
		}
		showProgress();
		UploadManager uptr = new UploadManager();
		// The bitmap is sent as bytes under the key picfile; the progress dialog is dismissed in
		// the callback whether or not the upload succeeded.
		uptr.put(ImageUtils.bitmap2Bytes(bmp), picfile, upload_token.getToken(), new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				dismissDialog();
				if (!info.isOK()) {
					DialogUtils.showShortToast(MultPictureActivity.this, "图片上传失败" + "(" + info.error + ")");
					return;
				}

				// The public URL is the token's base address plus the file key, passed to
				// handlerMessage to add or replace the picture.
				getHandler().sendMessage(getHandler().obtainMessage(EVENT_UPLOAD_SUCCESS, upload_token.getBase() + picfile));
				LogUtils.d(null, "upload success" + "(" + picfile + ")");
			}
		}, null);

	}


	/**
	 * 添加图片 index为插入的图片位置索引 url为得到的图片访问地址
	 * @param index
	 * @param url
	 */
	public void addPicture(int index, String url) {
		// 添加完成后定位到新的图片
		if (index > pictureList.size()) {
			// Clamps the position into 0..size, so an index past the end appends and a negative
			// one inserts at the front.
			index = pictureList.size();
		}
		if (index < 0) {
			index = 0;
		}
		PictureData pic;
		// The new entry is a copy of the first picture with only the URL changed, so it inherits
		// fields such as w and h; the list must not be empty.
		pic = pictureList.get(0).getCopy();
		pic.url = url;
		pictureList.add(index, pic);
		showPictures(index);
	}

	/**
	 * 删除图片
	 * @param index
	 */
	public void delPicture(int index) {
		// Deletion is refused while three or fewer pictures remain, so a page never drops below
		// three.
		if (pictureList.size() <= 3) {
			DialogUtils.showShortToast(this, "最少保留三张图");
			return;
		}
		if (index < 0 || index > pictureList.size() - 1) {
			return;
		}
		pictureList.remove(index);
		// After removal the previous picture is shown, or the new first one when index 0 was
		// removed; deleting index 4 shows 3, and the refresh goes through the handler as
		// EVENT_REFRESH_PICTURES.
		int shownIndex = 0;
		if (index > 0) {
			shownIndex = index - 1;
		}
		//删除响应
		getHandler().sendMessage(getHandler().obtainMessage(EVENT_REFRESH_PICTURES, shownIndex));
	}
	
	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case EVENT_UPLOAD_SUCCESS:
			// In insert mode the uploaded picture is always appended at the end of the list.
			if(isInsert){
				addPicture(pictureList.size(), (String) msg.obj);
			}else{
				// In replace mode the target is whichever index the large preview's tag holds at
				// that moment.
				replacePicture(picture, (String) msg.obj);
			}
			break;
		case EVENT_REFRESH_PICTURES:
			int idx = (Integer) msg.obj;
			showPictures(idx);
			break;
		}
	}
	/**
	 * 上传文件分类选择调用
	 * @param v
     */
    public void imageChooseItem(View v,String[] items,boolean insert) {
    	if(insert){
    		// The nine-picture limit applies only to inserts; replacing never changes the count.
    		if(pictureList.size()>=9){
    			DialogUtils.showShortToast(MultPictureActivity.this, "最多添加九张图");
    			return ;
    		}
    	}
		List<PopItem> imageitem = new ArrayList<PopItem>() ;
		for(int i=0; i< items.length; i++){
			PopItem popItem = new PopItem() ;
			popItem.setText(items[i]);
			popItem.setIndex(i);
			imageitem.add(popItem);
		}
    	// Any popup still open is dismissed before a new one is built, so only one chooser shows
    	// at a time.
    	if(mPopup != null && mPopup.isShowing()){
    		mPopup.dismiss();
    	}
        mPopup = new ItemPopup(this);
        mPopup.show(v, imageitem);
        isInsert = insert;
        mPopup.setOnItemClickListener(new PopItemListener() {
            @Override
            public void onClick(View view, PopItem popItem) {
                // Item 0 opens the album picker for exactly one picture under request code 2; item
                // 1 starts the camera under request code 1.
                if(popItem.getIndex() == 0){
                    Intent multi_intent = new Intent(MultPictureActivity.this, PictureSelectActivity.class);
                    Bundle multi_bundle = new Bundle();
                    multi_bundle.putInt("from", 50);
                    multi_bundle.putInt("min_counts", 1);
                    multi_bundle.putInt("max_counts", 1);
                    multi_intent.putExtras(multi_bundle);
                    startActivityForResult(multi_intent, 2);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }else if(popItem.getIndex() == 1){
                		ImageUtils.startActionCamera(MultPictureActivity.this, 1);
                }
            }
        });
	}
	/*
	* 处理返回结果
	* @param requestCode  请求码  0裁剪 1 拍照 2 相册
	* @param resultCode  RESULT_OK 成功
	* @param data
	*/
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:// 裁剪
			// A cancelled crop returns no intent, so nothing is uploaded.
			if (data == null) {
				break;
			}
			try {
				// 判断版本，低于3.0从返回数据中取bitmap，否则从裁剪后的文件读取
				if(!VersionUtils.hasHoneycomb()){
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The upload key is a random UUID, lower-cased with its hyphens removed,
						// plus ".jpg": 32 hex characters and the extension.
						String random_picture_name = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "") + ".jpg";
						Bitmap photo = extras.getParcelable("data");
						uploadPicture(random_picture_name, photo);
					}
				}else{
					ImageUtils.scanPhoto(this,ImageUtils.getProtraitPath());
					String random_picture_name =  UUID.randomUUID().toString().toLowerCase().replaceAll("-", "") + ".jpg";
					Bitmap photo = BitmapFactory.decodeFile(ImageUtils.getProtraitPath());
					uploadPicture(random_picture_name, photo);
				}
			} catch (Exception ex) {
				// Any failure while preparing or starting the upload ends here with a toast and a
				// log entry; upload errors reported later are handled in the callback.
				DialogUtils.showShortToast(MultPictureActivity.this, "图片上传失败" + "(" + ex.getMessage() + ")");
				LogUtils.e(null, "图片上传失败", ex);
			}
			break;
		case 1:// 拍照
			// The camera photo is taken from the crop URI if ImageUtils has one, else from the
			// returned intent, then sent to crop (request 0). The crop size is 640·w by 1008·h
			// from the first picture's w and h strings; w "0.5" and h "1" give 320 by 1008.
			if (resultCode == RESULT_OK) {
				Uri newUri = ImageUtils.getCropUri();
				// 获取相机拍照的图片信息
				if (newUri == null && data != null) {
					newUri = data.getData();
				}
				if (newUri == null) {
					// 若还是无法获取数据，提示错误
					DialogUtils.showShortToast(this, "图片获取失败2");
					break;
				}
				//跳转到裁剪模块
				ImageUtils.startActionCrop(this, 0, newUri, (int)(640 * Double.parseDouble(pictureList.get(0).w)),  (int)(1008 * Double.parseDouble(pictureList.get(0).h)), (int)(640 * Double.parseDouble(pictureList.get(0).w)),  (int)(1008 * Double.parseDouble(pictureList.get(0).h)));
			}
			break;
		case 2:// 相册（单张的时候）
			// The album picker returns its choice as the "share_list" string list; only the first
			// path is cropped, at the same size used for camera photos.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if(extras == null || extras.getSerializable("share_list") == null){
					DialogUtils.showShortToast(this, "图片获取失败");
					break ;
				}
				ArrayList<String> dataList = (ArrayList<String>) extras.getSerializable("share_list");
				//跳转到图片裁剪接口
				ImageUtils.startActionCrop(this, 0, Uri.fromFile(new File(dataList.get(0))), (int)(640 * Double.parseDouble(pictureList.get(0).w)),  (int)(1008 * Double.parseDouble(pictureList.get(0).h)), (int)(640 * Double.parseDouble(pictureList.get(0).w)),  (int)(1008 * Double.parseDouble(pictureList.get(0).h)));
			}
			break;
		}
	}
	/*
	* 创建Activity
	* @param savedInstanceState
	* @return void
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mult_picture_edit);
		
		
		// Thumbnails and the preview are cached in memory and on disk and decoded as RGB_565 with
		// power-of-two subsampling.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		/**获取传递过来的数据*/
		if(getIntent().getSerializableExtra("mpage") == null ){
			// Without the "mpage" extra the activity stays open, but initView never runs, so its
			// buttons have no listeners.
			DialogUtils.showShortToast(this, "没有传递必须参数");
		}else{
			mPage = (Page)getIntent().getSerializableExtra("mpage");
			// Copies the page's pictures into the working list so edits stay local until confirm.
			pictureList.addAll(mPage.getPicture());
			initView();
			showPicture(0);
			setViewTitleText(0);
			showPictures(0);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void showPicture(final int index) {
		// Out-of-range indices are ignored, leaving the current preview and title unchanged.
		if(index <0 || index > pictureList.size() - 1){
			return;
		}
		// Records which picture is shown so a later replace knows its target.
		picture.setTag(index);
		ImageLoader.getInstance().displayImage(pictureList.get(index).url, picture, options);
		
		setViewTitleText(index);//显示标题内容
	}

}
