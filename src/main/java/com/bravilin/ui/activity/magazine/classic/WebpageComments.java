/*
 * Shows the likes and comments of one magazine, identified by the "mid" extra, and lets the user
 * like it, cancel the like, post a comment or reply to another user. onCreate reads the intent.
 * Unless the caller passed the like state, it asks MagazineActionHandler for it. It then fetches
 * magazine/info.json on a worker thread, parses it into likesVector and commentsVector, and sends
 * message 1 to CommentHandler, which builds the avatar row and comment rows on the UI thread.
 * Liking, cancelling, posting and loading more pages each run on a new thread and report back
 * through CommentHandler codes 4, 5, 0 and 2. The reply target lives in echo_uid, echo_nick and
 * echo_index.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.alvetia.CrashHandler;
import com.lz.imageview.ImageUtils2;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.mine.CommentThumbListActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineActionHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StorageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.GobackView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 杂志评论页面
 * 
 */
public class WebpageComments extends BaseActivity implements View.OnClickListener,View.OnTouchListener {

	/**
	 * Request code for SearchEchoActivity; onActivityResult only accepts a picked reply target
	 * when the result carries this code.
	 */
	public static final int REQUEST_ACTIVITY_ECHO = 1;
	/**
	 * Value of the "fromwhere" extra meaning the like count and liked flag arrive in the intent,
	 * so the separate like-state request in onCreate is skipped.
	 */
	public static final int FROM_PREVIEW = 1;
	/**
	 * Cap on the liker avatars initLikes draws; likers past the seventh stay only in likesVector.
	 */
	public static final int LIKE_ICONSHOW_MAXNUMBER = 7;
	
	private Bundle bundle = null;
	/**
	 * Any bitmaps held here are recycled by recycleBitmap when the activity is destroyed.
	 */
	private Hashtable<String, Bitmap> iconHash = new Hashtable<String, Bitmap>();
	private GobackView goback;
	private LinearLayout comment_author_icon_layout;
	private LinearLayout comment_detail_layout;
	private TextView addMore;
	private TextView thumb_count;
	private TextView comment_send;
	private TextView comment_echo;
	private TextView no_like_text;
	private TextView no_comment_text;
	private RelativeLayout comment_bottom_layout;
	private EditText comment_content;
	private ImageView comment_favor;
	private File iconFolder;
	private File magazineFolder;

	private BorderScrollView borderScrollView;
	/**
	 * Filled from the response's "likes" array by initInfo; initLikes and setLikeLayout read its
	 * size to choose the empty or filled layout.
	 */
	private Vector<JSONObject> likesVector = new Vector<JSONObject>();
	/**
	 * Starts with the "comments" array from info.json, and addMoreComment appends each later page;
	 * its old size marks where newly added rows begin.
	 */
	private Vector<JSONObject> commentsVector = new Vector<JSONObject>();
	/**
	 * Avatar edge in pixels, a tenth of the screen width; iconHidth copies it so avatars are
	 * square. For a 1080 px screen this is 108, giving margins of 13 at the sides and 54 above and
	 * below.
	 */
	private int iconWidth;
	private int iconHidth;
	private CommentHandler commentHandler;
	/**
	 * Raw JSON from comment/more.json; the loader thread writes it before sending message 2, and
	 * addMoreComment parses it on the UI thread.
	 */
	private String moreComments;
	/**
	 * Text of the comment box, captured when an upload succeeds and used by
	 * invalidComment_detail_layout as the new row's text.
	 */
	private String contentString = "";
	private String echo_uid; // 回复的UID
	private String echo_nick; // 回复的昵称
	/**
	 * Raw magazine/info.json response; besides being parsed by initInfo it is passed whole to
	 * CommentThumbListActivity, which only opens when this is non-empty.
	 */
	private String info;
	/**
	 * Next page to request from comment/more.json; it starts at 2 because the first batch comes
	 * with info.json, and it advances only when a page returns rows.
	 */
	private int page = 2;
	private ProgressDialog addTaskDialog;
	private String avatarUrl;
	private String magazienTitle;
	private String comment;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private Vector<CircularImage> commentImageView;
	/**
	 * Stays true until message 1 first renders the page; while true, setLikeState only sets the
	 * icon and leaves the count text alone.
	 */
	private boolean isInit = true;
	/**
	 * Set when the comment rows are taller than the scroll area; it gates loading more on scroll
	 * and is cleared when a page comes back empty.
	 */
	private boolean isNeedRefesh;
	/**
	 * Volatile because the loader thread and the UI thread both write it; it keeps a second fetch
	 * from starting while one is in flight.
	 */
	private volatile boolean isLoadingMore = false;
	private boolean liked;  //用户是否喜欢
	/**
	 * False while a like or cancel request is pending, so the favour button ignores taps; messages
	 * 4 and 5 set it back whether the request worked or not.
	 */
	private boolean likeFinished = true;
	private Resources res;
	private int echo_index = 0;
	private int uidPosition; // 点赞后的用户位置
	/**
	 * Set by a nickname span's click so that the same tap reaching the TextView's own click
	 * listener does not also start a reply.
	 */
	private boolean isClickPriority = false;

	private String like; // 点赞数
	private int likeNum = 0; // 点赞数
	private String mid;
	private int fromWhere = 0; // 记录页面来源，1来自杂志预览主页
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magazine_comments_layout);
		res = getResources();
		imageLoader = ImageLoader.getInstance(); // 加载器
		// 设置图片加载/解码过程中的图片显示
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.face)
				.showImageForEmptyUri(R.drawable.face)
				.showImageOnFail(R.drawable.face)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片的解码类型
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码配置
				.build();
		// Divides as float, then truncates to whole pixels.
		iconWidth = (int) (MainUtils.wWidth / 10f);
		iconHidth = iconWidth;
		// 获取通讯过来的杂志Id信息
		if (getIntent() != null) {
			bundle = getIntent().getExtras();
			if (bundle != null) {
				this.mid = bundle.getString("mid");
				this.magazienTitle = bundle.getString("title");
				this.fromWhere = bundle.getInt("fromwhere", 0);
				if (this.fromWhere == FROM_PREVIEW) { //页面来自杂志预览部分，则直接通过过渡页面参数传递进来
					this.likeNum = bundle.getInt("likenum", 0);
					this.liked = bundle.getBoolean("liked", false);
				}
			}
		}
		
		//请求杂志点赞数据处理
		if (this.fromWhere != FROM_PREVIEW && !StringUtils.isEmpty(this.mid)) {
			// A fresh Bundle carrying only mid for the like-state request; it hides the field of
			// the same name inside this block.
			Bundle bundle = new Bundle();
			bundle.putString("mid", mid);
			final MagazineActionHandler handler = new MagazineActionHandler();
			handler.request(WebpageComments.this, bundle, new BaseHandler.IRequestCallBack() {
				@Override
				public void doingCallBack() {
					// The liked flag and icon are applied through a Runnable posted to mHandler
					// instead of directly inside the callback.
					WebpageComments.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							liked = handler.isLiked();
							// Picks the filled or empty favour icon from the returned state.
							comment_favor.setImageResource(liked ? R.drawable.magazine_favour1 : R.drawable.magazine_favour0);
						}
					});
				}
			});
		}
		
		// 头像缓存地址
		iconFolder = new File(
				StorageUtils.getCacheDirectory(WebpageComments.this)
						.getAbsolutePath()
						+ File.separator
						+ "userIconCahch");
		// 判断缓存文件夹(用于放用户头像）是否存在
		if (!iconFolder.exists() || !iconFolder.isDirectory()) {
			// Creates only this last folder under the cache directory; the result of mkdir is not
			// checked.
			iconFolder.mkdir();
		}
		// 杂志缓存地址
		magazineFolder = new File(
				StorageUtils.getCacheDirectory(WebpageComments.this)
						.getAbsolutePath()
						+ File.separator
						+ "magazineCahch");
		// 判断缓存文件夹（用于放杂志首页封面）是否存在
		if (!magazineFolder.exists()) {
			// Same single-level creation for the cover cache folder.
			magazineFolder.mkdir();
		}
		
		
		commentImageView = new Vector<CircularImage>();
		// Must run before the loader thread starts, because that thread sends to commentHandler,
		// which is created here.
		initComponents();
		//开启加载杂志评论数据界面
		addTaskDialog = new ProgressDialog(this);
		addTaskDialog.setMessage("请稍后，正在加载评论信息...");
		// Dismissed in message 1, which is sent whether or not the fetch succeeds.
		addTaskDialog.show();
		// The fetch and initInfo run off the UI thread; only the view building waits for message
		// 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String paramString = "mid=" + mid;
				info = HttpUtil.getInstance().magazineGetInfo(
						"magazine/info.json", paramString, WebpageComments.this);
				if (info != null) {
					// Fills the vectors and like count on this worker thread; message 1 then reads
					// them on the UI thread.
					initInfo();
				}
				if (commentHandler != null) {
					// Sent even when info is null, so the dialog closes and the empty-state texts
					// appear instead of leaving the page blocked.
					commentHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * 重置本地回复数据
	 */
	private void resetEchoLocalData() {
		// Clears the reply target; called after a posted comment is shown so the next comment
		// starts without one.
		echo_uid = null;
		echo_nick = null;
		echo_index = 0;
	}
	
	//杂志评论初始化
	@SuppressWarnings("unused")
	private void initComponents() {
		
		// Constructed on the UI thread without a Looper argument, so it binds to the main looper
		// and its handleMessage may touch views.
		commentHandler = new CommentHandler();
		
		//顶部模块初始化
		goback = (GobackView) findViewById(R.id.btn_comment_back);
		goback.setOnClickListener(this);
		
		//底部评论文本模块初始化
		comment_bottom_layout = (RelativeLayout) findViewById(R.id.comment_bottom);
		comment_author_icon_layout = (LinearLayout) findViewById(R.id.comment_author_icon);

		thumb_count = (TextView) findViewById(R.id.thumb_count);
		thumb_count.setOnClickListener(this);
		comment_send = (TextView) findViewById(R.id.comment_send);
		comment_echo = (TextView) findViewById(R.id.comment_echo);

		no_like_text = (TextView) findViewById(R.id.no_like_text);
		no_comment_text = (TextView) findViewById(R.id.no_comment_text);

		comment_echo.setOnClickListener(this);
		comment_send.setOnClickListener(this);
		comment_send.setOnTouchListener(this);
		
		comment_content = (EditText) findViewById(R.id.comment_content);
		// Grows the bottom bar with the text, restores the cursor, and drops the reply target once
		// its "@nick" tag is gone from the text.
		comment_content.addTextChangedListener(new TextWatcher() {
			// lineCount is the last line count seen; location is the cursor offset worked out in
			// onTextChanged.
			int lineCount = 1;
			int location;
			public void afterTextChanged(Editable editable) {
				int lc = comment_content.getLineCount();
				if (lc!=lineCount) {
					lineCount = lc;
					// Each line after the first adds 10 dp to a 50 dp base; three lines give 70
					// dp, converted to pixels.
					int height = MainUtils.dip2px(50 + (lineCount - 1) * 10);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,height);  
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);   
					// The bar's parameters are replaced whole, keeping it pinned to the parent's
					// bottom edge.
					comment_bottom_layout.setLayoutParams(param);
				}
				//选定光标位置
				if(location >=0 && location < editable.length()){  
				        // After setText, onTextChanged saw start 0 and count equal to the whole
				        // length, so location equals the length and the else branch puts the
				        // cursor at the end.
				        Selection.setSelection(editable, location);  
				     }else{  
				        Selection.setSelection(editable, editable.length()); //将光标移动最后面
				    }
				//如果回复id不为null且editText获取的文本中含有@$echo_nick,则明确回复人，
				//否则，如果文本中找不到@$echo_nick，则清除回复人设置.
				if (!StringUtils.isEmpty(echo_uid)) {
					String atNickString = "@"+echo_nick;
					String comment_detail = editable.toString();
					
					// Recomputed on every edit so the offset follows the tag when text before it
					// changes; for "hi @Ann ok" it is 3.
					echo_index = comment_detail.indexOf(atNickString);
					
					if (echo_index < 0) { //如果不存在回复用户，则清空回复人评论设置
						echo_uid = null;
						echo_nick = null;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(count>0){  
			         // After an insert the cursor goes after the inserted text: typing one
			         // character at offset 5 gives 6.
			         location = start+count;  
			    }else if(before>0){  
			        // After a pure deletion the cursor stays where the deleted text began.
			        location = start;  
			     }  
			}
		});
		//公共控件初始化
		comment_favor = (ImageView) findViewById(R.id.comment_favor);
		comment_favor.setOnClickListener(this);
		
		//杂志评论列表显示模块初始化
		borderScrollView = (BorderScrollView) findViewById(R.id.comment_detail_scroll);
		// Scrolling to the top only shows a toast; reaching the bottom loads the next page.
		borderScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {

			@Override
			public void onTop() {
				Toast.makeText(WebpageComments.this, "has reached top",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onBottom() {
				// Needs both flags: the list must overflow and no load may be running.
				if (isNeedRefesh && !isLoadingMore) {
					isLoadingMore = true;
					addMore.setText("正在加载更多评论...");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The first bottom load asks for page=2.
							String paramString = "mid=" + mid + "&page=" + page;
							moreComments = HttpUtil.getInstance()
									.magazineGetInfo("comment/more.json",
											paramString, WebpageComments.this);
							if (moreComments != null) {
								if (commentHandler != null) {
									// Success is handled in message 2, which adds the rows and
									// then resets isLoadingMore.
									commentHandler.sendEmptyMessage(2);
								}
							} else {
								// On a failed fetch the flag is reset here so a later scroll can
								// retry.
								isLoadingMore = false;
							}
						}
					}).start();
				}
			}
		});
		comment_detail_layout = (LinearLayout) findViewById(R.id.comment_detail_layout);
		// Builds the footer view without attaching it; initComment_detail_layout adds it only when
		// the rows overflow.
		initAddMore();
	}

	/**
	 * 设置点赞模块显示数据
	 */
	private void initInfo() {
		try {
			// Expects a "magazine" object plus "likes" and "comments" arrays; a missing key or a
			// non-numeric count throws, and the catch keeps whatever was parsed up to that point.
			JSONObject jsonObject = new JSONObject(info);
			String magazineString = jsonObject.getString("magazine");
			JSONObject magazineJson = new JSONObject(magazineString);
			// A mid from the intent takes priority; the response's mid is used only when none was
			// passed.
			if (mid == null) {
				mid = magazineJson.getString("mid");
			}
			avatarUrl = magazineJson.getString("avatar");
			// Saves the magazine avatar under iconFolder, named by mid.
			HttpUtil.getInstance().DownloadBitmap(avatarUrl,
					iconFolder.getAbsoluteFile() + File.separator + mid);
			like = magazineJson.optString("like", "0");
			// A missing "like" defaults to "0"; a value like "12" gives likeNum 12.
			likeNum = Integer.parseInt(like);
			comment = magazineJson.getString("comment");

			JSONArray likeList = jsonObject.getJSONArray("likes");
			if (likesVector == null) {
				likesVector = new Vector<JSONObject>();
			}
			// Appends without clearing, so repeated parsing would duplicate entries.
			for (int i = 0; i < likeList.length(); i++) {
				JSONObject likeJsonObject = likeList.getJSONObject(i);
				likesVector.add(likeJsonObject);
			}

			JSONArray commentList = jsonObject.getJSONArray("comments");
			if (commentsVector == null) {
				commentsVector = new Vector<JSONObject>();
			}
			for (int i = 0; i < commentList.length(); i++) {
				JSONObject commentJsonObject = commentList.getJSONObject(i);
				commentsVector.add(commentJsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashHandler.writeCrashLog(e);
		}

	}

	/**
	 * 初始化点赞时的用户信息模块
	 */
	private void initLikes() {
		try {
			if (likesVector.size() == 0) {
				setLikeChangedView(false);
			}
			if (likesVector != null && likesVector.size() > 0) {
				setLikeChangedView(true);
				for (int i = 0; i < likesVector.size(); i++) {
					// Only the first seven likers get a view; their view ids are 0 to 6.
					if (i < LIKE_ICONSHOW_MAXNUMBER) { //放开控制的话，可以显示所有点赞用户头像
						CircularImage imageView = new CircularImage(this);
						LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
								iconWidth, iconHidth);
						// Margins come from a quarter of the icon edge: half of it at the sides
						// and twice it above and below.
						int marginTop = iconWidth / 4;
						imageViewLayoutParams.setMargins(marginTop / 2,
								marginTop * 2, marginTop / 2, marginTop * 2);
						imageView.setLayoutParams(imageViewLayoutParams);
						imageView.setId(i);
						imageView.setOnClickListener(this);
						comment_author_icon_layout.addView(imageView);
						//位图加载到视图
						JSONObject objJson = likesVector.get(i);
						String iconpath = objJson.getString("avatar");
						// The uid tag is what onClick uses to open the liker's page and what
						// findOwnIconPosition matches.
						imageView.setTag(objJson.getString("uid"));
						imageView.setOnClickListener(this);
						imageLoader.displayImage(iconpath, imageView, options);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			CrashHandler.writeCrashLog(e);
		}
	}

	/**
	 * 初始化点赞数据显示
	 */
	private void setLikeChangedView(boolean hasLike) {
		// Switches between the "no likes" text and the count plus avatar row.
		if (hasLike) {
			no_like_text.setVisibility(View.GONE);
			thumb_count.setVisibility(View.VISIBLE);
			comment_author_icon_layout.setVisibility(View.VISIBLE);
		} else {
			no_like_text.setVisibility(View.VISIBLE);
			thumb_count.setVisibility(View.GONE);
			comment_author_icon_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化点赞时的用户信息模块
	 */
	private void setLikeLayout(boolean liked) {
		// Liking puts the user's own avatar first in the row; cancelling removes it.
		if (liked) {
			// With no likers at load time, the row is empty, so the avatar is just added after
			// showing the row.
			if (likesVector.size() == 0) {
				setLikeChangedView(true);
				CircularImage imageView = new CircularImage(this);
				LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
						iconWidth, iconHidth);
				int marginTop = iconWidth / 4;
				imageViewLayoutParams.setMargins(marginTop / 2, marginTop * 2,
						marginTop / 2, marginTop * 2);
				imageView.setLayoutParams(imageViewLayoutParams);
				imageView.setId(0);
				// The user's bitmap comes from the "icon" entry of the stored user info; when it
				// is null the avatar stays blank.
				Bitmap bitmap = (Bitmap) HttpUtil.getInstance().getUserInfo(this).get("icon");
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
				comment_author_icon_layout.addView(imageView);
			} else {
				// Copies the children, clears the row, adds the user's avatar, then re-adds the
				// copies, so the new avatar ends up at index 0.
				Vector<ImageView> temp = new Vector<ImageView>();
				for (int i = 0; i < comment_author_icon_layout.getChildCount(); i++) {
					ImageView childImageView = (ImageView) comment_author_icon_layout
							.getChildAt(i);
					temp.add(childImageView);
				}
				comment_author_icon_layout.removeAllViews();
				CircularImage imageView = new CircularImage(this);
				LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
						iconWidth, iconHidth);
				int marginTop = iconWidth / 4;
				imageViewLayoutParams.setMargins(marginTop / 2, marginTop * 2,
						marginTop / 2, marginTop * 2);
				imageView.setLayoutParams(imageViewLayoutParams);
				// No uid tag is set here, which is how findOwnIconPosition recognises this view
				// later.
				imageView.setId(0);
				Bitmap bitmap = (Bitmap) HttpUtil.getInstance().getUserInfo(this).get("icon");
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
				comment_author_icon_layout.addView(imageView);
				for (int i = 0; i < temp.size(); i++) {
					comment_author_icon_layout.addView(temp.get(i));
				}
				temp.clear();
			}
			// The user's own icon is inserted at 0 without a uid tag. Cancelling looks it up by
			// that, or by the user's uid tag.
			uidPosition = 0;
		} else {

			// Finds the first child with no tag or with the user's own uid; -1 means nothing
			// matches and nothing is removed.
			uidPosition = findOwnIconPosition();
			if (uidPosition >= 0) {
				comment_author_icon_layout.removeViewAt(uidPosition);
			}
			uidPosition = 0;
			// When the last avatar goes, the row is replaced by the "no likes" text.
			if (comment_author_icon_layout.getChildCount() == 0) {
				setLikeChangedView(false);
			}
		}
		comment_author_icon_layout.invalidate();
	}

	private int findOwnIconPosition() {
		// Scans in order and returns the first match, so with duplicates only the earliest is
		// reported.
		for (int i = 0; i < comment_author_icon_layout.getChildCount(); i++) {
			Object tag = comment_author_icon_layout.getChildAt(i).getTag();
			if (tag == null || HttpUtil.getInstance().isUserLoginId((String) tag)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 评论模块初始化
	 */
	private void initComment_detail_layout() {
		try {
			// An empty list shows the "no comments" text and hides the scroll view.
			if (commentsVector.size() == 0) {
				setCommentChangedView(false);
			}
			if (commentsVector != null && commentsVector.size() > 0) {
				setCommentChangedView(true);
				for (int i = 0; i < commentsVector.size(); i++) {
					JSONObject jsonObject = commentsVector.get(i);
					// getString throws on a missing key; the catch then stops the loop, and rows
					// already added stay on screen.
					final String commentUID = jsonObject.getString("uid");
					final String commentNick = jsonObject.getString("nick");
					String icon = jsonObject.getString("avatar");
					String date = jsonObject.getString("date");
					String commentString = jsonObject.getString("comment");
					String atid = jsonObject.getString("atid");
					String atnick = jsonObject.getString("atnick");
					String atPos = jsonObject.getString("atpos");
					int atPosition = 0;
					// atpos is optional; when it is empty the reply tag is placed at offset 0.
					if (!StringUtils.isEmpty(atPos)) {
						atPosition = Integer.parseInt(atPos);
					}
					// Inflated without a parent; the row's size is set when it is added below.
					RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater
							.from(this).inflate(
									R.layout.magazine_comment_unit_layout,
									null);
					CircularImage imageView = (CircularImage) relativeLayout
							.findViewById(R.id.comment_unit_icon);
					//为imageView添加用户相关信息
					imageView.getLayoutParams().width = iconWidth;
					imageView.getLayoutParams().height = iconHidth;
					int marginTop = iconWidth / 4;
					imageView.layout(marginTop / 2, marginTop * 2,
							marginTop / 2, marginTop * 2);
					// The commenter's uid tag lets onClick open that user's page from the avatar.
					imageView.setTag(commentUID);
					imageView.setOnClickListener(this);
					commentImageView.add(imageView);
					//添加评论文本部分
					TextView context = (TextView) relativeLayout
							.findViewById(R.id.comment_content_tv);
					TextView time = (TextView) relativeLayout
							.findViewById(R.id.comment_time_tv);
					// Tapping the comment body starts a reply to its author, unless the tap was on
					// a nickname span, which set isClickPriority.
					context.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (isClickPriority) {
								isClickPriority = false;
							} else {
								addEchoContent(commentUID, commentNick,comment_content.getText().toString());
							}
						}
					});
					if (StringUtils.isEmpty(atid)) {

						// Plain comment: "nick:comment", with the nickname span covering offsets 0
						// to the nick's length.
						String commentReult = commentNick + ":" + commentString;
						context.setMovementMethod(LinkMovementMethod
								.getInstance());
						context.setText(addClickablePart(commentReult,
								commentNick, 0, commentUID, null, 0, null),
								BufferType.SPANNABLE);
					} else {
						// Reply: "@atnick" is put back into the text at atPosition. With nick
						// "Bo", comment "hi there", atpos 3 and atnick "Ann", this gives "Bo:hi
						// @Annthere".
						String comment = commentNick
								+ ":"
								+ commentString.substring(0, atPosition)
								+ "@"
								+ atnick
								+ commentString.substring(atPosition);
						context.setMovementMethod(LinkMovementMethod
								.getInstance());
						// The reply span starts at nick length + atPosition + 1 for the colon; in
						// that example 2 + 3 + 1 = 6, the "@".
						context.setText(addClickablePart(comment, commentNick,
								0, commentUID, "@" + atnick, commentNick.length()
										+ atPosition + 1, atid),
								BufferType.SPANNABLE);
					}
					time.setText(date);
					// Every row gets a fixed 85 dp height, which the overflow check below relies
					// on.
					comment_detail_layout
							.addView(
									relativeLayout,
									new LayoutParams(
											LayoutParams.FILL_PARENT,
											(int) ImageUtils2.dip2px(this, 85.0F)));

					// The avatar loads asynchronously, showing the default face until it arrives
					// or fails.
					imageLoader.displayImage(icon, imageView, options);
				}
				int height = (int) ImageUtils2.dip2px(this, 85.0F);
				// Rows times 85 dp are compared with the height of the layout's parent; only when
				// they overflow are the footer added and loading more enabled.
				if (commentsVector.size() * height > ((View) comment_detail_layout
						.getParent()).getHeight()) {
					isNeedRefesh = true;
					comment_detail_layout.addView(addMore);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashHandler.writeCrashLog(e);
		}

	}

	/**
	 * 切换评论列表与无评论提示的显示
	 */
	private void setCommentChangedView(boolean isComment) {
		// Switches between the "no comments" text and the scrolling list.
		if (isComment) {
			no_comment_text.setVisibility(View.GONE);
			borderScrollView.setVisibility(View.VISIBLE);
		} else {
			no_comment_text.setVisibility(View.VISIBLE);
			borderScrollView.setVisibility(View.GONE);
		}
	}

	private void initAddMore() {
		// The footer is created once and reused; addMoreComment detaches it and attaches it again
		// as the last child.
		addMore = new TextView(this);
		addMore.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				(int) ImageUtils2.dip2px(this, 55.0F)));
		addMore.setBackgroundColor(0xfff5f5f5);
		addMore.setGravity(Gravity.CENTER);
		addMore.setText("显示更多");
	}

	private void setLikeState() {
		// The count text has the form "12人"; dropping the last character and adding or subtracting
		// 1 gives 13 or 11, which is also stored in likeNum.
		if (liked) {
			comment_favor.setImageResource(R.drawable.magazine_favour1);
			if (!isInit) {
				String like = thumb_count.getText().toString();
				int likeCount = Integer.parseInt(like.substring(0, like
						.length() - 1)) + 1;
				likeNum = likeCount;
				thumb_count.setText(likeNum + "人");
			}
		} else {
			comment_favor.setImageResource(R.drawable.magazine_favour0);
			if (!isInit) {
				String like = thumb_count.getText().toString();
				int likeCount = Integer.parseInt(like.substring(0, like
						.length() - 1)) - 1;
				likeNum = likeCount;
				thumb_count.setText(likeNum + "人");
			}
		}
		comment_favor.invalidate();
	}

	/**
	 * 添加点赞
	 */
	private void addLike() {
		// Runs on a worker thread; any response other than "false" (ignoring case) counts as
		// success, and a null response throws and is caught as failure.
		boolean isAddLike = false;
		try {
			String urlString = "like/add.json";
			String paramString = "mid=" + mid;

			String add_like_result = HttpUtil.getInstance().magazinePost(
					urlString, paramString, WebpageComments.this);

			if (!add_like_result.equalsIgnoreCase("false")) {
				isAddLike = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		// Message 4 is always sent so the handler can re-enable the favour button.
		Message message = new Message();
		message.what = 4;
		Bundle data = new Bundle();
		data.putBoolean("addLike", isAddLike);
		message.setData(data);
		commentHandler.sendMessage(message);
	}

	/**
	 * 取消点赞
	 */
	private void cancleLike() {
		// Same pattern as addLike, for the cancel endpoint.
		boolean isCancleLike = false;
		try {
			String urlString = "like/cancel.json";
			String paramString = "mid=" + mid;
			String cancle_like_result = HttpUtil.getInstance().magazinePost(
					urlString, paramString, WebpageComments.this);
			if (!cancle_like_result.equalsIgnoreCase("false")) {
				isCancleLike = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		// Message 5 is always sent, carrying success under "cancleLike".
		Message message = new Message();
		message.what = 5;
		Bundle data = new Bundle();
		data.putBoolean("cancleLike", isCancleLike);
		message.setData(data);
		commentHandler.sendMessage(message);
	}

	/**
	 * 提交评论
	 */
	private void commitComment() {
		boolean isUploadCommentSuccess = false;
		try {
			String commitComment = comment_content.getText().toString();
			String urlString = "comment/add.json";
			String paramString;
			if (StringUtils.isEmpty(echo_uid)) { //没有回复人的情况
				// Without a reply target, the whole box text is URL-encoded as the comment.
				paramString = "mid=" + mid + "&comment="
						+ URLEncoder.encode(commitComment, "UTF-8");
			}else{
				//有回复人的情况
				String atNickString = "@"+echo_nick;
				// The "@nick" tag, without its trailing space, is cut out at echo_index and the
				// position is sent as atpos. "hi @Ann ok" with echo_index 3 becomes "hi  ok" with
				// atpos=3.
				String startStr = commitComment.substring(0,echo_index);
				String endStr = commitComment.substring(echo_index+atNickString.length());
				commitComment = startStr + endStr;
				StringBuffer params = new StringBuffer();
				params.append("mid=").append(mid).append("&")
				.append("comment=").append(URLEncoder.encode(commitComment, "UTF-8")).append("&")
				.append("atid=").append(echo_uid).append("&")
				.append("atpos=").append(echo_index);
				paramString = params.toString();
			}
			
			String add_like_result = HttpUtil.getInstance().magazinePost(
					urlString, paramString, WebpageComments.this);

			// As with likes, any response but "false" counts as a successful upload.
			if (!add_like_result.equalsIgnoreCase("false")) {
				isUploadCommentSuccess = true;
			}
		} catch (Exception e) {
			CrashHandler.writeCrashLog(e);
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = 0;
		Bundle data = new Bundle();
		data.putBoolean("uploadComment", isUploadCommentSuccess);
		message.setData(data);
		// Message 0 is always sent; on success it shows the new row locally instead of reloading
		// the list.
		commentHandler.sendMessage(message);
	}

	/**
	 * 添加更多评论
	 */
	private void addMoreComment() {
		try {
			// Entries from this index on are the ones this page adds.
			int listViewoldCount = commentsVector.size();
			JSONObject jsonObject = new JSONObject(moreComments);
			String curPage = jsonObject.getString("page");
			JSONArray commentList = jsonObject.getJSONArray("list");
			if (commentList != null && commentList.length() != 0) {
				// An attached footer is the layout's last child and is removed before new rows go
				// in below the old ones.
				comment_detail_layout.removeViewAt(comment_detail_layout
						.getChildCount() - 1);

				for (int i = 0; i < commentList.length(); i++) {
					JSONObject commentJsonObject = commentList.getJSONObject(i);
					commentsVector.add(commentJsonObject);
				}
				// Builds rows only for the entries just appended, the same way
				// initComment_detail_layout does.
				for (int index = listViewoldCount; index < commentsVector.size(); index++) {
					JSONObject jsonObject2 = commentsVector.get(index);
					String uid = jsonObject2.getString("uid");
					final String nick = jsonObject2.getString("nick");
					String icon = jsonObject2.getString("avatar");
					String date = jsonObject2.getString("date");
					String commentString = jsonObject2.getString("comment");
					String atid = jsonObject2.getString("atid");
					String atnick = jsonObject2.getString("atnick");
					String atPos = jsonObject2.getString("atpos");
					int atPosition = 0;
					if (!StringUtils.isEmpty(atPos)) {
						atPosition = Integer.parseInt(atPos);
					}
					RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater
							.from(this).inflate(
									R.layout.magazine_comment_unit_layout,
									null);
					CircularImage imageView = (CircularImage) relativeLayout
							.findViewById(R.id.comment_unit_icon);
					imageView.getLayoutParams().width = iconWidth;
					imageView.getLayoutParams().height = iconHidth;
					int marginTop = iconWidth / 4;
					imageView.layout(marginTop / 2, marginTop * 2,
							marginTop / 2, marginTop * 2);
					imageView.setTag(uid);
					imageView.setOnClickListener(this);
					commentImageView.add(imageView);
					TextView context = (TextView) relativeLayout
							.findViewById(R.id.comment_content_tv);
					TextView time = (TextView) relativeLayout
							.findViewById(R.id.comment_time_tv);
					if (StringUtils.isEmpty(atid)) {
						String commentReult = nick + ":" + commentString;
						context.setMovementMethod(LinkMovementMethod
								.getInstance());
						context.setText(addClickablePart(commentReult, nick, 0,
								uid, null, 0, null), BufferType.SPANNABLE);
					} else {
						String comment = nick + ":"
								+ commentString.substring(0, atPosition) + "@"
								+ atnick + commentString.substring(atPosition);
						context.setMovementMethod(LinkMovementMethod
								.getInstance());
						// Reply span offset is nick length + atPosition + 1, the same formula as
						// the first page.
						context.setText(addClickablePart(comment, nick, 0, uid,
								"@" + atnick, nick.length() + atPosition + 1,
								atid), BufferType.SPANNABLE);
					}
					time.setText(date);
					comment_detail_layout
							.addView(
									relativeLayout,
									new LayoutParams(
											LayoutParams.FILL_PARENT,
											(int) ImageUtils2.dip2px(this, 85.0F)));

					imageLoader.displayImage(icon, imageView, options);
				}
				int height = (int) ImageUtils2.dip2px(this, 85.0F);
				// The footer is attached again only while the rows still overflow the scroll area.
				if (commentsVector.size() * height > ((View) comment_detail_layout
						.getParent()).getHeight()) {
					addMore.setText("显示更多");
					comment_detail_layout.addView(addMore);
				}

				// Advances only after a page that returned rows, so an empty page is not skipped
				// over.
				page = page + 1;
			} else {
				// An empty page ends loading for good and removes the last child, the footer.
				isNeedRefesh = false;
				comment_detail_layout.removeViewAt(comment_detail_layout
						.getChildCount() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashHandler.writeCrashLog(e);
		}
	}

	/**
	 * 添加评论的同时，插入一条回复内容
	 * @param uid 用户id
	 * @param nick 昵称
	 * @param content 回复的内容
	 */
	private void addEchoContent(String uid, String nick, String content) {
		// Only one reply target is allowed at a time; a second pick shows a toast.
		if (StringUtils.isEmpty(echo_uid)) { //没有回复的用户时
			
			echo_uid = uid;
			echo_nick = nick;
			// The tag with a trailing space is appended to the current text.
			String atNickString = "@"+echo_nick+" ";
			content = content+atNickString;  //在评论框中添加一条回复内容。
			//设置@用户样式
			echo_index = content.indexOf(atNickString);
			SpannableString spanableInfo = new SpannableString(content);  
	        ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);  // 需要处理的文本，[start，end]  
	        // Blue covers the tag and its trailing space.
	        spanableInfo.setSpan(span, echo_index,echo_index + atNickString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			// setText fires the TextWatcher, which moves the cursor to the end and recomputes
			// echo_index.
			comment_content.setText(spanableInfo);
			
		} else {
			DialogUtils.showShortToast(this, "请勿@多个用户");
		}
	}

	/**
	 * Runs on the UI thread and turns worker results into view changes: 0 is the comment upload
	 * result, 1 the initial data, 2 another comment page, 4 the like result and 5 the cancel
	 * result.
	 */
	@SuppressLint("HandlerLeak")
	class CommentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Closes the keyboard first, whether the upload worked or failed.
				hideKeyboard();
				boolean mIsSuccess = false;
				Bundle data = msg.getData();
				mIsSuccess = data.getBoolean("uploadComment");
				if (mIsSuccess) {
					Toast.makeText(WebpageComments.this, "评论上传成功！",
							Toast.LENGTH_SHORT).show();
					// Captured before invalidComment_detail_layout empties the box; it still
					// contains the "@nick" tag that the server copy had cut out.
					contentString = comment_content.getText().toString();
					invalidComment_detail_layout();
					comment_detail_layout.invalidate();
				} else {
					Toast.makeText(WebpageComments.this, "评论上传失败！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (addTaskDialog.isShowing()) {
					addTaskDialog.dismiss();
				}
				// The count shown comes from likeNum, taken from the response or from the intent.
				thumb_count.setText(likeNum + "人");
				initLikes();
				setLikeState();
				initComment_detail_layout();
				// From now on setLikeState changes the count by one on each like or cancel.
				isInit = false;
				break;
			case 2:
				addMoreComment();
				// Reset only after the rows are added, so a scroll during building cannot start
				// another load.
				isLoadingMore = false;
				comment_detail_layout.invalidate();
				break;
			case 4:
				// Re-enabled on failure too; a failed like leaves the icon and count unchanged.
				likeFinished = true;
				boolean addLikeBoolean = msg.getData().getBoolean("addLike");
				if (addLikeBoolean) {
					// liked is set before setLikeState, which picks the icon and adjusts the count
					// from it.
					liked = true;
					setLikeLayout(true);
					setLikeState();
				}

				break;
			case 5:
				likeFinished = true;
				boolean likeBoolean = msg.getData().getBoolean("cancleLike");
				if (likeBoolean) {
					liked = false;
					setLikeLayout(false);
					setLikeState();
				}
				break;
			}
		}

	}

	/** 增加即时评论的相关点击事件 **/
	private SpannableStringBuilder addClickablePart(String str,
			final String nick, final int nickStartIndex, final String uid,
			final String echoNick, final int echoStartIndex, final String echoUid) {
		//创建评论文本
		int nickLength = nick.length();
		// Colours and links the nickname at the given offsets, and optionally a reply tag; callers
		// must set LinkMovementMethod on the TextView for the ClickableSpans to react.
		int nickEndIndex = nickStartIndex + nickLength;
		SpannableString spanableInfo = new SpannableString(str);
		spanableInfo.setSpan(
				new ForegroundColorSpan(res.getColor(R.color.comment_text_color)),
				nickStartIndex, nickEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (!StringUtils.isEmpty(echoNick)) {
			int echoLength = echoNick.length();
			int echoEndIndex = echoStartIndex + echoLength;
			spanableInfo.setSpan(new ForegroundColorSpan(res.getColor(R.color.comment_text_color)),
					echoStartIndex, echoEndIndex,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Wraps the coloured text so clickable spans can be added on top of the colour spans.
		SpannableStringBuilder ssb = new SpannableStringBuilder(spanableInfo);
		
		//添加评论文本中用户昵称点击响应事件
		ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View tv) {
				// Set for every nickname tap, even on the user's own name, which opens nothing.
				isClickPriority = true;
				if (!HttpUtil.getInstance().isUserLoginId(uid)) {
					/*获取好友资料界面*/
					Bundle params = new Bundle();
					params.putString("userid", uid);
					// For another user's name, the uid goes to UserProfileHandler under "userid".
					new UserProfileHandler(WebpageComments.this, params, uid);
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false); // 此处是去掉下划线的
			}
		}, nickStartIndex, nickEndIndex, 0);
		//添加评论文本中回复用户昵称点击响应事件
		if (!StringUtils.isEmpty(echoNick)) {
		 // The reply span covers "@" plus the nickname starting at echoStartIndex.
		 ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View tv) {
				isClickPriority = true;
				if (!HttpUtil.getInstance().isUserLoginId(echoUid)) {
					/*获取好友资料界面*/
					Bundle params = new Bundle();
					params.putString("userid", echoUid);
					new UserProfileHandler(WebpageComments.this, params, echoUid);
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false); // 此处是去掉下划线的
			}
		 }, echoStartIndex, echoStartIndex + echoNick.length(), 0);
		}
		return ssb;
	}

	/**
	 * 重置评论内容
	 */
	private void invalidComment_detail_layout() {
		// Posting into an empty list first swaps the "no comments" text for the list.
		if (commentsVector.size() == 0) { // 无评论状态下添加评论
			setCommentChangedView(true);
		}
		RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.magazine_comment_unit_layout, null);
		CircularImage imageView = (CircularImage) relativeLayout
				.findViewById(R.id.comment_unit_icon);
		imageView.getLayoutParams().width = iconWidth;
		imageView.getLayoutParams().height = iconHidth;
		int marginTop = iconWidth / 4;
		imageView.layout(marginTop / 2, marginTop * 2, marginTop / 2,
				marginTop * 2);
		// Uses the logged-in user's avatar bitmap when one is stored.
		if (HttpUtil.getInstance().getUserInfo(this).get("icon") != null) {
			imageView.setImageBitmap((Bitmap) HttpUtil.getInstance().getUserInfo(this).get("icon"));
		}
		imageView
				.setOnClickListener(WebpageComments.this);
		commentImageView.add(imageView);
		TextView context = (TextView) relativeLayout
				.findViewById(R.id.comment_content_tv);
		TextView time = (TextView) relativeLayout
				.findViewById(R.id.comment_time_tv);
		String uid = (String) HttpUtil.getInstance().getUserInfo(this).get("uid");
		// Tagged with the user's own uid, so tapping this avatar in onClick opens nothing.
		imageView.setTag(uid);
		String nick = (String) HttpUtil.getInstance().getUserInfo(this).get("nick");
		if (StringUtils.isEmpty(echo_uid)) {
			String commentReult = nick + ":" + contentString;
			context.setMovementMethod(LinkMovementMethod.getInstance());
			context.setText(addClickablePart(commentReult, nick, 0, uid, null,
					0, null), BufferType.SPANNABLE);
		} else {
			String commentReult = nick + ":" + contentString;
			context.setMovementMethod(LinkMovementMethod.getInstance());
			// contentString still holds the tag at echo_index, so the span starts at nick length +
			// echo_index + 1. With nick "Me" and "hi @Ann ok" that is 2 + 3 + 1 = 6, the "@" in
			// "Me:hi @Ann ok".
			context.setText(addClickablePart(commentReult, nick, 0, uid, "@"
					+ echo_nick, echo_index + nick.length() + 1,
					echo_uid), BufferType.SPANNABLE);
		}
		// The time shown is the device's local time, not a value from the server.
		time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(System.currentTimeMillis()));
		// Copies the children, clears the layout, adds the new row, then re-adds the copies at 85
		// dp each, so the new comment is shown first.
		Vector<View> temp = new Vector<View>();
		for (int i = 0; i < comment_detail_layout.getChildCount(); i++) {
			temp.add(comment_detail_layout.getChildAt(i));
		}
		comment_detail_layout.removeAllViews();
		comment_detail_layout
				.addView(
						relativeLayout,
						new LayoutParams(LayoutParams.FILL_PARENT,
								(int) ImageUtils2.dip2px(this, 85.0F)));
		for (int i = 0; i < temp.size(); i++) {
			comment_detail_layout.addView(temp.get(i), new LayoutParams(
					LayoutParams.FILL_PARENT, (int) ImageUtils2.dip2px(this, 85.0F)));
		}

		temp.clear();
		// Must come after the row is built, because building reads echo_uid, echo_nick and
		// echo_index.
		resetEchoLocalData();
		// Clearing the box fires the TextWatcher, which does nothing further now that echo_uid is
		// null.
		comment_content.setText("");
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard() {
		// Any failure while hiding the keyboard is ignored.
		try {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				View view = this.getCurrentFocus();
				if (view != null) {
					// Needs a focused view for its window token; with none the keyboard is left
					// alone.
					imm.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View v) {
		// Any avatar, whether in the like row or a comment row, opens GuestActivity for a user
		// other than the logged-in one.
		if (v instanceof CircularImage) {
			String uid = (String) v.getTag();

			if (!HttpUtil.getInstance().isUserLoginId(uid)) {
				Intent intent = new Intent();
				intent.setClass(WebpageComments.this, GuestActivity.class);
				intent.putExtra("attentionUid", uid);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
		switch (v.getId()) {
		case R.id.btn_comment_back:
			Intent intent = new Intent();
			// Returns the same keys that onCreate reads for FROM_PREVIEW, so the caller can
			// refresh its like display.
			intent.putExtra("likenum", likeNum); // 返回點讚數
			intent.putExtra("liked", liked); // 返回是否喜歡
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.thumb_count:
			if (!StringUtils.isEmpty(info)) {
				Intent intentLove = new Intent();
				intentLove.setClass(WebpageComments.this, CommentThumbListActivity.class);
				intentLove.putExtra("info", info);
				startActivity(intentLove);
			}
			break;
		case R.id.comment_favor:
			// likeFinished ignores repeat taps until message 4 or 5 arrives.
			if (likeFinished) {
				likeFinished = false;
				if (liked) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							cancleLike();
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							addLike();
						}
					}).start();
				}
			}
			break;
		case R.id.comment_send:
			// Posting runs off the UI thread; the result comes back as message 0.
			new Thread(new Runnable() {
				@Override
				public void run() {
					commitComment();
				}
			}).start();
			break;
		case R.id.comment_echo:
			Intent searchEchoIntent = new Intent();
			searchEchoIntent.setClass(WebpageComments.this, SearchEchoActivity.class);
			// The chosen user comes back in onActivityResult under "uid" and "nick".
			startActivityForResult(searchEchoIntent, REQUEST_ACTIVITY_ECHO);
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives colour feedback while the send button is pressed and resets it on release.
		if (v.getId() == R.id.comment_send) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				comment_send.setTextColor(Color.parseColor("#c11924"));
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				comment_send.setTextColor(Color.parseColor("#666666"));
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked user becomes the reply target, with the tag added to the end of the current
		// text.
		if (requestCode == REQUEST_ACTIVITY_ECHO && resultCode == RESULT_OK) {
			Bundle params = data.getExtras();
			if (params != null) {
				addEchoContent(params.getString("uid"), params.getString("nick"), comment_content.getText().toString());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles cached bitmaps before the activity is torn down.
		recycleBitmap();
		super.onDestroy();
	}

	/**
	 * @category 回收位图
	 */
	private void recycleBitmap() {
		if (iconHash != null) {
			Set<String> keySet = iconHash.keySet();
			for (String key : keySet) {
				Bitmap recBitmap = iconHash.get(key);
				// Skips null bitmaps and ones already recycled, so calling this again does no
				// harm.
				if (recBitmap != null && !recBitmap.isRecycled()) {
					recBitmap.recycle();
				}
			}
		}
	}
	
	/**
	 * 
	 * @category 解码图像文件
	 * @param string
	 *            文件路径
	 * @return 解码后的位图，读取失败时为null
	 */
	public Bitmap decodeBitmap(String string) {
		Bitmap mBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of 4, with no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inInputShareable = true;
			options.inPurgeable = true;
			InputStream is = new FileInputStream(string);
			// decodeStream returns null when the file is not a decodable image; an IOException
			// also leads to null.
			mBitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			mBitmap = null;
		}
		
		return mBitmap;
	}


}
