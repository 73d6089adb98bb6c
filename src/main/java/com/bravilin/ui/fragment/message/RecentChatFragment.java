package com.bravilin.ui.fragment.message;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lz.EZApplication;
import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.data.message.ChatSessionModel;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.message.MessageActivity;
import com.bravilin.ui.adapter.message.RecentMessageAdapter;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.RecentMessageHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.ArrayList;

/**
 * 私信会话列表（消息中心的“私信”页）。下拉重新取会话；长按删除会话，点击进入聊天并标为已读。
 */
public class RecentChatFragment extends BaseFragment {

	private static final int REQUEST_DATA = 1;
	private static final int CLEAR_SESSION = 2;

	private View mView;
	private PullToRefreshListView mListView;
	private RecentMessageAdapter mAdapter;
	private ArrayList<ChatSessionModel> sessionList = new ArrayList<ChatSessionModel>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.recent_chat, container, false);
			mListView = (PullToRefreshListView) mView.findViewById(R.id.recent_chat_list);
			ILoadingLayout labels = mListView.getLoadingLayoutProxy(true, false);
			labels.setPullLabel("下拉刷新...");
			labels.setRefreshingLabel("正在刷新...");
			labels.setReleaseLabel("松开刷新...");
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					getSessionData();
				}
			});
			mAdapter = new RecentMessageAdapter(mListView, this, sessionList);
			mListView.setAdapter(mAdapter);
			getSessionData();
		}
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从聊天页返回时刷新最后一条消息
		if (mAdapter != null && !sessionList.isEmpty())
			getSessionData();
	}

	private void getSessionData() {
		final RecentMessageHandler handler = new RecentMessageHandler();
		handler.request(getActivity(), new Bundle(), new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DATA, handler));
			}
		}, 0);
	}

	/**
	 * 会话删除请求返回后调用（在请求线程上），删除成功时移除该行。
	 */
	public void clearSession(int position, BaseHandler handler) {
		getHandler().sendMessage(getHandler().obtainMessage(CLEAR_SESSION, position, 0, handler));
	}

	/**
	 * 一个会话标为已读后调用：没有未读会话时去掉私信的未读标记。
	 */
	public void clearIcon() {
		for (ChatSessionModel item : sessionList) {
			if ("receive".equalsIgnoreCase(item.type) && "0".equalsIgnoreCase(item.flag_receive))
				return;
		}
		EZApplication.instance.hasNewMessage = false;
		if (getActivity() instanceof MessageActivity)
			((MessageActivity) getActivity()).showChatTag(false);
		if (MainActivity.instance != null)
			MainActivity.instance.showUnread();
	}

	@Override
	protected void handlerMessage(Message msg) {
		if (getActivity() == null)
			return;
		switch (msg.what) {
		case REQUEST_DATA:
			RecentMessageHandler handler = (RecentMessageHandler) msg.obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				sessionList.clear();
				sessionList.addAll(handler.getRecentMessageList());
				mAdapter.notifyDataSetChanged();
				boolean unread = false;
				for (ChatSessionModel item : sessionList) {
					if ("receive".equalsIgnoreCase(item.type) && "0".equalsIgnoreCase(item.flag_receive))
						unread = true;
				}
				if (getActivity() instanceof MessageActivity)
					((MessageActivity) getActivity()).showChatTag(unread);
			} else {
				DialogUtils.showLongToast(getActivity(), handler.getErrorMsg());
			}
			mListView.onRefreshComplete();
			break;
		case CLEAR_SESSION:
			BaseHandler clearHandler = (BaseHandler) msg.obj;
			if (StringUtils.isEmpty(clearHandler.getErrorMsg())) {
				if (msg.arg1 >= 0 && msg.arg1 < sessionList.size())
					sessionList.remove(msg.arg1);
				mAdapter.notifyDataSetChanged();
				clearIcon();
			} else {
				DialogUtils.showShortToast(getActivity(), "删除失败(" + clearHandler.getErrorMsg() + ")");
			}
			break;
		}
	}
}
