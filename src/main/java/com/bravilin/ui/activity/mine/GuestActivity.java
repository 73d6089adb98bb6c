/*
 * Shows another user's profile page: a header with id, name, signature, counts, sex icon, avatar
 * and background, plus a follow toggle and two tabs (magazines and albums) hosted as fragments.
 * onCreate reads the user id from the "attentionUid" extra, binds the views, requests the profile
 * and selects a tab. Every network request (profile, follow, unfollow) posts its handler object
 * back to handlerMessage on the main thread, which updates the views. The follow button's current
 * label decides whether a click follows or unfollows, and a successful result flips that label.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.UserProfile;
import com.lz.social.mine.ImageShower;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.data.vo.User;
import com.bravilin.ui.activity.message.MsgChatActivity;
import com.bravilin.ui.fragment.mycenter.AlbumsFragment;
import com.bravilin.ui.fragment.mycenter.MagazineFragment;
import com.bravilin.ui.handler.AddFocusHandler;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.DeleteFocusHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.GobackView;

public class GuestActivity extends BaseActivity{
	/**
	 * msg.what codes, one for each request kind, matched in handlerMessage.
	 */
	private static final int REQUEST_USER_DATA = 1;
	private static final int REQUEST_ADD_FOCUS = 2;
	private static final int REQUEST_DELETE_FOCUS = 3;

	//绑定控件
	private GobackView m_pic_back;    //左上角后退按钮
	private TextView m_attentionBtn;    //关注按钮
	private CircularImage m_touxiang;
	private TextView m_bravilin_id;
	private TextView m_name;
	private TextView m_qianming;
	private TextView m_guanzhu;
	private TextView m_fans;
	private ImageView m_biaoshi;

	private ImageView m_guest_info_imageview;     //背景墙
	private ImageButton m_message_button;		//私信

	//绑定fragment中的分类，杂志和相册
	private Button m_guestaccess_magazine;
	private Button m_guestaccess_special;
	private View m_guestaccess_view1;
	private View m_guestaccess_view2;

	private Resources res;
	/**
	 * The tab shown now, INDEX_MAGAZINE or INDEX_ALBUM; -1 means none yet.
	 */
	public  int tabIndex=-1;

	private ImageLoader imageLoader; // ImageLoader图片加载器
	private DisplayImageOptions options_face; // 头像的专属配置选项
	private DisplayImageOptions options_bg;// 背景图的配置选项

	/**
	 * Each is created by setTabSelection on first use and then only shown or hidden, so a tab
	 * keeps its state while the user switches.
	 */
	private MagazineFragment magazineFragment;
	private AlbumsFragment albumFragment;

	private String userid;  //访客的id
	/**
	 * Assigned from every profile reply; while it is null, avatar and message clicks do nothing.
	 */
	private UserProfile mineUserProfile;    //访客的数据集

	public static final int INDEX_MAGAZINE = 1;
	public static final int INDEX_ALBUM = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_view);
		res = this.getResources();

		// The avatar options fall back to the face drawable while loading, for an empty URI and on
		// failure; both option sets cache in memory and on disk, subsample by powers of two
		// (IN_SAMPLE_INT) and decode as RGB_565, which uses half the memory per pixel of
		// ARGB_8888.
		imageLoader = ImageLoader.getInstance();
		// init ImageLoader图片加载器
		options_face = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.face)
				.showImageForEmptyUri(R.drawable.face)
				.showImageOnFail(R.drawable.face)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The background shows a placeholder only on failure, so the image view stays as laid out
		// while loading.
		options_bg = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.back_bt)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The order matters: userid must be read before getUserData sends it, and the views must
		// be bound before a reply reaches refreshCenterView.
		getIntentData();  //获取访客id数据
		initView();
		getUserData();

		if(savedInstanceState!=null){
			// Restored fragments lack the uid that getInstance gives them: they are removed and made anew.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction restored = fm.beginTransaction();
			for (String tag : new String[] { "magazine", "album" }) {
				if (fm.findFragmentByTag(tag) != null)
					restored.remove(fm.findFragmentByTag(tag));
			}
			// Committed before setTabSelection below, so the later add of a fresh fragment under
			// the same tag comes after the removal.
			restored.commit();
		}
		// On a fresh instance tabIndex is still -1 here, so the magazine tab is the one selected.
		if(tabIndex<0){
			tabIndex = INDEX_MAGAZINE;
			setTabSelection(tabIndex);
		}else{
			setTabSelection(tabIndex);
		}
	}

	/*
	 * 获得userid
	 **/
	private void getIntentData(){
		// Without extras, userid stays null and goes into the profile request as null.
		if(getIntent()!=null && getIntent().getExtras()!=null){
			userid = getIntent().getExtras().getString("attentionUid");
		}
	}
	/*
	 * 获得用户数据
	 */
	private void getUserData(){
		showProgress();
		final UserProfileHandler handler = new UserProfileHandler();
		Bundle bundle = new Bundle();
		bundle.putString("userid", userid);

		// The callback posts the handler as msg.obj so that handlerMessage reads its profile and
		// error on the main thread; userid is also passed as the last argument.
		handler.request(this, bundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_USER_DATA, handler));
			}
		},userid);
	}

	//绑定控件
	private void initView(){
		m_pic_back = (GobackView)findViewById(R.id.pic_back);
		m_attentionBtn = (TextView)findViewById(R.id.guestaccess_attention);
		m_guestaccess_magazine = (Button)findViewById(R.id.guestaccess_magazine);
		m_guestaccess_special = (Button)findViewById(R.id.guestaccess_special);
		m_guestaccess_view1 = findViewById(R.id.guestaccess_view1);
		m_guestaccess_view2 = findViewById(R.id.guestaccess_view2);

		m_touxiang = (CircularImage)findViewById(R.id.touxiang);
		m_bravilin_id = (TextView)findViewById(R.id.bravilin_id);
		m_name = (TextView)findViewById(R.id.name);
		m_qianming = (TextView)findViewById(R.id.qianming);
		m_guanzhu = (TextView)findViewById(R.id.guanzhu);
		m_fans = (TextView)findViewById(R.id.fans);
		m_biaoshi = (ImageView)findViewById(R.id.biaoshi);


		m_guest_info_imageview = (ImageView)findViewById(R.id.guest_info_imageview);
		m_message_button = (ImageButton)findViewById(R.id.to_message);

		// One shared listener handles all these views by switching on the view id.
		m_touxiang.setOnClickListener(clickListener);
		m_pic_back.setOnClickListener(clickListener);
		m_attentionBtn.setOnClickListener(clickListener);
		m_guestaccess_magazine.setOnClickListener(clickListener);
		m_guestaccess_special.setOnClickListener(clickListener);
		m_guanzhu.setOnClickListener(clickListener);
		m_fans.setOnClickListener(clickListener);
		m_message_button.setOnClickListener(clickListener);

	}

	/*
	 * 按钮的响应事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.pic_back:
					finish();
					break;
				case R.id.to_message:
					//跳转到私信
					Log.i("message.....", "");
					// No chat opens before the profile has loaded, because the peer's nick and
					// avatar come from it.
					if(mineUserProfile == null){
						break;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					// The chat screen receives the peer as a serializable User under the key
					// "talker".
					User user = new User();
					user.uid = userid;
					user.nick = mineUserProfile.userDetail.name;
					user.avatar = mineUserProfile.userDetail.avatarUrl;

					bundle.putSerializable("talker",user);
					intent.putExtras(bundle);

					intent.setClass(GuestActivity.this,MsgChatActivity.class);
					startActivity(intent);
					break;
				case R.id.guestaccess_magazine:{
					tabIndex = INDEX_MAGAZINE;
					setTabSelection(tabIndex);
				}
				break;
				case R.id.guestaccess_special:{
					tabIndex = INDEX_ALBUM;
					setTabSelection(tabIndex);
				}
				break;
				case R.id.guanzhu:{
					// Opens the follow list for this user with isfromcenter false;
					// FocusListActivity reads userid, type and isfromcenter from these extras.
					Intent focusIntent=new Intent();
					focusIntent.setClass(GuestActivity.this, FocusListActivity.class);
					focusIntent.putExtra("userid", userid);
					focusIntent.putExtra("type",FocusListActivity.TYPE_FOCUS);
					focusIntent.putExtra("isfromcenter",false);
					startActivity(focusIntent);
				}
				break;
				case R.id.fans:{
					// Same screen with TYPE_FANS, which sets its title and is passed on as its
					// request type.
					Intent focusIntent=new Intent();
					focusIntent.setClass(GuestActivity.this, FocusListActivity.class);
					focusIntent.putExtra("type",FocusListActivity.TYPE_FANS);
					focusIntent.putExtra("userid", userid);
					focusIntent.putExtra("isfromcenter",false);
					startActivity(focusIntent);
				}
				break;
				case R.id.touxiang:
					setToImageShower();
					break;
				case R.id.guestaccess_attention:
					setRequestFocus();   //设置关注和取消关注的请求
					break;
			}
		}
	};

	//设置头像的点击事件，跳转到图片查看器
	private void setToImageShower(){
		if(mineUserProfile != null)
		{
			Intent intent = new Intent();
			intent.setClass(GuestActivity.this,ImageShower.class);
			intent.putExtra("touxiang", mineUserProfile.userDetail.avatarUrl);
			startActivity(intent);
		}
	}
	//设置关注和取消关注的请求响应
	private void setRequestFocus(){
		// The choice rests on the button's visible text: exactly the follow label sends a follow,
		// and any other text sends an unfollow, so these labels must match the ones set in
		// handlerMessage and refreshCenterView.
		if( m_attentionBtn.getText().equals("关注") )
		{
			// 添加关注
			setAddFocus();
		}
		else
		{
			// 取消关注
			setDeleteFocus();
		}
	}

	// 添加关注
	private void setAddFocus()
	{
		showProgress();

		Bundle bundle = new Bundle();
		// The id goes under the key "userids"; the unfollow request uses the same key.
		bundle.putString("userids", this.userid);
		final AddFocusHandler handler = new AddFocusHandler();
		handler.request(this, bundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_ADD_FOCUS, handler));
			}
		});
	}
	// 取消关注
	private void setDeleteFocus()
	{
		showProgress();

		Bundle bundle = new Bundle();
		bundle.putString("userids", this.userid);
		final DeleteFocusHandler handler = new DeleteFocusHandler();
		handler.request(this, bundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {

				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DELETE_FOCUS, handler));
			}
		});
	}

	/**
	 * 主线程里面的handler
	 */
	@Override
	protected void handlerMessage(android.os.Message msg) {
		// The progress dialog from showProgress is dismissed for every reply before the reply is
		// handled.
		dismissDialog();
		switch (msg.what) {
		case REQUEST_DELETE_FOCUS:
			// 取消关注结果
			DeleteFocusHandler deleteFoucsHandler = (DeleteFocusHandler) msg.obj;
			// There are two failure cases: a non-empty error message is shown as a long toast, and
			// a result other than "ok" (case ignored) shows a short failure toast; only "ok" sets
			// the button back to the follow label.
			if(StringUtils.isEmpty(deleteFoucsHandler.getErrorMsg())) 
			{
				if (deleteFoucsHandler.getResult().equalsIgnoreCase("ok")) {
					DialogUtils.showShortToast(GuestActivity.this, "取消关注成功");
					m_attentionBtn.setText("关注");
				} else {
					DialogUtils.showShortToast(GuestActivity.this, "取消关注失败");
				}
			}
			else
			{ 
				DialogUtils.showLongToast(GuestActivity.this, deleteFoucsHandler.getErrorMsg());
			}
			break;
		case REQUEST_ADD_FOCUS:
			// 添加关注结果
			AddFocusHandler addFoucsHandler = (AddFocusHandler) msg.obj;
			if(StringUtils.isEmpty(addFoucsHandler.getErrorMsg())) 
			{
				// Only an "ok" result sets the label to unfollow, so the next click sends a
				// delete.
				if (addFoucsHandler.getResult().equalsIgnoreCase("ok")) {
					DialogUtils.showShortToast(GuestActivity.this, "关注成功");
					m_attentionBtn.setText("取消关注");
				} else {
					DialogUtils.showShortToast(GuestActivity.this, "关注失败");
				}
			}
			else
			{
				DialogUtils.showLongToast(GuestActivity.this, addFoucsHandler.getErrorMsg());
			}
			break;	
		case REQUEST_USER_DATA:
			UserProfileHandler handler = (UserProfileHandler)msg.obj;
			// The profile is stored even when an error is set, but the views are filled only when
			// there is no error and a profile exists.
			mineUserProfile = handler.getUserProfile();
			if (StringUtils.isEmpty(handler.getErrorMsg()) && mineUserProfile!=null) {
				refreshCenterView(mineUserProfile);
			}else{
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			}
			break;
		}
	}

	//获取到用户数据后，设置其它内容到界面上
	private void refreshCenterView(UserProfile profile){
		/*
		 * 填入顶层头部的信息
		 */
		UserProfile.UserInfo userInfo=profile.userInfo;
		String bravilin_id=userInfo.bravilinId;
		String followStateStr=userInfo.followState;

		UserProfile.UserDetail userDetail=profile.userDetail;
		String name=userDetail.name;
		String signature=userDetail.signature;
		int sex = userDetail.sex;
		int guanzhu = userDetail.fansCount;
		int fans = userDetail.focusCount;
		// ImageUtils suffixes are appended to the raw URLs: a 180 by 180 variant for the avatar
		// and a horizontal variant for the background.
		String touxiang=userDetail.avatarUrl+ ImageUtils.getCustomImageUrl(180, 180);
		String m_bg_image = userDetail.backgroundUrl + ImageUtils.getHorizontalImageUrl();

		m_bravilin_id.setText("图朵号："+bravilin_id);
		m_name.setText(name);
		m_qianming.setText(signature);
		m_guanzhu.setText("关注"+fans);
		m_fans.setText("粉丝"+guanzhu);

		// Sex code 10 shows the boy icon, 20 shows the girl icon, and any other value hides the
		// icon.
		if (sex == 10)
		{
			m_biaoshi.setImageResource(R.drawable.boy);
		}
		else if(sex==20){
			m_biaoshi.setImageResource(R.drawable.girl);
		}else{
			m_biaoshi.setVisibility(View.GONE);
		}
		// A follow state of "10" means this user is already followed, so the button offers
		// unfollowing; any other value offers following.
		if(followStateStr.equals("10") )
		{
			m_attentionBtn.setText("取消关注");
		}
		else
		{ 
			m_attentionBtn.setText("关注");
		}
		imageLoader.displayImage(touxiang, m_touxiang, options_face);
		imageLoader.displayImage(m_bg_image, m_guest_info_imageview, options_bg);
	}

	//fragment管理
	public void setTabSelection(int index){
		// Each call resets both tabs to unselected colours and highlights the chosen one, then in
		// one transaction hides every fragment created so far and adds or shows the chosen one.
		clearSelection();    //恢复为默认状态
		setSelectionView(index);    //设置不同状态

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		hideFragments(transaction);
		switch(index){
			case INDEX_MAGAZINE:{//杂志
				if(magazineFragment==null){
					// Created on first selection with this user's id and the argument 6, and
					// tagged so that onCreate can find and remove a restored copy.
					magazineFragment = MagazineFragment.getInstance(userid, 6);
					transaction.add(R.id.guest_content, magazineFragment, "magazine");
				}else{
					transaction.show(magazineFragment);
				}
			}

			break;
			case INDEX_ALBUM:{//相册
				if(albumFragment == null){
					albumFragment = AlbumsFragment.getInstance(userid);
					transaction.add(R.id.guest_content, albumFragment, "album");
				}else{
					transaction.show(albumFragment);
				}
			}

			break;
		}
		// An index other than the two constants only hides fragments and leaves both tabs
		// unhighlighted.
		transaction.commit();
	}

	/**
	 * 将所有的Fragment都置为隐藏状态
	 *
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {


		// The null checks skip tabs that have never been opened.
		if(magazineFragment!=null){
			transaction.hide(magazineFragment);
		}
		if(albumFragment!=null){
			transaction.hide(albumFragment);
		}
	}

	//设置不同状态
	private void setSelectionView(int index){
		switch(index){
			case INDEX_MAGAZINE:
				m_guestaccess_magazine.setTextColor(res.getColor(R.color.square_tab_selected));
				m_guestaccess_view1.setBackgroundColor(res.getColor(R.color.square_tab_selected));
				break;
			case INDEX_ALBUM:
				m_guestaccess_special.setTextColor(res.getColor(R.color.square_tab_selected));
				m_guestaccess_view2.setBackgroundColor(res.getColor(R.color.square_tab_selected));
				break;
		}
	}
	//恢复为默认状态
	private void clearSelection(){
		// The underline views turn white to look unselected; setSelectionView then colours only
		// the chosen tab.
		m_guestaccess_magazine.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_guestaccess_special.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_guestaccess_view1.setBackgroundColor(res.getColor(R.color.white));
		m_guestaccess_view2.setBackgroundColor(res.getColor(R.color.white));
	}
}
