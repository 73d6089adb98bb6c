/*
 * Lists friends to recommend in two kinds. Server friends with an account come page by page
 * through SinaFriendHandler, and third-party friends from ShareManager's list are added once.
 * Request callbacks post message 100001 with the page result, and 100008 redraws the list; both
 * are handled in handlerMessage. accountCount keeps server friends ahead of third-party rows in
 * the shared friends list. The adapter draws each row as a follow button or an invite button and
 * places the section titles.
 */
package com.lz.social.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.social.model.FocusResult2;
import com.lz.social.square.PullDownView;
import com.bravilin.BaseActivity;
import com.bravilin.data.vo.MineSNSFriends;
import com.bravilin.network.HttpRequest;
import com.bravilin.network.HttpUtil;
import com.bravilin.network.ImageLoader;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.SinaFriendHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.GobackView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.UMFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@SuppressLint("WrongViewCast")
public class RecommendFriends2NextActivity extends BaseActivity implements PullDownView.OnPullDownListener{
	
	ListView listView;
	
	private PullDownView pullDownView;
	
	GobackView backButton;
	
	/**
	 * Indices 0 to accountCount-1 hold server friends, and third-party friends follow. The adapter
	 * reads this same list.
	 */
	ArrayList<MineSNSFriends> friends = new ArrayList<MineSNSFriends>();

	FriendsAdapter2 adapter;
	
	/**
	 * Last page number sent to the server; loadFriends raises it before each request. An empty
	 * successful result lowers it again.
	 */
	int page = 0;
	/**
	 * Count of server friends in the list, which is also where the next server friend goes in.
	 */
	int accountCount = 0;
	/**
	 * Set once a third-party fetch returns status 200 with a list; after that, 100001 no longer
	 * fetches.
	 */
	boolean snsLoaded = false;
	int screenWidth;
	int screenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bravilin_recommendfriends_view2_next);

		Display display = this.getWindowManager().getDefaultDisplay();
		this.screenWidth = display.getWidth();
		this.screenHeight = display.getHeight();

		pullDownView = (PullDownView)findViewById(R.id.recommendfriends_list);
		pullDownView.setOnPullDownListener(this);
		
		listView = pullDownView.getListView();
		listView.setDividerHeight(0);

		backButton = (GobackView)findViewById(R.id.pic_back);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				RecommendFriends2NextActivity.this.finish();
				RecommendFriends2NextActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		loadFriends();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the parent activity when this one is hosted inside another.
		if (this.getParent() != null) {
			return this.getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRefresh() {
		new Thread(new Runnable(){
			@Override
			public void run(){
				pullDownView.notifyDidRefresh();
				getHandler().sendEmptyMessage(100008);
			}
		}).start();
	}

	@Override
	public void onMore() {
		// On its own thread this waits 2 seconds, ends the load-more state, then asks for the next
		// page.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pullDownView.notifyDidMore();
				loadFriends();
			}
		}).start();
	}
	
	/**
	 * The request is asynchronous. Its callback posts 100001 with the handler object as msg.obj,
	 * so the result is handled by handlerMessage.
	 */
	public void loadFriends(){
		final SinaFriendHandler friendHandler = new SinaFriendHandler();
		page ++;
		Bundle args = new Bundle();
		args.putString("page", String.valueOf(page));
		friendHandler.request(this, args, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				getHandler().sendMessage(
						getHandler().obtainMessage(100001,
								friendHandler));
			}
		});
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// Server friends are inserted ahead of the third-party rows, then the third-party friend
		// list is fetched and appended until one fetch succeeds. The list is redrawn after each load.
		case 100001: {
			// The same SinaFriendHandler that loadFriends created, now holding the result or an
			// error message.
			SinaFriendHandler handler = (SinaFriendHandler) msg.obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<MineSNSFriends> pageFriends = handler.getFriends();
				if (pageFriends == null || pageFriends.size() == 0) {
					page--;
				} else {
					for (int i = 0; i < pageFriends.size(); ++i) {
						// Example: accountCount 2 and list [A, B, S1]; page [C, D] is inserted at
						// 2 and 3, giving [A, B, C, D, S1] with accountCount 4.
						friends.add(accountCount++, pageFriends.get(i));
					}
				}
			} else {
				DialogUtils.showShortToast(RecommendFriends2NextActivity.this, handler.getErrorMsg());
			}
			
			if (snsLoaded) {
				getHandler().sendEmptyMessage(100008);
				break;
			}
			//获取新浪微博好友
			ShareManager.getInstance().getFriendList(this, new ShareManager.FriendCallback() {
				@Override
				public void onComplete(int status, List<UMFriend> arrayList) {
					try {
						// On any other status, or a null list, snsLoaded stays false, and a redraw
						// is still sent.
						if (status == 200 && arrayList != null) {
							snsLoaded = true;
							for (final UMFriend friend : arrayList) {
								MineSNSFriends snsFriend = new MineSNSFriends();
								snsFriend.avatarURL = friend.getIcon();
								snsFriend.nickname = friend.getName();
								snsFriend.weibo_id = friend.getFid();
								snsFriend.nickname = friend.getName();
								snsFriend.ret = 0;
								friends.add(snsFriend);
							}
						}
						getHandler().sendEmptyMessage(100008);
					} catch (Exception e) {
					}
				}
			});
			break;
		}
		// The first redraw builds and binds the adapter and shows the header and footer. Later
		// ones only notify it.
		case 100008:{

			if (adapter == null) {
				adapter = new FriendsAdapter2(this, listView, friends);
				listView.setAdapter(adapter);
				pullDownView.enableAutoFetchMore(false,1);
				pullDownView.showFooter();
				pullDownView.showHeader();
			} else if (page > 1) {
				adapter.notifyDataSetChanged();
			}
			adapter.notifyDataSetChanged();
			break;
		}
		}
	}

	/**
	 * Inflates a new row per call. Rows with a non-empty bravilin_account get a follow button, and
	 * others get an invite button. Example with accountCount 2: position 0 shows the account
	 * title, and position 2 shows the invite title because position 1 has an account.
	 */
	class FriendsAdapter2 extends BaseAdapter{
		TextView nickView;
		TextView msgView;
		TextView recommendView;
		RelativeLayout titleLayout;
		View divider;
		TextView tagView;
		SpannableString spannable = null;
		
		Context context;
		ListView listView;
		ArrayList<MineSNSFriends> friends;
		ImageLoader imageLoader;
		
		public FriendsAdapter2(Context context, ListView listview,
				ArrayList<MineSNSFriends> friends) {
			this.context = context;
			this.listView = listview;
			this.friends = friends;
			imageLoader = new ImageLoader();
		}
		
		@Override
		public int getCount() {
			return friends.size();
		}
		@Override
		public Object getItem(int arg0) {
			return friends.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(final int position, View contentview, ViewGroup arg2) {
			if (friends.get(position) != null){
				final String bravilin_account = friends.get(position).bravilin_account;
				// The same URL string with its size query is both the avatar tag and the loader
				// key, so the callback lookup matches.
				String urlString = friends.get(position).avatarURL + "?imageView2/3/w/45/h/45";
				
				final String nickname = friends.get(position).nickname;
				int ret = friends.get(position).ret;
				final LayoutInflater inflater = LayoutInflater.from(context);
				contentview = inflater.inflate(R.layout.sina_recommend_line, null);
				nickView = (TextView)contentview.findViewById(R.id.nick);
				nickView.setText(nickname);
				recommendView = (TextView)contentview.findViewById(R.id.recommend);
				
				if (ret == 1) {
					recommendView.setText(context.getResources().getString(R.string.oneway_concern));
				} else if (ret == 2) {
					recommendView.setText(context.getResources().getString(R.string.twoway_concern));
				} else {
					recommendView.setText(context.getResources().getString(R.string.concern));
				}
				
				titleLayout = (RelativeLayout)contentview.findViewById(R.id.recommend_line_title);
				tagView = (TextView)contentview.findViewById(R.id.bravilin_recommend_tag);
				divider = contentview.findViewById(R.id.recommend_line1);
				msgView = (TextView)contentview.findViewById(R.id.msg);
				
				// A non-empty bravilin_account marks a friend with an account here, and the value
				// must not be null. The title row appears at position 0 for this section.
				if(!bravilin_account.equals("")){
					if(position == 0){
						titleLayout.setVisibility(View.VISIBLE);
						divider.setVisibility(View.VISIBLE);
					}else{
						titleLayout.setVisibility(View.GONE);
						divider.setVisibility(View.GONE);
					}
					msgView.setText(context.getResources().getString(R.string.bravilin_id) + bravilin_account);
					recommendView.setText(context.getResources().getString(R.string.concern));
					recommendView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sina_add_friend_corners_bg));
					
					// The follow request returns synchronously, so it runs on a new thread. The
					// row is read again by position when clicked.
					recommendView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							new Thread(new Runnable(){
								@Override
								public void run(){
									String attentionUid = friends.get(position).bravilin_account;
									if (!attentionUid.isEmpty()) {
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("userids", attentionUid);
										HttpRequest req = new HttpRequest();
										FocusResult2 focusResult;
										try {
											focusResult = req.addMineFocusToURL(map,RecommendFriends2NextActivity.this);
										} catch (JSONException e) {
											e.printStackTrace();
											focusResult = null;
										}
										// Result ok with code 20 stores ret 2, ok with any other
										// code stores 1, and a null result or a result other than
										// ok stores 0.
										if (focusResult != null && focusResult.result.equals("ok")) {
											if (focusResult.code.equals("20")) {
												friends.get(position).ret = 2;
											} else {
												friends.get(position).ret = 1;
											}
										} else {
											friends.get(position).ret = 0;
										}
										// ret was changed off the UI thread; the redraw is posted
										// through the handler.
										getHandler().sendEmptyMessage(100008);
									}
								}
							}).start();
						}
					});
				}
				else{
					tagView.setText(R.string.invitation_bravilin);					
					if(position == 0){
						titleLayout.setVisibility(View.VISIBLE);
						divider.setVisibility(View.VISIBLE);
					}else if(!friends.get(position - 1).bravilin_account.equals("")){
						titleLayout.setVisibility(View.VISIBLE);
						divider.setVisibility(View.VISIBLE);
					}else{
						titleLayout.setVisibility(View.GONE);
						divider.setVisibility(View.GONE);						
					}
					msgView.setVisibility(View.GONE);
					recommendView.setText(context.getResources().getString(R.string.invitation));
					recommendView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sina_recommend_friend_corners_bg));
					
					recommendView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							// The current user's nick from USERINFO fills the description. The
							// text becomes "@" + nickname, the title, a full-width comma and the
							// description.
							String decsString = String.format(getResources().getString(R.string.bravilin_recommend_desc),HttpUtil.getInstance().USERINFO.get("nick"));
							String inviteText = "@" + nickname +" "+ getResources().getString(R.string.bravilin_recommend_title) + "，" + decsString;
							ShareManager.getInstance().inviteToSina(RecommendFriends2NextActivity.this, inviteText,"http://share.example/",new ShareManager.ShareCallback() {
								@Override
								public void onComplete(SHARE_MEDIA platform, int status) {
									// Only status 200 counts as a sent invite; any other status
									// shows the failure toast.
									if (status == 200) {
										DialogUtils.showShortToast(RecommendFriends2NextActivity.this,"发送好友邀请成功");
									} else {
										DialogUtils.showShortToast(RecommendFriends2NextActivity.this,"发送好友邀请失败");
									}
								}
							});
						}
					});
				}
				
				CircularImage avatarView = (CircularImage)contentview.findViewById(R.id.avatar);
				// Tagged with the URL so the loader callback can find this avatar in the list.
				avatarView.setTag(urlString);
				Drawable cachedImage = imageLoader.loadDrawable(context,urlString,
						new ImageLoader.ImageCallback() {
							public void imageLoaded (Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag = (ImageView)listView.findViewWithTag(imageUrl);
								Log.i("test", "Drawable cachedImage = asyncImageLoader.loadDrawable( )-->");
								if (imageViewByTag != null && imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage == null) {
					avatarView.setImageResource(R.drawable.face);
				} else {
					avatarView.setImageDrawable(cachedImage);
				}
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Tapping an avatar opens the guest page for that account, except when the
						// account is the current user's own uid.
						if (!HttpUtil.getInstance().USERINFO.get("uid").equals(bravilin_account)) {
							Intent intent = new Intent();
							intent.setClass(RecommendFriends2NextActivity.this, GuestActivity.class);
							intent.putExtra("attentionUid", bravilin_account);
							startActivity(intent);
							RecommendFriends2NextActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				});
			} else {
				contentview = null;
			}
			return contentview;
		}
	}
}
