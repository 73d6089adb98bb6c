/*
 * Lets the user pick one followed user. onCreate builds the image options and comparator, wires
 * views and listeners, then requests the follow list through FocusHandler. The request callback
 * posts REQUEST_GET_DATA, and handlerMessage turns the users into sorted SortGroupMember entries
 * shown through FocusEchoAdapter. Typing filters that list, the letter bar jumps to a letter's
 * first row, and the search button swaps in a SearchResultFragment. Tapping a row returns its uid
 * and nick as the activity result.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lz.R;
import com.lz.social.model.FocusUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.bravilin.BaseActivity;
import com.bravilin.ui.fragment.home.SearchFragment;
import com.bravilin.ui.fragment.home.SearchResultFragment;
import com.bravilin.ui.handler.BaseHandler.IRequestCallBack;
import com.bravilin.ui.handler.FocusHandler;
import com.bravilin.util.StringLetterUtils;
import com.bravilin.util.StringLetterUtils.PinyinComparator;
import com.bravilin.util.StringLetterUtils.SortGroupMember;
import com.bravilin.view.CircularImage;
import com.bravilin.view.GobackView;
import com.bravilin.view.LetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchEchoActivity extends BaseActivity {
	private GobackView btn_back;
	private EditText echo_edit;
	private FocusEchoAdapter adapter;
	private ListView sortListView;
	private LetterListView echo_letter_list;
	// 展示好友
	private List<SortGroupMember> memberGroupList;
	private Button btn_search;
	private RelativeLayout search_result_layout;
	private PinyinComparator pinyinComparator;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	/**
	 * Message code that hands the finished FocusHandler from the request callback to
	 * handlerMessage.
	 */
	public static final int REQUEST_GET_DATA = 1;

	/**
	 * Copies each user's id, nick and avatar, and stores StringLetterUtils.getFirstLetter of the
	 * nick as the sort letters used for sorting, section headers and letter jumps; input order is
	 * kept.
	 */
	private List<SortGroupMember> fillData(List<FocusUser> date) {
		List<SortGroupMember> mSortList = new ArrayList<SortGroupMember>();

		for (FocusUser user : date) {
			SortGroupMember sortGroupMember = new SortGroupMember();

			String firstName = user.nick;
			String pinyin = StringLetterUtils.getFirstLetter(firstName);
			sortGroupMember.setUserid(user.userId);
			sortGroupMember.setNick(user.nick);
			sortGroupMember.setAvatar(user.avatar);
			sortGroupMember.setSortLetters(pinyin);
			mSortList.add(sortGroupMember);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// Before the data message arrives, memberGroupList is null and filtering does nothing.
		// With an empty filter, the full list itself, not a copy, is sorted and shown. Otherwise a
		// member stays when its nick contains the text or its letters string starts with it, both
		// case-sensitive.
		if (memberGroupList != null) {
			List<SortGroupMember> filterDateList = new ArrayList<SortGroupMember>();
			if (TextUtils.isEmpty(filterStr)) {
				filterDateList = memberGroupList;
			} else {
				filterDateList.clear();
				for (SortGroupMember sortModel : memberGroupList) {
					String name = sortModel.getNick();
					if (name.indexOf(filterStr.toString()) != -1
							|| StringLetterUtils.getFirstLetter(name)
									.startsWith(filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			}
			// 根据a-z进行排序
			Collections.sort(filterDateList, pinyinComparator);
			adapter.updateListView(filterDateList);
		}
	}

	/**
	 * Echo列表Adapter
	 */
	class FocusEchoAdapter extends BaseAdapter implements SectionIndexer {
		private List<SortGroupMember> focusMemberList;
		private LayoutInflater inflater = LayoutInflater
				.from(SearchEchoActivity.this);

		public FocusEchoAdapter(List<SortGroupMember> list) {
			this.focusMemberList = list;
		}

		@Override
		public int getCount() {
			return this.focusMemberList.size();
		}

		@Override
		public SortGroupMember getItem(int position) {
			return focusMemberList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {

			// Linear scan for the first row whose upper-cased sort letters begin with the
			// character whose code is sectionIndex; returns -1 when none matches.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = focusMemberList.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section is the char code of the first sort letter; for example, 'A' gives 65.
			SortGroupMember sortGroupMember = getItem(position);
			return sortGroupMember.getSortLetters().charAt(0);
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final SortGroupMember sortGroupMember = getItem(position);
			// The inflated row and its children are cached in a ViewHolder tag, so recycled rows
			// skip the lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_echo_focus, null);
				viewHolder.focusFace = (CircularImage) convertView
						.findViewById(R.id.focus_face);
				viewHolder.focusName = (TextView) convertView
						.findViewById(R.id.focus_name);
				viewHolder.tvLetter = (TextView) convertView
						.findViewById(R.id.catalog);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A row shows its letter header only when it is the first row of its section; letters
			// A, A, B put headers on rows 0 and 2.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(sortGroupMember.getSortLetters());
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}
			imageLoader.displayImage(sortGroupMember.getAvatar(),
					viewHolder.focusFace, options);
			viewHolder.focusName.setText(this.focusMemberList.get(position)
					.getNick());
			return convertView;
		}

		private class ViewHolder {
			TextView focusName;
			TextView tvLetter;
			CircularImage focusFace;
		}

		/**
		 * Takes the given list object as is and redraws.
		 */
		public void updateListView(List<SortGroupMember> list) {
			this.focusMemberList = list;
			notifyDataSetChanged();
		}
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_echo_back:
				finish();
				break;
			case R.id.search:
				String key = echo_edit.getText().toString();
				// Empty input is ignored; otherwise the letter list and bar are hidden and the
				// result container is shown before the fragment is placed in it.
				if (key.length() > 0) {
					// 展示用户界面数据
					search_result_layout.setVisibility(View.VISIBLE);
					sortListView.setVisibility(View.GONE);
					echo_letter_list.setVisibility(View.GONE);
					// 获取用户数据
					showSearchResult(key);
				}
				break;
			}
		}
	};

	private LetterListView.OnTouchingLetterChangedListener letterListener = new LetterListView.OnTouchingLetterChangedListener() {
		@Override
		public void onTouchingLetterChanged(String s) {
			// The bar can be touched before the data message has created the adapter. A letter
			// with no matching row leaves the list where it is.
			if (adapter == null) {
				return;
			}
			int position = adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				sortListView.setSelection(position);
			}
		}
	};

	/**
	 * 获取好友列表的数据
	 */
	private void getFocusData() {
		// doingCallBack only posts a message carrying the handler, so the list is built in
		// handlerMessage rather than inside the callback.
		FocusHandler handler = new FocusHandler();
		handler.request(SearchEchoActivity.this, null,
				new IRequestCallBack() {

					@Override
					public void doingCallBack() {
						getHandler().sendMessage(
								getHandler().obtainMessage(REQUEST_GET_DATA,
										handler));
					}
				}, 0, 0);
	}

	/**
	 * No-argument helper that binds the layout views; inside it, the Activity's findViewById(int)
	 * is called.
	 */
	private void findViewById() {
		btn_back = (GobackView) findViewById(R.id.btn_echo_back);
		echo_edit = (EditText) findViewById(R.id.echo_edit);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		echo_letter_list = (LetterListView) findViewById(R.id.echo_list_letter);
		btn_search = (Button) findViewById(R.id.search);
		search_result_layout = (RelativeLayout) findViewById(R.id.search_result_list);

		// 根据输入框输入值的改变来过滤搜索
		echo_edit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Refilters on every text change, so the list narrows while typing.
			@Override
			public void onTextChanged(CharSequence s, int start, int count,
					int after) {
				// 根据输入框中的值来过滤数据并更新ListView
				filterData(s.toString());
			}
		});
	}

	private void setListener() {
		btn_back.setOnClickListener(clickListener);
		btn_search.setOnClickListener(clickListener);
		echo_letter_list
				.setOnTouchingLetterChangedListener(letterListener);
		sortListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's current, possibly filtered list maps the tapped position to a
				// member; uid and nick go back under the keys "uid" and "nick" with RESULT_OK.
				SortGroupMember focusUser = adapter.getItem(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("uid", focusUser.getUserid());
				bundle.putString("nick", focusUser.getNick());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * 展示结果列表
	 * 
	 * @param key
	 */
	private void showSearchResult(String key) {
		SearchResultFragment fragment = SearchResultFragment.getInstance(
				SearchFragment.INDEX_AUTHOR, SearchResultFragment.ECHO_SEARCH, key);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace swaps out any earlier result fragment, so each search shows only its own results
		// in search_result_list.
		transaction.replace(R.id.search_result_list, fragment);
		transaction.commit();
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case REQUEST_GET_DATA: {
			// Each arrival rebuilds and sorts memberGroupList and sets a new adapter over the full
			// list, which drops any filter currently shown.
			FocusHandler handler = (FocusHandler) msg.obj;
			List<FocusUser> focusUserList = handler.getFocusListList();
			memberGroupList = fillData(focusUserList);
			Collections.sort(memberGroupList, pinyinComparator);
			adapter = new FocusEchoAdapter(memberGroupList);
			sortListView.setAdapter(adapter);
			break;
		}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_echo);
		// imageLoader view face
		imageLoader = ImageLoader.getInstance();
		// Avatars show the face drawable while loading, for an empty uri and on failure, and are
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face)
				.showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// 按拼音排序的比较器
		pinyinComparator = new PinyinComparator();
		// The comparator and views must exist before the request is sent, because handlerMessage
		// uses both pinyinComparator and sortListView.
		findViewById();
		setListener();
		getFocusData();
	}
}
