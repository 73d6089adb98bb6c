/*
 * Builds an editable picture page, with a title, an author, up to 30 captioned pictures and an end
 * text, then renders it to local HTML for preview. Each ImageItem owns one picture's views, its
 * source file, a cached JPEG named after its position inside cacheFile, and a decoded bitmap. The
 * item at index 0 reuses the cover views from the layout, and the rest are built in code and
 * inserted into colorpageLayout. Bitmaps decode on background threads under the shared lock, and
 * only for items in the scrolled window; a touch-up polls the scroll offset every 500 ms through
 * WPEditHandler and calls refresh once it stops changing. Sending runs CompleteContent off the UI
 * thread to write the JPEGs and HTML, while back() turns the current state into a stored draft.
 */
package com.lz.communityshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.common.utils.StringUtils;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Constant;
import com.lz.beauty.MeituFolderSelectActivity;
import com.lz.alvetia.MainActivity;
import com.lz.imageview.AppUtil;
import com.bravilin.util.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editing state lives in plain fields that are shared by the UI thread, the per-item loader
 * threads and CompleteContent, so changes to them must respect the lock and flag rules noted
 * below.
 */
@SuppressLint("NewApi")
public class WebpageEditActivity extends Activity{

    /**
     * title holds the page heading, editorView the author line and endView the trailing summary
     * that follows the last picture.
     */
    EditText title, endView, editorView;
    GobackView back;
    Button save;
	LinearLayout colorpageLayout;
    /**
     * List order is page order: the item at position i has index i and caches its JPEG as
     * (i+1).jpg, and insert, remove and CompleteContent all depend on that. The add row is hidden
     * once the list reaches 30.
     */
    ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
    ScrollView scrollView;
    /**
     * distance is the last sampled scroll offset, and isVisiable uses it as the top of the visible
     * window.
     */
    float distance = 0, tmpDistance = 0;
    ProgressDialog progress;
    /**
     * Static so that code holding no reference to the activity can post to it; onCreate replaces
     * it for each new instance.
     */
    public static WPEditHandler handler;
    /**
     * cacheFile is this session's folder of numbered JPEGs, copied assets and HTML; webpageFile
     * points at the HTML passed to the preview.
     */
    File cacheFile, webpageFile;
    TextView  titleView;
    ImageView addPic , share_webpage_cover;
    TextView textView;
    boolean moveListen = false;
    /**
     * height is the visible window used for visibility checks; width is the content width that
     * loaded pictures are scaled to fit.
     */
    float height = 0, width = 0;
    /**
     * Serializes every bitmap decode, both the per-item LoadImageThread runs and the encode pass
     * in CompleteContent, so at most one large decode is in memory at a time.
     */
    Object lock;
    /**
     * Set to true before launching another activity so that the following onResume skips refresh;
     * onResume clears it again. It starts as true, so the first resume after onCreate does not
     * refresh either.
     */
    boolean noRefresh = true;
    /**
     * HTML text returned by the first createHtml pass, handed to the preview screen.
     */
    private String content = "";
    /**
     * Cleared in onDestroy so the delayed logging thread started in onCreate does nothing once the
     * screen is gone.
     */
    boolean isActive = true;
    /**
     * Set to 1 when a replace is started from the cover item, so that a position-0 result replaces
     * the cover instead of appending a new item.
     */
    int firstreplace = 0;
    WebpageDraft.DraftItem draftItem = null;
    boolean isDraft = false;
    int rightWidth = 0;
    /**
     * While true, the first loads decode only items with index 0 to 3; see LoadImageThread.
     */
    boolean imgFirstLoad = true;

    /**
     * Session id sent to the editor: a SHA-256 of the current time joined with the API key.
     */
    public static String mSessionId;

    /**
     * Dialog id passed to showDialog when external storage is not mounted.
     */
    private final static int EXTERNAL_STORAGE_UNAVAILABLE = 1;

	/**
	 * Key secret passed to the Aviary editor
	 */
	private static final String API_SECRET = "YOUR_AVIARY_API_SECRET";

	/**
	 * API-KEY read through the Aviary SDK
	 */
	private String mApiKey;

	/**
	 * Path of the file the editor writes its output to
	 */
	String mOutputFilePath;

	private static final String FOLDER_NAME = "aviary";

	/**
	 * Folder the edited pictures are written to
	 */
	private File mGalleryFolder;

    /**
     * Handles the top-bar buttons and the cover and add views. Send requires a non-blank title and
     * at least one picture, then hands the work to CompleteContent on a new thread while a
     * non-cancelable spinner is shown.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_share_back:
                    back();
                    break;
                case R.id.btn_share_send:
                    // trim() makes a title made only of whitespace count as empty.
                    if (TextUtils.isEmpty(title.getText().toString().trim())) {
                        EZApplication.ezToast.setText(R.string.share_title_null);
                        EZApplication.ezToast.show();
                    } else if (imageItems.size() < 1) {
                        EZApplication.ezToast.setText(R.string.share_image_null);
                        EZApplication.ezToast.show();
                    } else {
                        progress.setCancelable(false);
                        progress.show();
                        // isSave is raised before the bitmaps are recycled, so a LoadImageThread
                        // that finishes later recycles its new bitmap instead of showing it during
                        // the save.
                        for (int i = 0; i < imageItems.size(); i++) {
                            imageItems.get(i).isSave = true;
                            imageItems.get(i).recycle();
                        }
                        new Thread(new CompleteContent()).start();
                    }
                    break;
                // The cover opens the picker only while the page has no pictures. No position is
                // sent here, and with firstreplace at 0 a position-0 result appends a new item
                // that becomes the cover.
                case R.id.share_webpage_cover:
                    if (imageItems.size() == 0) {
                        share_webpage_cover.setFocusable(true);
                        share_webpage_cover.setFocusableInTouchMode(true);
                        share_webpage_cover.requestFocus();
                        Intent addintent = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
                        Bundle addbundle = new Bundle();
                        addbundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                        addbundle.putInt("intentFlag", 0);
                        addintent.putExtras(addbundle);
                        startActivityForResult(addintent, Constant.SHARE_REPLACE_CODE);
                        noRefresh = true;
                    }
                    break;
                case R.id.share_webpage_add:
                    addPic.setFocusable(true);
                    addPic.setFocusableInTouchMode(true);
                    addPic.requestFocus();
                    Intent intent = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                    // Sending the current size as position makes onActivityResult take its append
                    // branch, because that position is not below imageItems.size().
                    bundle.putInt("position", imageItems.size());
                    bundle.putInt("intentFlag", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, Constant.SHARE_INSERT_CODE);
                    noRefresh = true;
                    break;
            }
        }
    };

    /**
     * The order of steps matters: handler and lock are created before loadViews, because each
     * ImageItem built there starts a loader thread that synchronizes on lock and may call
     * isVisiable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_webpage_layout);
        back = (GobackView) findViewById(R.id.btn_share_back);
        back.setOnClickListener(listener);
        save = (Button) findViewById(R.id.btn_share_send);
        save.setOnClickListener(listener);
        save.setText("预览");
        titleView = (TextView) findViewById(R.id.webpage_center_title);
        titleView.setText(R.string.share_webpage_edit);
        colorpageLayout = (LinearLayout) findViewById(R.id.webpage_colorpage_layout);
        title = (EditText) findViewById(R.id.share_webpage_title);
        title.getPaint().setFakeBoldText(true);
        editorView = (EditText) findViewById(R.id.share_webpage_editor);
		//---------设置记者姓名
		SharedPreferences rt_sp = getSharedPreferences("alvetia_sdk_setting_login", Context.MODE_PRIVATE);
		// The author field is filled and locked only when the stored login status is "1" and the
		// stored nickname is not empty; otherwise it stays editable.
		String rt_st = rt_sp.getString("status_data", "2");
		if(rt_st.equals("1")){
			SharedPreferences un_sp = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
			String getnick = un_sp.getString("usernick_data", "0");
			if(!getnick.equals("")){
				editorView.setText(getnick);
				editorView.setEnabled(false);
			}
		}
        endView = (EditText) findViewById(R.id.share_webpage_end);
        addPic = (ImageView) findViewById(R.id.share_webpage_add);
        addPic.setOnClickListener(listener);
        scrollView = (ScrollView) findViewById(R.id.share_webpage_scroll);
        scrollView.setOnTouchListener(touchListener);
        // 60 pixels are taken off the display height for the visibility window. The width
        // subtracts the left padding twice, which treats the left and right padding as equal.
        height = MainActivity.displayHeight - 60;
        width = MainActivity.displayWidth - scrollView.getPaddingLeft()*2;

		// Clears the contents of the shared webpage cache directory from earlier sessions, keeping
		// the directory itself, whenever it holds any entry.
		File parent = StorageUtils.getWebpageCacheDirectory(this);
		if(parent.list().length > 0)
			AppUtil.deleteFolderExpPanrent(parent);
        // The millisecond timestamp gives each session its own subfolder for numbered JPEGs and
        // HTML.
        cacheFile = new File(StorageUtils.getWebpageCacheDirectory(this), System.currentTimeMillis() + "");
        cacheFile.mkdirs();
        share_webpage_cover = (ImageView) findViewById(R.id.share_webpage_cover);
        share_webpage_cover.setOnClickListener(listener);
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getResources().getString(R.string.save_setting_waiting));
        // Because the field is static, any earlier instance's handler is replaced here, and
        // messages then reach this instance.
        handler = new WPEditHandler();
        lock = new Object();

		mGalleryFolder = AppUtil.getEditFolder();
		if (!mGalleryFolder.exists()) {
			mGalleryFolder.mkdirs();
		}

		// Launch the Read Api-KEY Task
		new ApiKeyReader().execute();
		// Sends the usage log after a 3-second delay, and only if the screen has not been
		// destroyed by then; any exception is ignored.
		new Thread(new Runnable() {
			public void run() {
				try{Thread.sleep(3000);
					if(isActive)
						AppUtil.sendLog2Server(WebpageEditActivity.this, "分享", "微杂志");
				}catch(Exception e){}
			}
		}).start();

        loadViews();
    }


	/**
	 * Reads the launch extras: a draft is rebuilt from its DraftItem, otherwise "share_list"
	 * supplies file paths. filepathlist is only replaced in the non-draft branch, so for drafts
	 * the path loop does nothing. With no extras or no paths, the placeholder text shows and the
	 * picture area stays hidden.
	 */
	private void loadViews() {
        ArrayList<File> filelist = new ArrayList<File>();
        ArrayList<String> filepathlist = new ArrayList<String>();
        if (getIntent().getExtras() != null){
            isDraft = getIntent().getExtras().getBoolean("isdraft", false);

            if(isDraft){
                draftItem = (WebpageDraft.DraftItem) getIntent().getSerializableExtra("draft_item");
            } else{
                filepathlist = (ArrayList) getIntent().getSerializableExtra("share_list");
            }
            for(int i = 0; i < filepathlist.size(); i++){
                filelist.add(new File(filepathlist.get(i)));
            }
        }
        textView = (TextView) findViewById(R.id.share_webpage_cover_text);
        if(isDraft){
            colorpageLayout.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.webpage_add_layout);
            loadDraft();
            // The add row is hidden once there are 30 pictures, which matches the 30-item limit
            // enforced when inserting.
            if(imageItems.size() >= 30){
                layout.setVisibility(View.GONE);
            } else{
                layout.setVisibility(View.VISIBLE);
            }
        } else{
            if (filelist.size() < 1) {
                colorpageLayout.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }else {
                colorpageLayout.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                LinearLayout layout = (LinearLayout) findViewById(R.id.webpage_add_layout);
                if(filelist.size() >= 30){
                    layout.setVisibility(View.GONE);
                } else{
                    layout.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < filelist.size(); i++) {
                    // Item 0 binds the cover views and ignores pos. Later items are inserted just
                    // before the last child of colorpageLayout, so they keep their list order.
                    ImageItem item = new ImageItem(filelist.get(i), i, "", colorpageLayout.getChildCount() - 1);
                    imageItems.add(item);
                }
            }
        }
	}

    /**
     * draftItem.content is the JSON array written by back(): objects with "path" and "content".
     * index starts at 0, so the first entry becomes the cover. An exception stops the loop,
     * keeping the items added before it.
     */
    private void loadDraft(){
        try{
            title.setText(draftItem.title);
            editorView.setText(draftItem.author);
			//---------设置记者姓名
			SharedPreferences un_sp = getSharedPreferences("alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
			String getnick = un_sp.getString("usernick_data", "0");
			// The author field is locked only when the draft's author equals the stored nickname;
			// a missing nickname reads as "0".
			if(getnick.equals(draftItem.author))
				editorView.setEnabled(false);
            endView.setText(draftItem.summary);
            JSONArray jsonArray = new JSONArray(draftItem.content);
            int index = 0;
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject object = jsonArray.getJSONObject(i);
                File file = new File(object.getString("path"));
                ImageItem item = new ImageItem(file, index, object.getString("content"), colorpageLayout.getChildCount() - 1);
                imageItems.add(item);
                index++;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * What 0 does is wait for scrolling to stop: obj is the scroll view, and if its scrollY equals
     * the last sample, the visible pictures are refreshed; otherwise the new offset is stored and
     * checked again in 500 ms. For example, a touch-up at scrollY 400 with distance 0 stores 400
     * and re-polls, and a second poll at 400 refreshes. What 1 opens the preview; what 2 deletes
     * the draft and closes the screen.
     */
    public class WPEditHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    View scroller = (View) msg.obj;
                    if (distance == scroller.getScrollY()) {
                        refresh();
                    }else {
                        distance = scroller.getScrollY();
                        WebpageEditActivity.handler.sendMessageDelayed(WebpageEditActivity.handler.obtainMessage(0, scroller), 500);
                    }
                    moveListen = true;
                    break;

                case 1:
                    progress.dismiss();
                    Intent intent = new Intent(WebpageEditActivity.this, WebpagePreview.class);
                    Bundle bundle = new Bundle();
                    // webpageFile now points at vmook.html, the second file written by
                    // CompleteContent.
                    bundle.putString("path", webpageFile.getPath());
                    bundle.putString("title", title.getText().toString());
                    bundle.putString("content", content);
                    bundle.putInt("type", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 2:
                    if(isDraft){
                        EZApplication.fileService.deleteDraftItem(draftItem.time);
                    }
                    finish();
                    break;
            }
        }
    }


    /**
     * Copies a resource into file, but only when the file does not exist yet, so later sends reuse
     * copies already present. The whole stream is read at once using available() as the size, and
     * any exception leaves the file missing or partial without reporting it.
     */
    private void write(int sourceId, File file){
        if(!file.exists()){
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = getResources().openRawResource(sourceId);
                int size = in.available();
                byte[] buf = new byte[size];
                in.read(buf);
                in.close();
                out = new FileOutputStream(file);
                out.write(buf);
                out.close();}
            catch(Exception e){
                if (in != null)
                {
                    try{in.close();} catch (IOException e2){}
                }
            }
            finally {
                if (in != null)
                {
                    try{in.close();} catch (IOException e){}
                }
                if (out != null) try{out.close();} catch (IOException e){}
            }
        }
    }

    /**
     * Visible items are reloaded only after every off-screen bitmap has been recycled and gc
     * requested, so memory is freed before new decodes start.
     */
    private void refresh(){
        for (int i = 0; i < imageItems.size(); i++) {
            if (!imageItems.get(i).isVisiable()) {
                imageItems.get(i).recycle();
            }
        }
        System.gc();
        for (int i = 0; i < imageItems.size(); i++) {
            if (imageItems.get(i).isVisiable()) {
                imageItems.get(i).loadImage();
            }
        }
    }

    /**
     * Shifts later items before adding: walking from the end, each item moves its cached JPEG one
     * name up, so no rename overwrites a file still in use. For 3 items and index 1, item 2
     * renames 3.jpg to 4.jpg, then item 1 renames 2.jpg to 3.jpg, which frees 2.jpg.
     */
    private void insert(int index, File file){
        for (int i = imageItems.size() - 1; i >= index; i--) {
            imageItems.get(i).insert();
        }
        // The new view goes (size + 1 - index) children from the end, which is where the current
        // item at that index sits. With 3 items and index 1 it lands three from the end, ahead of
        // items 1 and 2 and the trailing child; because that is before the last child, the item
        // also gets its delayed first load.
        ImageItem item = new ImageItem(file, index, "", colorpageLayout.getChildCount() - (imageItems.size() + 1 - index));
        imageItems.add(index, item);
        if(imageItems.size() >= 30){
            LinearLayout layout = (LinearLayout) findViewById(R.id.webpage_add_layout);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * A removed picture's caption is moved rather than lost: it is prepended to the next item's
     * caption, or to the end text for the last item, with a newline only when the target already
     * has text. "A" joined to "B" becomes "A\nB".
     */
    private void remove(int index){
        ImageItem item = imageItems.get(index);
        String itemText = imageItems.get(index).content.getText().toString();
        // move the removed picture's text to the following item, or to the end text
        if(!TextUtils.isEmpty(itemText)){
            try{
                if(index < imageItems.size() - 1){
                    String txt = imageItems.get(index + 1).content.getText().toString();
                    if(!TextUtils.isEmpty(txt)){
                        itemText = itemText + "\n";
                    }
                    imageItems.get(index + 1).content.setText(itemText + txt);
                } else{
                    String txt = endView.getText().toString();
                    if(!TextUtils.isEmpty(txt)){
                        itemText = itemText + "\n";
                    }
                    endView.setText(itemText + txt);
                }
            }catch(Exception e){}
        }
        // thisRemove deletes index's JPEG first, and then each later item renames its file one
        // slot down in ascending order. Item index+1 moves (index+2).jpg into the freed
        // (index+1).jpg.
        item.thisRemove();
        for (int i = index + 1; i < imageItems.size(); i++) {
            imageItems.get(i).othersRemove();
        }
        imageItems.remove(index);
        // Exactly 29 means the list has just dropped below the 30-item limit, so the add row comes
        // back.
        if(imageItems.size() == 29){
            LinearLayout layout = (LinearLayout) findViewById(R.id.webpage_add_layout);
            layout.setVisibility(View.VISIBLE);
        }
        refresh();
    }

    //获取预览Html
    class CompleteContent implements Runnable{

		/**
		 * The folder is renamed to a fresh timestamp first; existing JPEGs keep their names inside
		 * it, and each item's tmpFile is repointed below to the new folder under its position
		 * name.
		 */
		public void run(){
			File tmp = new File(cacheFile.getParentFile(), System.currentTimeMillis() + "");
			cacheFile.renameTo(tmp);
			cacheFile = tmp;
            ArrayList<WebpageUtil.WContentItem> items = new ArrayList<WebpageUtil.WContentItem>();
            for (int i = 0; i < imageItems.size(); i++) {
                ImageItem imageItem = imageItems.get(i);
                imageItem.tmpFile = new File(cacheFile, (i + 1) + ".jpg");
				// An item still loading gets one 2-second wait before its cached file is checked.
				if(imageItem.isloading){
					try {Thread.sleep(2000);}catch(InterruptedException e){}
				}
                synchronized (lock) {
                // A missing or empty cached JPEG is produced from the source under lock. An Error
                // such as running out of memory is retried with a sample size larger by 2, and if
                // that fails too, the page refers to a picture file that was never written.
                if(imageItem.tmpFile == null || imageItem.tmpFile.length() < 1){
                    try {
                        imageItems.get(i).createFromSource(false);
                    } catch ( Exception e) {
                    } catch ( Error e) {
                        try {
                            imageItems.get(i).createFromSource(true);
                        } catch ( Exception|Error e1) {
                        }
                    }
                    // Only the JPEG on disk is needed for the page, so the bitmap is released
                    // right after encoding.
                    if(imageItem.mBitmap != null){ imageItem.mBitmap.recycle(); imageItem.mBitmap = null; }
                }
                }
                imageItem.isSave = false;
                WebpageUtil.WContentItem wItem = new WebpageUtil.WContentItem();
                // Names match the cached files, so the HTML refers to 1.jpg, 2.jpg and so on, in
                // page order.
                wItem.name = (i + 1) + ".jpg";
                String content = imageItem.content.getText().toString();
                if(!TextUtils.isEmpty(content)){
                    wItem.content = content;
                }
                items.add(wItem);
            }
            // Two passes are made. vmook_template produces the HTML string kept in content, and
            // its magazine.html file is then deleted. vmook_local_template writes vmook.html,
            // which the preview opens. The images and stylesheet are copied into the folder before
            // each pass.
            WebpageUtil util = new WebpageUtil(WebpageEditActivity.this, R.raw.vmook_template);
            try{
                webpageFile = new File(cacheFile, "magazine.html");
                String title1 = title.getText().toString();
                String editor = editorView.getText().toString();
                String end = endView.getText().toString();
				write(R.drawable.weizazhi, new File(cacheFile, "weizazhi.png"));
				write(R.drawable.weizazhi_line, new File(cacheFile, "weizazhi_line.png"));
                write(R.drawable.webcode, new File(cacheFile, "webcode.png"));
                content = util.createHtml(webpageFile, title1, editor, items, end);
                webpageFile.delete();
                webpageFile = new File(cacheFile, "vmook.html");
                util = new WebpageUtil(WebpageEditActivity.this, R.raw.vmook_local_template);
				write(R.raw.client_page1a1cdb, new File(cacheFile, "client-page1a1cdb.css"));
                util.createHtml(webpageFile, title1, editor, items, end);
            }catch(Exception|Error e){}
            // The 2-second delay postpones opening the preview; any exception from the HTML steps
            // is swallowed, so the preview is opened either way.
            handler.sendEmptyMessageDelayed(1, 2000);
        }
	}

    /**
     * 相片属性
     */
    class ImageItem{
        /**
         * For index 0 these are the cover views found by id; for other items, createItem builds
         * them.
         */
        LinearLayout layout;
        ImageView imageView, insertView, deleteView, replaceView, rotateView, editView;
        EditText content;
        /**
         * file is the picture source; tmpFile is the cached, resized JPEG inside cacheFile named
         * after the position.
         */
        File file, tmpFile;
        boolean visiable;
        int index;
        Bitmap mBitmap = null;
        /**
         * isloading is true while a loader runs, and clicks on the item are ignored during that
         * time. isSave makes a late load discard its bitmap. delayed makes the first load wait 500
         * ms.
         */
        boolean isloading = false, isSave = false, delayed = false;

        /**
         * Item 0 binds the static cover views, wires replace, rotate and edit, and records the
         * cover's right padding in rightWidth for items built later. Other items build their
         * views, are added at pos, and sample the current scroll offset so the first visibility
         * check uses it. Every item starts loading at once, and the caption is set only when it is
         * non-empty.
         */
        public ImageItem(File f, int i, String c, int pos){
            file = f;
            index = i;
            if(i ==0){
                layout = (LinearLayout) findViewById(R.id.webpage_cover_layout);
                imageView = (ImageView) findViewById(R.id.share_webpage_cover);
                content = (EditText) findViewById(R.id.share_webpage_cover_descrip);
                colorpageLayout.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                replaceView = (ImageView) findViewById(R.id.share_webpage_replace);
                replaceView.setOnClickListener(listener);
                rotateView = (ImageView) findViewById(R.id.share_webpage_rotate);
                rotateView.setOnClickListener(listener);
                editView = (ImageView) findViewById(R.id.share_webpage_edit);
                editView.setOnClickListener(listener);
                rightWidth = imageView.getPaddingRight();
            }else{
				// An item placed before the last child of colorpageLayout, which is what an
				// insertion does, waits 500 ms before its first decode.
				if(pos < colorpageLayout.getChildCount() -1)
					delayed = true;
				
                createItem();
                colorpageLayout.addView(layout, pos);
				distance = scrollView.getScrollY();
            }
            loadImage();
            if(c != null && !TextUtils.isEmpty(c)){
                content.setText(c);
            }
        }

        /**
         * Builds a caption EditText styled from the author field, above a framed RelativeLayout
         * that holds the picture and a right-aligned column of five buttons. The listener switches
         * on the fixed ids 602 to 606 given to these buttons.
         */
        private void createItem(){
            int padding = editorView.getPaddingLeft();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout = new LinearLayout(WebpageEditActivity.this);
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding/2, padding, padding/2);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            content = new EditText(WebpageEditActivity.this);
            content.setLayoutParams(layoutParams);
            content.setTextColor(editorView.getTextColors());
            content.getPaint().setTextSize(editorView.getTextSize());
            content.setHint(R.string.input_webpage_content);
            content.setHintTextColor(editorView.getHintTextColors());
            content.setPadding(padding, padding, padding, padding);

            RelativeLayout rly = new RelativeLayout(WebpageEditActivity.this);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rly.setLayoutParams(rlp);
            rly.setPadding(padding/2, padding/2, padding/2, padding/2);
            rly.setBackgroundResource(R.drawable.webpage_edit_frame);

            imageView = new ImageView(WebpageEditActivity.this);
			RelativeLayout.LayoutParams imgrlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(imgrlp);
            imageView.setImageResource(R.drawable.progress_rotate);
            imageView.setScaleType((ImageView.ScaleType.CENTER_INSIDE));
            imageView.setMinimumWidth((int)AppUtil.dip2px(WebpageEditActivity.this, 60));
            imageView.setMaxWidth((int)AppUtil.dip2px(WebpageEditActivity.this, 60));
            imageView.setPadding(0, 0, rightWidth, 0);
			LinearLayout lly = new LinearLayout(WebpageEditActivity.this);
            RelativeLayout.LayoutParams lyrlp =  new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lyrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lyrlp.addRule(RelativeLayout.CENTER_VERTICAL);
            lly.setLayoutParams(lyrlp);
            lly.setOrientation(LinearLayout.VERTICAL);
            lly.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)AppUtil.dip2px(WebpageEditActivity.this, 28), LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, padding / 2, 0, padding / 2);
            insertView = new ImageView(WebpageEditActivity.this);
            insertView.setLayoutParams(llp);
            insertView.setId(602);
            insertView.setImageResource(R.drawable.vmook_image_insert);
            insertView.setPadding(padding / 4, padding / 4, padding / 4, padding / 4);
            insertView.setOnClickListener(listener);
            replaceView = new ImageView(WebpageEditActivity.this);
            replaceView.setLayoutParams(llp);
            // This view carries id 603, which the listener maps to remove; deleteView below
            // carries 604, which maps to replace.
            replaceView.setId(603);
            replaceView.setImageResource(R.drawable.vmook_image_delete);
            replaceView.setPadding(padding / 4, padding / 4, padding / 4, padding / 4);
            replaceView.setOnClickListener(listener);
            deleteView = new ImageView(WebpageEditActivity.this);
            deleteView.setLayoutParams(llp);
            deleteView.setId(604);
            deleteView.setImageResource(R.drawable.vmook_image_replace);
            deleteView.setPadding(padding / 4, padding / 4, padding / 4, padding / 4);
            deleteView.setOnClickListener(listener);
            rotateView = new ImageView(WebpageEditActivity.this);
            rotateView.setLayoutParams(llp);
            rotateView.setId(605);
            rotateView.setImageResource(R.drawable.vmook_image_rotate);
            rotateView.setPadding(padding/4, padding/4, padding/4, padding/4);
            rotateView.setOnClickListener(listener);
			editView = new ImageView(WebpageEditActivity.this);
            editView.setLayoutParams(llp);
            editView.setId(606);
            editView.setImageResource(R.drawable.vmook_image_edit);
            editView.setPadding(padding/4, padding/4, padding/4, padding/4);
            editView.setOnClickListener(listener);

            // The column shows, from top to bottom: insert (602), the 604 button, the 603 button,
            // rotate (605) and edit (606).
            lly.addView(insertView);
            lly.addView(deleteView);
            lly.addView(replaceView);
            lly.addView(rotateView);
			lly.addView(editView);

            rly.addView(lly);
            rly.addView(imageView);
            layout.addView(content);
            layout.addView(rly);

        }

        /**
         * An item counts as visible when its top or bottom edge lies strictly within the window
         * from distance to distance + height. Positions of items other than the cover are offset
         * by colorpageLayout's top. With distance 1000 and height 1200 the window is 1000 to 2200,
         * so an item from 900 to 1500 is visible through its bottom edge. Any exception yields
         * false.
         */
        boolean isVisiable(){
			try{visiable = false;
				float y = 0;
				if(index != 0)
					y = colorpageLayout.getTop();
				float top = y + layout.getTop();
				float bottom = y + layout.getBottom(); 
				float  distance = WebpageEditActivity.this.distance + height;
				if((top > WebpageEditActivity.this.distance && top < distance) || (bottom < distance && bottom > WebpageEditActivity.this.distance))
					visiable = true;
			}catch(Exception e){}
			return visiable;
		}

        /**
         * Releases the bitmap, deletes this item's cached JPEG and detaches its views; the caller
         * renumbers the items that follow.
         */
        void thisRemove(){
            recycle();
            if(tmpFile != null && tmpFile.exists())
                tmpFile.delete();
            layout.removeAllViews();
            colorpageLayout.removeView(layout);
            colorpageLayout.invalidate();
        }

        /**
         * Called for each later item after a removal: the index drops by one, and the cached JPEG
         * is renamed to match, for example 4.jpg to 3.jpg.
         */
        void othersRemove(){
            index--;
            File f = new File(cacheFile, (index + 1) + ".jpg");
            if(tmpFile != null && tmpFile.exists())
                tmpFile.renameTo(f);
            tmpFile = f;
        }

        /**
         * Called for each later item before an insertion: the index rises by one, and the cached
         * JPEG moves to the next name, for example 2.jpg to 3.jpg.
         */
        void insert(){
            index ++;
            File f = new File(cacheFile, (index + 1) + ".jpg");
            if(tmpFile != null && tmpFile.exists())
                tmpFile.renameTo(f);
            tmpFile = f;
        }

        /**
         * The cached JPEG of the old picture is deleted, but tmpFile keeps its path, so the next
         * decode from the new source writes the same position name.
         */
        void replace(File file){
            recycle();
            this.file = file;
            if(tmpFile != null) {
                tmpFile.delete();
            }
            loadImage();
        }

        /**
         * The placeholder is set before recycling so the view never draws a recycled bitmap.
         */
        void recycle(){
            if(mBitmap !=null){
                imageView.setImageResource(R.drawable.progress_rotate);
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        /**
         * A missing source shows the not-exist image; a live bitmap is reattached directly;
         * anything else starts a background decode.
         */
        void loadImage(){
			if(!file.exists())
				imageView.setImageResource(R.drawable.vmook_not_exist);
            else if (mBitmap != null && !mBitmap.isRecycled()){
                imageView.setImageBitmap(mBitmap);
            }else{
                new Thread(new LoadImageThread()).start();
            }
        }

        /**
         * Holds lock for the whole decode, so decodes across items and the save pass never
         * overlap. A run returns early if another run is already loading or a live bitmap exists.
         * Under imgFirstLoad, items 0 to 3 decode at once; the first higher index that takes the
         * lock skips and clears the flag, and from then on only items passing isVisiable decode.
         */
        class LoadImageThread implements Runnable{
            @Override
            public void run() {
                synchronized (lock) {
                    if (isloading || (mBitmap != null && !mBitmap.isRecycled())) {
                        return;
                    } else {
						if(delayed){
							try{Thread.sleep(500);}catch(Exception e){}}
						delayed = false;
                        isloading = true;
                        try {
                            boolean load = true;
                            try{
                                if (imgFirstLoad) {
                                    if (index > 3) {
                                        load = false;
                                        imgFirstLoad = false;
                                    }
                                } else if (!isVisiable()) {
                                    load = false;
                                }
                                if (!load) {
                                    isloading = false;
                                    return;
                                }
                                // A non-empty cached JPEG is already resized and rotated, so it is
                                // preferred; otherwise the source is decoded, and retried with a
                                // larger sample size after an Error.
                                if (tmpFile != null && tmpFile.length() >= 1) {
                                    createFromTemp();
                                } else {
                                    try {
                                        createFromSource(false);
                                    } catch (Error e) {
                                        createFromSource(true);
                                    }
                                }
                                if (mBitmap != null) {
                                    System.out.println(index + " pos  ====== " + mBitmap.toString());
                                    WebpageEditActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mBitmap != null && !mBitmap.isRecycled()) {
                                                // isSave means a send started during this decode, so
                                                // the new bitmap is dropped instead of shown.
                                                if (isSave) {
                                                    mBitmap.recycle();
                                                    isSave = false;
                                                } else {
													imageView.setImageBitmap(mBitmap);
													// The picture height is fitted to the content width.
													// With width 700 and a 1000x750 bitmap, scale is 0.7
													// and h is 525; a bitmap no wider than width keeps
													// its own height.
													int h = 0;
													if (width >= mBitmap.getWidth()) {
														h = mBitmap.getHeight();
													} else{
														float scale = width / mBitmap.getWidth();
														h = (int) (mBitmap.getHeight() * scale);
													}
													imageView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
                                                }
                                            }
                                        }
                                    });
                                }
                            }catch(Exception |Error e){}
                            // Reached after any Exception or Error from the steps above, so a
                            // failed decode does not leave the item locked against clicks.
                            isloading = false;
                        } catch (Error e) {}
                    }
                }
            }
        }

        void createFromTemp() throws Exception, Error {
			mBitmap = BitmapFactory.decodeFile(tmpFile.getPath());
        }

        @SuppressWarnings("deprecation")
		void createFromSource(boolean half) throws Exception, Error {
			int side = 1000;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inJustDecodeBounds = true;
			mBitmap = BitmapFactory.decodeFile(file.getPath(), opts);
			opts.inJustDecodeBounds = false;
			int width_tmp = opts.outWidth;
			int height_tmp = opts.outHeight;
			if (width_tmp <= side && height_tmp <= side) {
				mBitmap = BitmapFactory.decodeFile(file.getPath());
			} else {
				int be = Math.max(width_tmp / side, height_tmp / side);
				if (be != 1) {
					if (be % 2 != 0) {
						be--;
					}
				}
				if (be > 2) {
					if (width_tmp / be < side && height_tmp / be < side) {
						be -= 2;
					}
				}
				if(half){
					be += 2;
				}
				opts.inSampleSize = be;
				mBitmap = BitmapFactory.decodeFile(file.getPath(), opts);
				float scale = Math.min((float) side / mBitmap.getWidth(), (float) side / mBitmap.getHeight());
				if (scale < 1.0f) {
					Matrix m = new Matrix();
					m.postScale(scale, scale);
					Bitmap b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
					mBitmap.recycle();
					mBitmap = b;
				}
			}
			// 图片旋转问题
			// 读取图片旋转角度
			try {ExifInterface exif = new ExifInterface(file.getPath());
 				// Only EXIF orientations 6, 3 and 8 are corrected, by 90, 180 and 270 degrees.
 				// Other values, or a failure reading EXIF, leave the bitmap as decoded.
 				int orc = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				int degree = 0;
				if (orc == 6)degree = 90;
				else if (orc == 3)degree = 180;
				else if (orc == 8)degree = 270;
				if (degree != 0) {// 旋转图片
					Matrix m = new Matrix();
					m.postRotate(degree);
					Bitmap b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
					// createBitmap can return the same object, so the bitmap is recycled only when
					// a new one was made.
					if(mBitmap != b) {
						mBitmap.recycle();
					}
					mBitmap = b;
				}
			}catch (Exception e){}
			// 新建或存储
			if(tmpFile == null){
				tmpFile = new File(cacheFile, (index + 1) + ".jpg");
				if(tmpFile.exists())
					tmpFile.delete();
			}
			tmpFile.createNewFile();
			FileOutputStream fos = null;// 文件输出流
			BufferedOutputStream bos = null;// 缓存数据流
			try {fos = new FileOutputStream(tmpFile);
				bos = new BufferedOutputStream(fos);
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				bos.flush();
				bos.close();
				fos.close();
			} catch (Exception e) {
				if (bos != null) {
					bos.flush();
					bos.close();}
				if (fos != null) {
					fos.close();
				}
			}
		}

        /**
         * Clicks are ignored while this item is loading. Insert asks the picker for a picture to
         * go at this item's index, which pushes this item down, and at 30 items it shows a limit
         * message instead. 603 removes the item. 604 and the cover's replace button pick a
         * replacement for it.
         */
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isloading){
                    switch(v.getId()){
                        case 602:
                            if(imageItems.size() == 30){
                                String selectText = getResources().getString(R.string.webpage_edit_insert_max);
                                EZApplication.ezToast.setText(selectText);
                                EZApplication.ezToast.show();
                            } else{
                                Intent intent0 = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
                                Bundle bundle0 = new Bundle();
                                bundle0.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                                bundle0.putInt("position", index);
                                bundle0.putInt("intentFlag", 0);
                                intent0.putExtras(bundle0);
                                startActivityForResult(intent0, Constant.SHARE_INSERT_CODE);
                                noRefresh = true;
                            }
                            break;
                        case 603:
                            remove(index);
                            break;
                        case 604:
                        case R.id.share_webpage_replace:
                            // Marks a cover replacement so that onActivityResult replaces item 0
                            // instead of appending a new cover.
                            if(index == 0) firstreplace = 1;
                            Intent intent = new Intent(WebpageEditActivity.this, MeituFolderSelectActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                            bundle.putInt("position", index);
                            bundle.putInt("intentFlag", 0);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, Constant.SHARE_REPLACE_CODE);
                            noRefresh = true;
                            break;
                        case 605:
                        case R.id.share_webpage_rotate:
                            // Rotation turns the decoded bitmap 90 degrees and rewrites the cached
                            // JPEG, so later reloads and the save pass use the turned image while
                            // the source stays as it was. Without a loaded bitmap the call throws
                            // and is swallowed, and replace deletes the cache, which loses the
                            // turn.
                            try {
                                try {
                                    Matrix m = new Matrix();
                                    m.postRotate(90);
                                    Bitmap b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
                                    imageView.setImageBitmap(b);
                                    mBitmap.recycle();
                                    mBitmap = b;
                                    if(tmpFile == null){
                                        tmpFile = new File(cacheFile, (index + 1) + ".jpg");
                                        if (tmpFile.exists()) tmpFile.delete();
                                    }else{
                                        if(tmpFile.exists()) tmpFile.delete();
                                    }
                                    tmpFile.createNewFile();
                                    FileOutputStream fos = null;// 文件输出流
                                    BufferedOutputStream bos = null;// 缓存数据流
                                    try {
                                        fos = new FileOutputStream(tmpFile);
                                        bos = new BufferedOutputStream(fos);
                                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                                        bos.flush();
                                        bos.close();
                                        fos.close();
                                    } catch (Exception e) {
                                        if (bos != null) {
                                            bos.flush();
                                            bos.close();}
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    }
                                } catch ( Exception  e) {}
                            } catch ( Error e) {}
                            break;
						case 606:
						case R.id.share_webpage_edit:
							imgEdit();
							break;
                    }
                }
            }
        };

		/**
		 * Sends the item's source path as the editor's data and asks for output in a new file in
		 * the edit folder. position goes along with the request and comes back with the
		 * SHARE_BEAUTY_CODE result, which onActivityResult uses to replace this item.
		 */
		private void imgEdit() {
			// Also pass the origin file location
			Uri mImageUri = Uri.parse(this.file.getPath());

			if (mImageUri != null) {
				// check whether the external storage is available
				if (!isExternalStorageAvilable()) {
					showDialog(EXTERNAL_STORAGE_UNAVAILABLE);

				} else {

					// first of all get a new file to write the output picture to
					final File file = getNextFileName();
					if (file != null) {
					
						mOutputFilePath = file.getAbsolutePath();

						// then start feather intent
						Intent newIntent = new Intent(WebpageEditActivity.this, FeatherActivity.class);
						newIntent.setData(mImageUri);
						Bundle bundle = new Bundle();
						bundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_EDIT);
						bundle.putInt("position", index);
						bundle.putString(Constant.BEAUTY_INTENT_KEY, file.getPath());
						newIntent.putExtras(bundle);
						newIntent.putExtra("path", file.getPath());

						newIntent.putExtra("extra-api-key-secret", API_SECRET);
						
						// set the output file path to the intent
						newIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));

						newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
						newIntent.putExtra("output-quality", 90);
						
						newIntent.putExtra("white-label", true);

						// max image size to load: the larger screen side divided by 1.2
						final DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// The largest image the editor loads is the longer screen side divided by
						// 1.2; a 1080x1920 screen gives 1600.
						int max_size = Math.max(metrics.widthPixels, metrics.heightPixels);
						max_size = (int)(max_size/1.2f);
						newIntent.putExtra("max-image-size", max_size);

						// Set the hi-res session id
						mSessionId = StringUtils.getSha256(System.currentTimeMillis() + mApiKey);
						newIntent.putExtra("output-hires-session-id", mSessionId);
						
						newIntent.putExtra("save-on-no-changes", true);

						// start the activity and wait for the result		
						startActivityForResult(newIntent, Constant.SHARE_BEAUTY_CODE);
						noRefresh = true;
					} else {
						// failed to create the new Aviary File
						new AlertDialog.Builder(WebpageEditActivity.this)
								.setTitle(android.R.string.dialog_alert_title)
								.setMessage("Failed to create a new File")
								.show();
					}
				}
			}
		}
		/**
		 * Returns a new timestamped {@link File} in the gallery folder,
		 * or null when that folder is missing
		 */
		private File getNextFileName() {

			// Names use "mt_" plus the current milliseconds, so two calls in the same millisecond
			// produce the same name.
			if (null != mGalleryFolder && mGalleryFolder.exists()) {
				String filename = "mt_" + System.currentTimeMillis() + ".jpg";
				return new File(mGalleryFolder, filename);
			}
			return null;
		}

		/**
		 * Check we have a proper external storage to write to
		 */
		private boolean isExternalStorageAvilable() {
			// Only MEDIA_MOUNTED counts as available; a read-only mount returns false.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			} else {
				return false;
			}
		}

    };

    /**
     * A touch-up schedules the first scroll poll after 500 ms, with the scroll view as obj.
     * Returning false leaves scrolling to the scroll view itself, and every touch-up starts its
     * own poll chain.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    moveListen = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    moveListen = true;
                    handler.sendMessageDelayed(handler.obtainMessage(0, v), 500);
                    break;
            }
            return false;
        }
    };



    /**
     * A null data, as on cancel, is ignored. A replace result for position 0 appends a new cover
     * when the page was empty, or replaces the cover when firstreplace is set; other positions in
     * range are replaced and out-of-range ones are dropped. An insert below the size inserts
     * there, and any other insert appends, hiding the add row at 30. An editor result replaces the
     * item at its returned position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constant.SHARE_REPLACE_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int positon = bundle.getInt("position");
                File file = new File(bundle.getString(Constant.REPLACE_INTENT_KEY));
                if(positon == 0){
                    if(firstreplace == 0){
                        // imageItems.size() is the new item's index, and when the page is empty
                        // that is 0, so the constructor binds the cover views.
                        ImageItem item = new ImageItem(file, imageItems.size(), "", 0);
                        imageItems.add(item);
                    } else{
                        imageItems.get(positon).replace(file);
                        firstreplace = 0;
                    }
                } else if(positon < imageItems.size()){
                    imageItems.get(positon).replace(file);
                }
            }
        } else if(requestCode == Constant.SHARE_INSERT_CODE && data != null)
        {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int positon = bundle.getInt("position");
                File file = new File(bundle.getString(Constant.REPLACE_INTENT_KEY));
                if(positon < imageItems.size()) insert(positon, file);
                else{
                    ImageItem item = new ImageItem(file, imageItems.size(), "", colorpageLayout.getChildCount()-1);
                    imageItems.add(item);
                    if(imageItems.size() >= 30){
                        LinearLayout layout = (LinearLayout) findViewById(R.id.webpage_add_layout);
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        } else if(requestCode == Constant.SHARE_BEAUTY_CODE && data != null)
        {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int positon = bundle.getInt("position");
                File file = new File(bundle.getString(Constant.BEAUTY_INTENT_KEY));
                imageItems.get(positon).replace(file);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every bitmap and deletes this session's cache folder, including the rendered
        // HTML.
        for(int i = 0; i < imageItems.size(); i++){
            imageItems.get(i).recycle();
        }
        AppUtil.deleteFolder(cacheFile, true);
        isActive = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Hides the soft keyboard for the focused view. refresh is skipped on the return from the
        // picker or editor, because onActivityResult has already loaded the changed items.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (imm != null && view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {}
        if(!noRefresh) refresh();
        noRefresh = false;
        super.onResume();
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs the same draft logic as the on-screen back button instead of closing
        // the screen directly.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

	/**
	 * Builds a snapshot draft whose JSON array of path and caption objects matches what loadDraft
	 * parses, with item 0's path as the cover. An edited draft keeps its contents unchanged and is
	 * otherwise replaced under a new timestamp. A new page asks whether to save before leaving.
	 */
	private void back() {
		final WebpageDraft.DraftItem tmp = new WebpageDraft.DraftItem();
		if(draftItem == null)
			draftItem = new WebpageDraft.DraftItem();
		try{
			// toString() on the field text does not return null, so these checks always pass; an
			// exception later in this block leaves the remaining snapshot fields unset.
			if(title.getText().toString() != null)
				tmp.title = title.getText().toString();
			if(editorView.getText().toString() != null)
				tmp.author = editorView.getText().toString();
			if(endView.getText().toString() != null)
				tmp.summary = endView.getText().toString();
			JSONArray jsonArray = new JSONArray();
			for (int i = 0 ; i< imageItems.size(); i++){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("path", imageItems.get(i).file.getPath());
				jsonObject.put("content", imageItems.get(i).content.getText().toString());
				jsonArray.put(jsonObject);
				if(i ==0){
					tmp.coverPath = imageItems.get(i).file.getPath();
				}
			}
			tmp.content = jsonArray.toString();
			tmp.date = AppUtil.getCurrentDate();
			tmp.index = "0";
			tmp.position = "0";
			tmp.bgmusic = "";
		}catch(Exception e){}

		if(isDraft){
			// A draft is only rewritten when the title, author, summary or picture JSON differ;
			// changing only a caption changes the JSON.
			if(tmp.title.equals(draftItem.title) && tmp.author.equals(draftItem.author)
					&& tmp.summary.equals(draftItem.summary) && tmp.content.equals(draftItem.content)){
				finish();
			} else{
				EZApplication.fileService.deleteDraftItem(draftItem.time);
				draftItem = tmp;
				draftItem.time = System.currentTimeMillis() + "";
				EZApplication.fileService.saveDraftItems(draftItem);
				finish();
			}
		} else {
			draftItem = tmp;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.save_setting_hint)
					.setMessage(R.string.vmook_save_as_draft)
					.setPositiveButton(R.string.vmook_save, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								draftItem.time = System.currentTimeMillis() + "";
								// After saving, the folder-select screen is told to reload when
								// its handler exists. If saving fails, a toast is shown and the
								// screen stays open; cancel only closes the dialog.
								EZApplication.fileService.saveDraftItems(draftItem);
								if (ShareFolderSelectActivity.handler != null)
									ShareFolderSelectActivity.handler.sendEmptyMessage(0);
							}catch(Exception e){
								e.printStackTrace();
								EZApplication.ezToast.setText("保存失败");
								EZApplication.ezToast.show();
								return;
							}
							finish();
						}
					}).setNeutralButton(R.string.vmook_not_save, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
		}
	}

	/**
	 * Async task used to read the API KEY off the main thread
	 */
	class ApiKeyReader extends AsyncTask<Void, Void, String> {

		/**
		 * Reads the key off the main thread; onPostExecute runs on the UI thread, so setApiKey can
		 * show a dialog.
		 */
		@Override
		protected String doInBackground(Void... params) {
			return SDKUtils.getApiKey(getBaseContext());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setApiKey(result);
		}
	}

	/**
	 * Stores the {@link #mApiKey} and warns when it is missing
	 * 
	 * @param value
	 */
	private void setApiKey(String value) {

		mApiKey = value;

		// Only null triggers the warning; an empty key is stored without comment.
		if (null == value) {
			String message = "API-KEY is missing. " + "Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY'"
					+ " android:value='your-api-key' /> inside the <application /> tag of your AndroidManifest.xml file?";

			new AlertDialog.Builder(this).setTitle("API-KEY Missing!").setMessage(message).show();
		}
	}
}
