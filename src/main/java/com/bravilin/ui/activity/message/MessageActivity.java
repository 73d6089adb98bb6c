/*
 * Builds the message center: three count badges that open the comment, like and fan lists, a chat
 * tab holding RecentChatFragment, and a notice tab with a paged pull-to-refresh list. Each request
 * runs through a handler object whose callback posts it back to getHandler(), and handlerMessage
 * applies the result by msg.what. Counts are fetched on every onResume; notices load once in
 * onCreate and then on pull gestures, with page tracking the next page to fetch.
 */
package com.bravilin.ui.activity.message;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.EZApplication;
import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.data.message.MessageNoticeModel;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.adapter.message.MessageNoticeAdapter;
import com.bravilin.ui.fragment.message.RecentChatFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MessageNoticeHandler;
import com.bravilin.ui.handler.NotifyCountHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;

/**
 * 消息中心：新的评论、赞、粉丝三个入口（带未读数），下面是“私信”（RecentChatFragment）和“通知”两页。
 */
public class MessageActivity extends BaseActivity {

	/**
	 * Message what codes for handlerMessage; INIT and MORE below are request statuses, a separate
	 * set of values, so INIT equalling REQUEST_NOTICE does not clash.
	 */
	private static final int REQUEST_COUNTS = 1;
	private static final int REQUEST_NOTICE = 2;
	private static final int INIT = 2;
	private static final int MORE = 3;

	private TextView commentCount;
	private TextView likeCount;
	private TextView friendCount;
	private View chatTag;
	private TextView tabChat;
	private TextView tabNotice;
	private View chatPage;
	private PullToRefreshListView noticeList;
	private MessageNoticeAdapter noticeAdapter;
	private ArrayList<MessageNoticeModel> notices = new ArrayList<MessageNoticeModel>();
	/**
	 * Next notice page for a MORE request; reset to 1 and advanced on each non-empty result.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center);
		((TextView) findViewById(R.id.title)).setText("消息");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		commentCount = (TextView) findViewById(R.id.comment_count);
		likeCount = (TextView) findViewById(R.id.like_count);
		friendCount = (TextView) findViewById(R.id.friend_count);
		chatTag = findViewById(R.id.chat_tag);
		tabChat = (TextView) findViewById(R.id.tab_chat);
		tabNotice = (TextView) findViewById(R.id.tab_notice);
		chatPage = findViewById(R.id.message_fragment);
		noticeList = (PullToRefreshListView) findViewById(R.id.message_notice_list);

		findViewById(R.id.layout_comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(NotifyNewCommentActivity.class);
			}
		});
		findViewById(R.id.layout_like).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(NotifyNewLikeActivity.class);
			}
		});
		findViewById(R.id.layout_friend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOtherActivity(NotifyNewFriendActivity.class);
			}
		});
		tabChat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(false);
			}
		});
		tabNotice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(true);
			}
		});

		ILoadingLayout labels = noticeList.getLoadingLayoutProxy(true, false);
		labels.setPullLabel("下拉刷新...");
		labels.setRefreshingLabel("正在刷新...");
		labels.setReleaseLabel("松开刷新...");
		// BOTH enables pull-up loading as well; only the pull-down labels are replaced here.
		noticeList.setMode(PullToRefreshBase.Mode.BOTH);
		noticeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getNoticeData(INIT);
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getNoticeData(MORE);
			}
		});
		noticeAdapter = new MessageNoticeAdapter(this, notices);
		noticeList.setAdapter(noticeAdapter);

		// On recreation the fragment manager restores the chat fragment itself, so adding it again
		// would create a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.message_fragment, new RecentChatFragment()).commit();
		// The chat page is shown first; the notice list is still requested now even though it is
		// hidden.
		showPage(false);
		getNoticeData(INIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从评论、赞、粉丝列表返回后，那一类的未读数已清除
		getCounts();
	}

	private void showPage(boolean notice) {
		chatPage.setVisibility(notice ? View.GONE : View.VISIBLE);
		noticeList.setVisibility(notice ? View.VISIBLE : View.GONE);
		tabChat.setSelected(!notice);
		tabNotice.setSelected(notice);
	}

	/** 私信页的未读标记，RecentChatFragment 读完会话后调用。 */
	public void showChatTag(boolean unread) {
		chatTag.setVisibility(unread ? View.VISIBLE : View.GONE);
	}

	private void getCounts() {
		final NotifyCountHandler handler = new NotifyCountHandler();
		handler.request(this, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_COUNTS, handler));
			}
		});
	}

	private void getNoticeData(int status) {
		final MessageNoticeHandler handler = new MessageNoticeHandler();
		Bundle args = new Bundle();
		// INIT always asks for page 1; MORE asks for the stored page.
		args.putInt("page", status == INIT ? 1 : page);
		handler.request(this, args, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_NOTICE, handler));
			}
		}, status);
	}

	private static void showCount(TextView view, int count) {
		if (count > 0) {
			// Example: 150 unread shows "99+"; 0 or less hides the badge.
			view.setText(count > 99 ? "99+" : String.valueOf(count));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_COUNTS:
			NotifyCountHandler counts = (NotifyCountHandler) msg.obj;
			// A failed count request is dropped silently and the badges keep their old values.
			if (StringUtils.isEmpty(counts.getErrorMsg())) {
				showCount(commentCount, counts.getCommentsCount());
				showCount(likeCount, counts.getLikesCount());
				showCount(friendCount, counts.getFansCount());
				// A zero message count leaves the chat tag as it is.
				if (counts.getMessagesCount() > 0)
					showChatTag(true);
				// Private messages are not part of this flag; example counts 0, 0 and 3 give true.
				EZApplication.instance.hasNewNotify = counts.getCommentsCount() + counts.getLikesCount()
						+ counts.getFansCount() > 0;
				if (MainActivity.instance != null)
					MainActivity.instance.showUnread();
			}
			break;
		case REQUEST_NOTICE:
			MessageNoticeHandler handler = (MessageNoticeHandler) msg.obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				// Trace: INIT returning 10 notices resets page to 1, clears the list, then page
				// becomes 2 and the list holds the 10; a later MORE asks for page 2, and an empty
				// MORE result leaves page and list unchanged.
				if (handler.getStatus() == INIT) {
					page = 1;
					notices.clear();
				}
				if (handler.getMessageNoticeModelList().size() > 0) {
					page++;
					notices.addAll(handler.getMessageNoticeModelList());
				}
				noticeAdapter.notifyDataSetChanged();
			} else {
				DialogUtils.showLongToast(this, handler.getErrorMsg());
			}
			// Runs on success and on failure so the pull indicator always stops.
			noticeList.onRefreshComplete();
			break;
		}
	}
}
