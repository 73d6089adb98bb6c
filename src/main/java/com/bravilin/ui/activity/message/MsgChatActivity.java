/*
 * Runs a one-to-one chat screen. It reads the signed-in user and the chat partner, shows a cached
 * copy of the conversation from SharedPreferences, then fetches newer messages, and a pull-down on
 * the list pages back to older ones. Each network call goes through a handler object whose
 * callback posts a Message to the activity's handler. handlerMessage then merges the result into
 * mArray, re-sorts it by pid and notifies the adapter. A TIMER message repeats every ten seconds
 * to poll for incoming messages until goBack sets finish, and goBack writes the list back to the
 * cache under a key built from the partner's uid.
 */
package com.bravilin.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.data.message.ChatDetailModel;
import com.bravilin.data.message.ChatDetailModel.ChatItem;
import com.bravilin.data.vo.User;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.RegisterActivity;
import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.BaseHandler.IRequestCallBack;
import com.bravilin.ui.handler.ChatDetailListHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.FormatDataUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.xlistview.XListView;
import com.bravilin.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgChatActivity extends BaseActivity {
	
	/**
	 * Chat partner, taken from the "talker" intent extra; its uid keys the cache and every
	 * request.
	 */
	User talker_ta = null;
	User talker_me = null;
	/**
	 * Relation code sent by the server; only "10", "20" and "50" show the focus button or let
	 * userFocus send a request, so this starting value does neither.
	 */
	String relation = "30";

	/**
	 * Saves the conversation before closing, and is reached from both the back button and the
	 * hardware back key.
	 */
	private void goBack(){
		try{
			if(mArray.size() > 0){
				SharedPreferences settings = getSharedPreferences("cachedata", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				ChatDetailModel model = new ChatDetailModel();
				List<ChatItem> list = new ArrayList<ChatItem>();
				// Copies mArray in reverse, so the cache holds the highest pid first; loadingCache
				// re-sorts on read, so the stored order does not matter there.
				for(int i=mArray.size()-1;i>=0;i--){
					list.add(mArray.get(i));
				}
				model.relation = this.relation;
				model.list = list;
				model.self = this.talker_me;
				model.user = this.talker_ta;
				
				String _json = new Gson().toJson(model);
				editor.putString("chat_"+talker_ta.uid, _json);
				editor.apply();
			}
		}catch(Exception e){
			LogUtils.e(e);
		}
		
		// Setting finish before finish() stops the TIMER branch from scheduling another poll.
		finish=true;
		finish();
	}
	
	/**
	 * Called from onCreate and again from onNewIntent, so each call builds a fresh list and
	 * adapter and restarts the poll timer.
	 */
	private void init(Intent intent) {
		Hashtable<String, Object> hashtable = HttpUtil.getInstance().getUserInfo(this);
		talker_me = new User();
		talker_me.uid = (String) hashtable.get("uid");
		talker_me.nick = (String) hashtable.get("nick");
		talker_me.avatar = (String) hashtable.get("avatar");
		// With no uid the user is sent to registration; the else branch below is then skipped, so
		// nothing else is set up.
		if(StringUtils.isEmpty(talker_me.uid)){
			Intent intent_ = new Intent();
			intent_.setClass(this, RegisterActivity.class);
			startActivity(intent_);
			finish();
		}else{
			try {
				if(intent.getSerializableExtra("talker") != null)
					talker_ta = (User) intent.getSerializableExtra("talker");
				// A missing or unreadable partner closes the screen before any view or request is
				// set up.
				if(talker_ta == null){
					DialogUtils.showShortToast(this, "聊天用户信息获取失败");
					finish();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(this, "传递的JSON数据格式不合法", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {  
    			@Override 
    			public void onClick(View v) {  
    				goBack();
    			}  
    		});
			
			mSendTxtEdt = (EditText)this.findViewById(R.id.im_send_txt_edt);
			title_txt = (TextView)this.findViewById(R.id.title);
			btn_send = (TextView)this.findViewById(R.id.btn_send);
			btn_focus = (TextView)this.findViewById(R.id.btn_focus);
			if(StringUtils.isEmpty(talker_ta.nick))
				title_txt.setText("聊天对话");
			else
				title_txt.setText(talker_ta.nick);
			
			btn_send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendTextMessage();
				}
			});
			btn_focus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					userFocus(talker_ta.uid,relation);
				}
			});
			
			mList = (XListView)findViewById(R.id.list);
			mArray = new ArrayList<ChatDetailModel.ChatItem>();
			mAdapter = new MsgChatAdapter(this, mArray, talker_me, talker_ta);
			mList.setAdapter(mAdapter);
			
			// Only pull-down refresh is used; it loads older history rather than newer messages.
			mList.setPullLoadEnable(false);
			mList.setHeaderHintVisibility(true);
			mList.setHeaderTimeVisibility(true);
			mList.setRefreshHint("下拉可以查看更多", "松开加载历史消息");
			mList.setXListViewListener(new IXListViewListener() {
				@Override
				public void onLoadMore() {
					LogUtils.d(null, "onLoadMore");
				}
				@Override
				public void onRefresh() {
					LogUtils.d(null, "onRefresh");
					loadingData(OLD);
				}
			});
			mSendTxtEdt.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId,
						KeyEvent event) {
					boolean consume = false;

					// Matches either the IME send action or an Enter key event.
					if (actionId == EditorInfo.IME_ACTION_SEND
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

						// A hardware Enter arrives as a down and an up event; sending only on
						// ACTION_DOWN, or when there is no event, sends once, while both events
						// are still consumed.
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
							sendTextMessage();

						consume = true;
					}

					return consume;
				}
			});
			mSendTxtEdt.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						mSendTxtEdt.requestFocus();
						mSendTxtEdt.setSelection(mSendTxtEdt.getText().toString().length());
						InputMethodManager inputManager = (InputMethodManager) mSendTxtEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			});
			mSendTxtEdt.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					mSendTxtEdt.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) mSendTxtEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					return false;
				}
			});
			
			// Hidden until a server reply supplies a relation that UPDATE_CHAT_UI can show.
			btn_focus.setVisibility(View.GONE);
			
			// The cache fills the screen at once; loadingData(NEW) then asks for anything newer
			// than its last pid.
			loadingCache();
			loadingData(NEW);
			
			// Removing any pending TIMER first keeps a repeated init from starting a second
			// polling chain.
			getHandler().removeMessages(TIMER);
			getHandler().sendEmptyMessageDelayed(TIMER, 1000*10);
		}
	}

	private void loadingCache(){
		mArray.clear();
		try{
			SharedPreferences settings = getSharedPreferences("cachedata", Context.MODE_PRIVATE);
			String _chatdetail_json = settings.getString("chat_"+talker_ta.uid, "");
			// The indexOf check skips a parse when the text cannot hold a "list" key, and the JSON
			// check below confirms it.
			if(!StringUtils.isEmpty(_chatdetail_json) && _chatdetail_json.indexOf("list") > 0){
				JSONObject jobj = new JSONObject(_chatdetail_json);
				if(jobj.has("list")){
					ChatDetailModel model = new ChatDetailModel().JsonToObject(jobj);
					mArray.addAll(model.list);
					sortData();
					mAdapter.notifyDataSetChanged();
					// Selecting past the last row scrolls to the newest message.
					mList.setSelection(mAdapter.getCount() + mList.getHeaderViewsCount());
				}
			}
		}catch(Exception e){
			LogUtils.e(e);
		}
	}
	

	/**
	 * Chooses the paging anchor from the sorted list: with pids [3, 7, 9], NEW sends pid 9 with
	 * direction "1" and OLD sends pid 3 with direction "0". On an empty list no pid is sent and
	 * the direction is "1" for both.
	 */
	private void loadingData(final int NEW_OR_OLD) {
		final ChatDetailListHandler handler = new ChatDetailListHandler();
		Bundle bundle = new Bundle();
		if(mArray.size() > 0){
			if(NEW_OR_OLD == NEW){
				bundle.putString("pid", (mArray.get(mArray.size()-1).getPid()) + "");
				bundle.putString("direction", "1");
			}else if(NEW_OR_OLD == OLD){
				bundle.putString("pid", (mArray.get(0).getPid()) + "");
				bundle.putString("direction", "0");
			}
		}else{
			bundle.putString("direction", "1");
		}
		bundle.putString("userid", talker_ta.uid);
		// NEW_OR_OLD is also handed to the handler, and the UPDATE_CHAT_UI branch decides between
		// appending and prepending by comparing getStatus() with NEW and OLD.
		handler.request(this, bundle, new IRequestCallBack(){
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(UPDATE_CHAT_UI, handler));
			}
		},NEW_OR_OLD);
	}
	
	
	/**
	 * Checks run in order: empty text after trimming, then no network, then length. A message
	 * whose trimmed length is 501 is refused with a toast.
	 */
	private void sendTextMessage(){
		String tmps = mSendTxtEdt.getEditableText().toString().trim();
		if(StringUtils.isEmpty(tmps)){
			DialogUtils.showShortToast(this, "不能发送空消息");
			return;
		}else if(PhoneInfoUtils.isNetworkAvailable(this) == PhoneInfoUtils.NETWORK_NONE){
			DialogUtils.showShortToast(this, "网络不通，请检查网络");
			return;
		}else if(tmps.length() > 500){
			DialogUtils.showShortToast(this, "单条私信长度不能超过500字");
			return;
		}
		// The message is not added to the list here; the MESSAGE_SEND branch adds the item built
		// from the server reply.
		try{
			Bundle bundle = new Bundle();
			bundle.putString("toid", talker_ta.uid);
			bundle.putString("content", tmps);
			final BaseHandler handler = new BaseHandler();
			handler.request(this, "http://api.messaging.example:6060/message/send.json", bundle, new IRequestCallBack() {
				@Override
				public void doingCallBack() {
					getHandler().sendMessage(getHandler().obtainMessage(MESSAGE_SEND, handler));
				}
			});
		}catch(Exception e){
			LogUtils.e(e);
			DialogUtils.showShortToast(this, "信息发送失败（"+e.getMessage()+"）");
		}
	}
	
	
	

	/**
	 * Sorts mArray ascending by pid in place. For each i from the end, every smaller j holding a
	 * larger pid is swapped into i, so [9, 3, 7] becomes [3, 7, 9]. It costs O(n²) comparisons.
	 */
	private void sortData() {
		if (mArray == null || mArray.size() == 0) {
			return;
		}
		for (int i = mArray.size() - 1; i >= 0; i--) {
			for (int j = i - 1; j >= 0; j--) {
				if (mArray.get(i).getPid() < mArray.get(j).getPid()) {
					ChatItem tmp = mArray.get(i);
					mArray.set(i, mArray.get(j));
					mArray.set(j, tmp);
				}
			}
		}
	}
	
	/**
	 * While operation is above zero a request is still pending, so extra taps are ignored until
	 * FOCUS_UPDATE resets it to -1.
	 */
	private void userFocus(String userid,String relation){
		if(operation > 0)
			return;
		
		// "10" and "50" send a delete request, "20" sends an add request, and any other code does
		// nothing.
		if("10".equalsIgnoreCase(relation) 
				|| "50".equalsIgnoreCase(relation)){
			operation = CANCEL_FOCUS;
			final BaseHandler handler = new BaseHandler();
			Bundle bundle = new Bundle();
			bundle.putString("userids", userid);
			handler.request(this, "http://api.messaging.example:6060/focus/delete.json", bundle, new IRequestCallBack() {
				@Override
				public void doingCallBack() {
					getHandler().sendMessage(getHandler().obtainMessage(FOCUS_UPDATE, handler));
				}
			});
		}else if("20".equalsIgnoreCase(relation)){
			operation = ADD_FOCUS;
			final BaseHandler handler = new BaseHandler();
			Bundle bundle = new Bundle();
			bundle.putString("userids", userid);
			handler.request(this, "http://api.messaging.example:6060/focus/add.json", bundle, new IRequestCallBack() {
				@Override
				public void doingCallBack() {
					getHandler().sendMessage(getHandler().obtainMessage(FOCUS_UPDATE, handler));
				}
			});
		}
	}

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_chat);
		// Clears the flag so the TIMER chain started by init keeps running.
		finish=false;
		init(getIntent());		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		init(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(PhoneInfoUtils.isNetworkAvailable(this) == PhoneInfoUtils.NETWORK_NONE)
			DialogUtils.showShortToast(this, "当前网络不通，请连接网络");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercepted = false;
		// Sends back-key presses through goBack so the cache is written before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			goBack();
			intercepted = true;
		}else
			intercepted = super.onKeyDown(keyCode, event);
		return intercepted;
	}
	
	/**
	 * Ends the list's refresh animation for both success and error results and stamps the refresh
	 * time.
	 */
	public void refreshSuccessCallback() {
		mList.stopRefresh();
		mList.stopLoadMore();
		mList.setRefreshTime(FormatDataUtils.timeLongToString(
				"MM-dd HH:mm", System.currentTimeMillis()));
	}

	@Override
	public void handlerMessage(Message msg) {
		final ChatDetailListHandler _handler;
		final BaseHandler _handler_sender;
		final BaseHandler _focus_handler;
		final BaseHandler _newchat_handler;
		switch (msg.what) {
		case UPDATE_CHAT_UI:
			try{
				_handler = (ChatDetailListHandler) msg.obj;
				if(!StringUtils.isEmpty(_handler.getErrorMsg())){
					DialogUtils.showShortToast(this, "消息更新失败（"+_handler.getErrorMsg()+"）");
					this.refreshSuccessCallback();
					return;
				}
				
				// The relation is replaced on every successful load, and the focus button's label
				// is recomputed from it.
				relation = _handler.getChatDetailModel().relation;
				if("10".equalsIgnoreCase(relation)){
					btn_focus.setVisibility(View.VISIBLE);
					btn_focus.setText("已关注");
				}else if("20".equalsIgnoreCase(relation)){
					btn_focus.setVisibility(View.VISIBLE);
					btn_focus.setText("关注");
				}else if("50".equalsIgnoreCase(relation)){
					btn_focus.setVisibility(View.VISIBLE);
					btn_focus.setText("相互关注");
				}else{
					btn_focus.setVisibility(View.GONE);
				}
				
				// Newer messages are appended and the list scrolls to the end.
				if(_handler.getStatus() == NEW){
					if(_handler.getChatDetailModel().list != null && _handler.getChatDetailModel().list.size() > 0){
						mArray.addAll(_handler.getChatDetailModel().list);
						sortData();
						mAdapter.notifyDataSetChanged();
						mList.setSelection(mAdapter.getCount() + mList.getHeaderViewsCount());
					}
				}else if(_handler.getStatus() == OLD){
					if(_handler.getChatDetailModel().list != null && _handler.getChatDetailModel().list.size() > 0){
						// Older messages are prepended, and selecting their count plus the headers
						// keeps the row that was on top in view. With 5 older items, the row at
						// index 5 is the former first row.
						mArray.addAll(0, _handler.getChatDetailModel().list);
						sortData();
						mAdapter.notifyDataSetChanged();
						mList.setSelection(_handler.getChatDetailModel().list.size() + mList.getHeaderViewsCount());
					}
				}
				
				refreshSuccessCallback();
			}catch(Exception e){
				LogUtils.e(e);
				DialogUtils.showShortToast(this, "消息更新失败（"+e.getMessage()+"）");
			}
			break;
		case FOCUS_UPDATE:
			_focus_handler = (BaseHandler) msg.obj;
			if(!StringUtils.isEmpty(_focus_handler.getErrorMsg())){
				DialogUtils.showShortToast(this, "操作失败（"+_focus_handler.getErrorMsg()+"）");
				
			}else{
				// For an add, the reply's txt_msg decides the new relation: "20" moves it to "50",
				// and "10" or the success text moves it to "10". A cancel always sets "20".
				JSONObject jsonObject = _focus_handler.getRequest();
				if(operation == ADD_FOCUS){
					String msgg = jsonObject.optString("txt_msg", "");
					if("20".equalsIgnoreCase(msgg)){
						relation = "50";
						btn_focus.setText("互相关注");
					}else if("10".equalsIgnoreCase(msgg)){
						relation = "10";
						btn_focus.setText("已关注");
					}else if("操作成功".equalsIgnoreCase(msgg)){
						relation = "10";
						btn_focus.setText("已关注");
					}
				}else if(operation == CANCEL_FOCUS){
					relation = "20";
					btn_focus.setText("关注");
				}
			}
			// Reset on success and failure alike so userFocus accepts the next tap.
			operation = -1;
			break;
		case MESSAGE_SEND:				
			_handler_sender = (BaseHandler) msg.obj;
			if(!StringUtils.isEmpty(_handler_sender.getErrorMsg())){
				DialogUtils.showShortToast(this, "消息发送失败("+_handler_sender.getErrorMsg()+")");
			}else{
				// The input is cleared only after the server accepts the message; the sent item is
				// built from the reply.
				mSendTxtEdt.setText("");
				try{
					ChatDetailModel model = new ChatDetailModel();
					ChatItem item = model.new ChatItem().JsonToObject(_handler_sender.getRequest());
					
					mArray.add(item);
					sortData();
					mAdapter.notifyDataSetChanged();
					mList.setSelection(mAdapter.getCount() + mList.getHeaderViewsCount());
				}catch(Exception e){
					DialogUtils.showShortToast(this, "消息发送失败("+e.getMessage()+")");
				}
				
				final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			break;
		case MESSAGE_DELETE:
			// msg.obj must carry the Integer index of the item to remove in mArray.
			int position = (Integer) msg.obj;
			mArray.remove(position);
			this.sortData();
			mAdapter.notifyDataSetChanged();
			mList.setSelection(position + mList.getHeaderViewsCount());
			
			break;
		case TIMER:
			// Re-arms itself first, so a poll runs every ten seconds until finish is set.
			if(!finish){
				getHandler().sendEmptyMessageDelayed(TIMER, 1000*10);
				if(mArray.size() != 0){
					final BaseHandler newChatHandler = new BaseHandler();
					Bundle bundle = new Bundle();
					if(mArray.size() > 0){
						// Uses the pid of the latest item sent by the partner as the poll anchor;
						// if the partner has sent none, the request carries no pid.
						for(int i=mArray.size()-1;i>=0;i--){
							if(talker_ta.uid.equalsIgnoreCase(mArray.get(i).getFromid())){
								bundle.putString("pid", mArray.get(i).getPid()+"");
								break;
							}
						}
						bundle.putString("userid", talker_ta.uid);
						newChatHandler.request(this, "http://api.messaging.example:6060/message/newchat.json", bundle, new IRequestCallBack() {
							@Override
							public void doingCallBack() {
								getHandler().sendMessage(getHandler().obtainMessage(UPDATE_CHAT_NEW, newChatHandler));
							}
						});
					}
				}else{
					loadingData(NEW);
				}
			}
			break;
		case UPDATE_CHAT_NEW:
			_newchat_handler = (BaseHandler) msg.obj;
			if(StringUtils.isEmpty(_newchat_handler.getErrorMsg())){
				JSONArray array = _newchat_handler.getmJsonArray();
				if(array != null && array.length() > 0){
					// Each polled item is marked as sent by the partner to this user before
					// parsing. One bad entry is logged and skipped, and sortData restores pid
					// order whatever order the items came in.
					for(int i=array.length()-1;i>=0;i--){
						try{
							JSONObject jo = array.getJSONObject(i);								
							jo.put("fromid", talker_ta.uid);
							jo.put("toid", talker_me.uid);
							ChatItem chart_item = new ChatDetailModel().new ChatItem().JsonToObject(jo);
							mArray.add(chart_item);
						}catch(Exception e){
							LogUtils.e(e);
						}
					}
					sortData();
					mAdapter.notifyDataSetChanged();
					mList.setSelection(mAdapter.getCount() + mList.getHeaderViewsCount());
				}
				
			}
			break;
		default:
			break;
		}
	}
	
	EditText mSendTxtEdt = null;
	TextView title_txt = null;
	TextView btn_send = null;
	TextView btn_focus = null;
	
	/**
	 * Message codes for handlerMessage; MESSAGE_DELETE is public, so other classes can post a
	 * delete.
	 */
	final public int MESSAGE_DELETE = 10001;
	final int UPDATE_CHAT_UI = 10000;
	final int MESSAGE_SEND = 10002;
	final int TIMER = 10003;
	final int UPDATE_CHAT_NEW = 10004;
	final int FOCUS_UPDATE = 10005;
	
	XListView mList = null;
	MsgChatAdapter mAdapter = null;
	/**
	 * Kept in ascending pid order after every merge, so index 0 is the oldest message and the last
	 * index is the newest.
	 */
	ArrayList<ChatItem> mArray = null;
	
	/**
	 * Paging direction for loadingData and the status checked in UPDATE_CHAT_UI.
	 */
	final int NEW = 10;//首次加载
	final int OLD = 30;//加载更老的信息
	
	/**
	 * Values for operation; they share numbers with NEW but are compared only against operation.
	 */
	final int ADD_FOCUS = 10;
	final int CANCEL_FOCUS = 20;
	/**
	 * -1 means no focus request is in flight.
	 */
	int operation = -1;
	/**
	 * Set by goBack; once true, the TIMER branch stops re-scheduling.
	 */
	boolean finish = false;
}
