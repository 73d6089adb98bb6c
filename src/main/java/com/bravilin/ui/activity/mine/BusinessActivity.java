/*
 * Shows a business account's profile page. The account id arrives as the "attentionUid" extra, and
 * a profile request fills the header with the background, avatar, fan count, signature and up to
 * six followed-user avatars. Each network callback posts a message carrying its handler, and
 * handlerMessage dispatches on the request code to update the views. A follow button's label holds
 * the follow state and decides whether an add or a delete request is sent. Three tab buttons
 * switch between magazine, event and album fragments, which share one container and are created on
 * first use, then hidden and shown.
 */
package com.bravilin.ui.activity.mine;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.UserProfile;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.data.vo.User;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.message.MsgChatActivity;
import com.bravilin.ui.fragment.mycenter.AlbumsFragment;
import com.bravilin.ui.fragment.mycenter.EventListFragment;
import com.bravilin.ui.fragment.mycenter.MagazineFragment;
import com.bravilin.ui.handler.AddFocusHandler;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.DeleteFocusHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.GobackView;
import com.bravilin.view.RoundAngleImageView;

public class BusinessActivity extends BaseActivity {

	/**
	 * Message codes sent through getHandler(); handlerMessage switches on them, so the three
	 * values must stay distinct.
	 */
	private static final int REQUEST_USER_DATA = 1;
	
	private static final int REQUEST_ADD_FOCUS = 2;
	
	private static final int REQUEST_DELETE_FOCUS = 3;
	
	private GobackView m_pic_back;
	
	private Button m_focus;
	
	private TextView m_fan_count;
	
	private TextView m_signature;
	
	/**
	 * Target account id. It starts empty and is replaced by the intent extra, then used by every
	 * request, fragment and outgoing intent on this screen.
	 */
	private String uid = "";
	
	private Button m_business_magazine;
	
	private Button m_business_activity;
	
	private Button m_business_special;
	
	private View m_business_view;
	
	private View m_business_view1;
	
	private View m_business_view2;
	
	/**
	 * Tab indices shared by tabIndex, setTabSelection and setSelectionView. Any other value clears
	 * the highlight and shows no fragment, because both switches fall to default.
	 */
	public static final int INDEX_MAGAZINE = 1; 
	public static final int INDEX_ACTIVITY = 2; 
	public static final int INDEX_ALBUM = 3; 
	
	private ImageButton m_message_button;
	
	/**
	 * 图片显示imageLoader Tool
	 */
	private ImageLoader imageLoader;

	/**
	 * 图片显示工具配置 (包含默认显示图片与加载）
	 */
	private DisplayImageOptions options;
	
	/**
	 * 头像显示工具配置 (包含默认显示图片与加载）
	 */
	private DisplayImageOptions avatarOptions;
	/**
	 * imageLoader 背景图片
	 */
	private ImageView m_image_view;
	
	/**
	 * 头像
	 */
	private RoundAngleImageView m_avatar;
	
	/**
	 * Only focusStatus is read from basicItem, and only once, in refreshCenterView.
	 */
	private UserProfile.BasicInfo basicItem;
	
	/**
	 * Supplies the header fields and the chat and link data. It stays null until the profile
	 * request succeeds, which is why the click handlers check it before use.
	 */
	private UserProfile.CompanyInfo qiyeItem;
	
	private Resources res;
	
	/**
	 * 头像布局
	 */
	private LinearLayout m_touxiang_layout;
	
	/**
	 * 杂志
	 */
	private MagazineFragment magazineFragment;
	
	/**
	 * 活动
	 */
	private EventListFragment eventFragment; 
	
	/**
	 * 专辑
	 */
	private AlbumsFragment albumFragment;
	
	/**
	 * -1 means no tab has been chosen yet; onCreate then falls back to the magazine tab.
	 */
	public int tabIndex = -1;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_view);
		res = getResources();
		initImageLoader();
		// getIntentData must run before initView and getUserData, because both read uid.
		getIntentData();
		initView();
		getUserData();
		if (savedInstanceState != null) {
			// Restored fragments lack the uid that getInstance gives them: they are removed and made anew.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction restored = fm.beginTransaction();
			// These tags match the ones setTabSelection passes to transaction.add. The fragment
			// fields are still null at this point, so setTabSelection will add fresh instances to
			// the same container.
			for (String tag : new String[] { "magazine", "event", "album" }) {
				if (fm.findFragmentByTag(tag) != null)
					restored.remove(fm.findFragmentByTag(tag));
			}
			// This transaction is committed before setTabSelection opens its own, so the removals
			// are queued ahead of the new add.
			restored.commit();
		}
		// Both branches show a tab; the first replaces the -1 default with the magazine tab.
		if(tabIndex < 0){
			tabIndex = INDEX_MAGAZINE;
			setTabSelection(tabIndex);
		}else{
			setTabSelection(tabIndex);
		}
	}
	
	private void getIntentData() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			uid = getIntent().getExtras().getString("attentionUid");
			
		}
	}
	
	/**
	 * imageLoader 初始化 
	 */
	private void initImageLoader() {

		imageLoader = ImageLoader.getInstance();
		// Background options use one placeholder for loading, an empty URI and failure, cache in
		// memory and on disk, and decode as RGB_565 with in-sample scaling to shrink bitmaps. The
		// avatar options below differ only in using the face drawable; they serve the
		// followed-user avatars in refreshCenterView.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_loadimg).showImageForEmptyUri(R.drawable.default_loadimg).showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face).showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

	}
	
	private void initView(){
		m_pic_back = (GobackView) findViewById(R.id.pic_back);
		m_focus = (Button) findViewById(R.id.focus);
		m_signature = (TextView) findViewById(R.id.signature);
		// The three tab buttons pair with the three indicator views by position; setSelectionView
		// relies on that pairing.
		m_business_magazine = (Button) findViewById(R.id.guestaccess_magazine);
		m_business_activity = (Button) findViewById(R.id.guestaccess_activity);
		m_business_special = (Button) findViewById(R.id.guestaccess_special);
		m_business_view = findViewById(R.id.guestaccess_view);
		m_business_view1 = findViewById(R.id.guestaccess_view1);
		m_business_view2 = findViewById(R.id.guestaccess_view2);
		m_image_view = (ImageView) findViewById(R.id.image_view);
		m_avatar = (RoundAngleImageView) findViewById(R.id.avatar);
		m_touxiang_layout = (LinearLayout) findViewById(R.id.touxiang_layout);
		m_fan_count = (TextView) findViewById(R.id.fan_count);
		m_message_button = (ImageButton) findViewById(R.id.to_message);
		
		// The focus button is hidden when uid equals this fixed id and shown otherwise.
		if (uid.equals("1000000")) {
			m_focus.setVisibility(View.GONE);
		} else {
			m_focus.setVisibility(View.VISIBLE);
		}
		// One shared listener serves every clickable view. onClick separates the avatars by type
		// and everything else by view id.
		m_pic_back.setOnClickListener(clickListener);
		m_focus.setOnClickListener(clickListener);
		m_signature.setOnClickListener(clickListener);
		m_business_magazine.setOnClickListener(clickListener);
		m_business_activity.setOnClickListener(clickListener);
		m_business_special.setOnClickListener(clickListener);
		m_fan_count.setOnClickListener(clickListener);
		m_message_button.setOnClickListener(clickListener);
	}
	
	/**
	 * 请求用户信息
	 */
	private void getUserData() {
		// The progress shown here is dismissed in handlerMessage, which calls dismissDialog for
		// every message.
		showProgress();
		final UserProfileHandler handler = new UserProfileHandler();
		Bundle params = new Bundle();
		params.putString("userid", uid);
		handler.request(BusinessActivity.this, params, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				// The handler itself goes into msg.obj, so handlerMessage reads the error and
				// profile from it under REQUEST_USER_DATA.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_USER_DATA, handler));
			}
		}, uid);
	}
	
	/**
	 * 刷新中心视图
	 * 
	 * @param profile
	 *            用户信息
	 */
	private void refreshCenterView(UserProfile profile) {
		//头像/粉丝数/个性签名
		qiyeItem = profile.company;
		basicItem = profile.basic; 
		
		// The main avatar is loaded without avatarOptions, so the loader's default display options
		// apply to it.
		imageLoader.displayImage(qiyeItem.background, m_image_view, options);
		imageLoader.displayImage(qiyeItem.avatar, m_avatar);
		// Follow state lives only in the button text. A focusStatus of "10" shows the unfollow
		// label and any other value shows the follow label; setRequestFocus later reads this text
		// back to pick the request.
		if (basicItem.focusStatus.equals("10")) {
			m_focus.setText("取消关注");
		} else {
			m_focus.setText("关注");
		}
		
		// For example, a fansCount of 25 shows as the label, two spaces, then 25.
		m_fan_count.setText("粉丝  " + qiyeItem.fansCount);
		m_signature.setText(qiyeItem.signature);
		
		if (qiyeItem.focusUsers != null) {
			if (qiyeItem.focusUsers.size() > 0) {
				// At most six followed users are shown. With 10 in the list, indices 0 to 5 get
				// avatars and the rest are dropped.
				for (int i = 0; i < qiyeItem.focusUsers.size() && i < 6; i++) {
					CircularImage iv = new CircularImage(BusinessActivity.this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MainUtils.dip2px(30),
							MainUtils.dip2px(30));
					layoutParams.setMargins(0, 0, MainUtils.dip2px(14), 0);
					iv.setLayoutParams(layoutParams);
					// The ids are the loop index 0 to 5. onClick tests for CircularImage and
					// returns before its id switch, so these ids never reach the R.id cases.
					iv.setId(i);
					iv.setOnClickListener(clickListener);
					m_touxiang_layout.addView(iv);
					
					String tempuid = qiyeItem.focusUsers.get(i).uid;
					String tempavatar = qiyeItem.focusUsers.get(i).avatar;
					// The tag carries the followed user's uid, which onClick reads back to decide
					// what the tap does.
					iv.setTag(tempuid);
					iv.setOnClickListener(clickListener);
					imageLoader.displayImage(tempavatar, iv, avatarOptions);
				}
			}
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Avatar taps branch on the tagged uid. Another user's uid is handed to a
			// UserProfileHandler built with this context and that uid. The logged-in user's own
			// uid opens MainActivity with tabindex 5 and closes this screen.
			if (v instanceof CircularImage) {
				String attentionuid = (String) v.getTag();
				if (!HttpUtil.getInstance().isUserLoginId(attentionuid)) {
					Bundle params = new Bundle();
					params.putString("userid", attentionuid);
					new UserProfileHandler(BusinessActivity.this, params, attentionuid);
					
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("tabindex", 5);
					intent.setClass(BusinessActivity.this, MainActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
				return;
			}

			switch (v.getId()) {
			case R.id.pic_back:
				finish();
				break;
			case R.id.focus:
				setRequestFocus();
				break;
			// Opens FocusListActivity for this account, passing type 1 and isfromcenter false.
			case R.id.fan_count:
				Intent intent2 = new Intent();
				intent2.setClass(BusinessActivity.this, FocusListActivity.class);
				intent2.putExtra("userid", uid);
				intent2.putExtra("type", 1);
				intent2.putExtra("isfromcenter", false);
				startActivity(intent2);
				break;
			case R.id.to_message:
				Log.i("message.....", "");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// If the profile has not loaded, the chat partner carries only the uid; nick and
				// avatar are copied only once qiyeItem exists.
				User talker = new User();
				talker.uid = uid;
				if (qiyeItem != null) {
					talker.nick = qiyeItem.nick;
					talker.avatar = qiyeItem.avatar;
				}
				bundle.putSerializable("talker", talker);
				intent.putExtras(bundle);
				
				intent.setClass(BusinessActivity.this, MsgChatActivity.class);
				startActivity(intent);
				// 打开私信后关闭当前页面
				finish();
				break;
			case R.id.signature:
				// The signature opens the company link in WebpagePreview only after the profile
				// has loaded and when the link is non-empty; otherwise the tap does nothing.
				if (qiyeItem != null && !StringUtils.isEmpty(qiyeItem.link)) {
					Intent intent3 = new Intent(BusinessActivity.this, WebpagePreview.class);
					Bundle params = new Bundle();
					params.putString("nickName", qiyeItem.nick);
					params.putString("path", qiyeItem.link);
					params.putInt("type", 1);
					params.putString("title", "");
					params.putString("mid", "");
					params.putString("content", "");
					intent3.putExtras(params);
					startActivity(intent3);
				}
				break;
			case R.id.guestaccess_magazine:
				// Each tab button records its index in tabIndex before switching, so tabIndex
				// tracks the tab on screen.
				tabIndex = INDEX_MAGAZINE;
				setTabSelection(tabIndex);
				break;
			case R.id.guestaccess_activity:
				tabIndex = INDEX_ACTIVITY;
				setTabSelection(tabIndex);
				break;
			case R.id.guestaccess_special:
				tabIndex = INDEX_ALBUM;
				setTabSelection(tabIndex);
				break;
			}
		}
	};
	
	/**
	 * 设置添加关注请求
	 */
	private void setAddFocus() {
		showProgress();
		Bundle params = new Bundle();
		// The account id goes under "userids" here, while the profile request used "userid".
		params.putString("userids", uid);
		final AddFocusHandler handler = new AddFocusHandler();
		handler.request(this, params, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				// Posted under REQUEST_ADD_FOCUS so that handlerMessage can flip the button label
				// on success.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_ADD_FOCUS, handler));
			}
		});
	}

	/**
	 * 设置取消关注请求
	 */
	private void setDeleteFocus() {
		showProgress();
		Bundle params = new Bundle();
		params.putString("userids", uid);
		final DeleteFocusHandler handler = new DeleteFocusHandler();
		handler.request(this, params, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				// Posted under REQUEST_DELETE_FOCUS; handlerMessage restores the follow label on
				// success.
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DELETE_FOCUS, handler));
			}
		});
	}
	
	private void setRequestFocus() {
		// The request is chosen by the button's current label: the follow label sends an add, and
		// any other text sends a delete. The labels set in refreshCenterView and handlerMessage
		// must therefore match this literal exactly.
		if (m_focus.getText().equals("关注")) {
			setAddFocus();
		} else {
			setDeleteFocus();
		}
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Dismisses the progress from showProgress before dispatching, whatever the message code.
		dismissDialog();
		switch (msg.what) {
		case REQUEST_USER_DATA:
			UserProfileHandler userProfileHandler = (UserProfileHandler) msg.obj;
			String errorMsg = userProfileHandler.getErrorMsg();
			UserProfile profile = userProfileHandler.getUserProfile();
			// The profile is applied only when there is no error message and the profile is
			// non-null; otherwise the error text is toasted.
			if (StringUtils.isEmpty(errorMsg) && profile != null) {
				refreshCenterView(profile);
			} else {
				DialogUtils.showLongToast(this, errorMsg);
			}
			break;
		case REQUEST_ADD_FOCUS:
			AddFocusHandler handler = (AddFocusHandler) msg.obj;
			String errorString = handler.getErrorMsg();
			if (StringUtils.isEmpty(errorString)) {
				// A response without an error counts as success only when getResult equals "ok",
				// ignoring case. Only then does the label flip to unfollow, so a failed request
				// leaves the state as it was.
				if (handler.getResult().equalsIgnoreCase("ok")) {
					DialogUtils.showShortToast(this, "关注成功");
					m_focus.setText("取消关注");
				} else {
					DialogUtils.showShortToast(this, "关注失败");
				}
			} else {
				DialogUtils.showLongToast(this, errorString);
			}
			break;
		case REQUEST_DELETE_FOCUS:
			DeleteFocusHandler deleteFocusHandler = (DeleteFocusHandler) msg.obj;
			// This reuses errorString declared in the previous case, since all cases of a switch
			// share one scope.
			errorString = deleteFocusHandler.getErrorMsg();
			if (StringUtils.isEmpty(errorString)) {
				if (deleteFocusHandler.getResult().equalsIgnoreCase("ok")) {
					DialogUtils.showShortToast(this, "取消关注成功");
					m_focus.setText("关注");
				} else {
					DialogUtils.showShortToast(this, "取消关注失败");
				}
			} else {
				DialogUtils.showLongToast(this, errorString);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。1表示杂志，2表示活动，3表示专辑。
	 */
	public void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 设置被点击的按钮的颜色
		setSelectionView(index);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// Fragments are created on first selection and cached in fields. Later selections only
		// show them again, so each tab keeps its state while hidden.
		switch (index) {
		case INDEX_MAGAZINE:
			if (magazineFragment == null) {
				// 如果MagazineFragment为空，则创建一个并添加到界面上
				magazineFragment = MagazineFragment.getInstance(uid, 6);
				transaction.add(R.id.bussiness_content, magazineFragment, "magazine");
			} else {
				// 如果MagazineFragment不为空，则直接将它显示出来
				transaction.show(magazineFragment);
			}
			break;
		case INDEX_ACTIVITY:
			if (eventFragment == null) {
				// 如果EventListFragment为空，则创建一个并添加到界面上
				eventFragment = new EventListFragment();
				transaction.add(R.id.bussiness_content, eventFragment, "event");
			} else {
				// 如果EventListFragment不为空，则直接将它显示出来
				transaction.show(eventFragment);
			}
			break;
		case INDEX_ALBUM:
			if (albumFragment == null) {
				// 如果AlbumsFragment为空，则创建一个并添加到界面上
				albumFragment = AlbumsFragment.getInstance(uid);
				transaction.add(R.id.bussiness_content, albumFragment, "album");
			} else {
				// 如果AlbumsFragment不为空，则直接将它显示出来
				transaction.show(albumFragment);
			}
			break;
		default:
			break;
		}
		// One commit applies the hides together with the add or show, so only the chosen fragment
		// is left visible.
		transaction.commit();
	}
	
	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Only fragments that have already been created are hidden; null fields are skipped.
		if (magazineFragment != null) {
			transaction.hide(magazineFragment);
		}
		if (eventFragment != null) {
			transaction.hide(eventFragment);
		}
		if (albumFragment != null) {
			transaction.hide(albumFragment);
		}
	}
	
	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
			// Resets all three labels to the unselected colour and all three indicators to white;
			// setSelectionView then colours only the chosen pair.
			m_business_magazine.setTextColor(res.getColor(R.color.square_tab_unselected));
			m_business_activity.setTextColor(res.getColor(R.color.square_tab_unselected));
			m_business_special.setTextColor(res.getColor(R.color.square_tab_unselected));
			m_business_view.setBackgroundColor(res.getColor(R.color.white));
			m_business_view1.setBackgroundColor(res.getColor(R.color.white));
			m_business_view2.setBackgroundColor(res.getColor(R.color.white));
	}
	
	/**
	 * 将选中tab的文字和指示条设置为选中颜色。
	 * 
	 * @param index
	 *            tab下标：1 杂志，2 活动，3 专辑
	 */
	private void setSelectionView(int index) {
		// Each index pairs a button with its indicator: magazine with m_business_view, activity
		// with m_business_view1, and album with m_business_view2.
		switch (index) {
		case INDEX_MAGAZINE:
			m_business_magazine.setTextColor(res.getColor(R.color.square_tab_selected));
			m_business_view.setBackgroundColor(res.getColor(R.color.square_tab_selected));
			break;
		case INDEX_ACTIVITY:
			m_business_activity.setTextColor(res.getColor(R.color.square_tab_selected));
			m_business_view1.setBackgroundColor(res.getColor(R.color.square_tab_selected));
			break;
		case INDEX_ALBUM:
			m_business_special.setTextColor(res.getColor(R.color.square_tab_selected));
			m_business_view2.setBackgroundColor(res.getColor(R.color.square_tab_selected));
			break;
		default:
			break;
		}

	}
	
}
