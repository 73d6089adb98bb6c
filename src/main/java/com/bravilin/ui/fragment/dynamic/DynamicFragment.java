/*
 * Hosts two child tabs, the activity list ("huodong") and the friend feed, in the tab_content
 * container and switches between them. Each switch checks login first, then hides both children,
 * adds the chosen one on its first use or shows it again, colors its underline red and the other
 * one white, and records the choice in isHuodong for moveToLast. Unread dots follow the
 * hasNewActivity and hasNewFeed flags on EZApplication; initView sets them and showNotifyTag
 * refreshes them.
 */
package com.bravilin.ui.fragment.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lz.EZApplication;
import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.RegisterActivity;

public class DynamicFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Set in onAttach; the cast there requires the host activity to be a MainActivity.
	 */
	public MainActivity mContext;
	private View mView;
	/**
	 * Last tab chosen; it starts true and changes only after a switch passes its login check.
	 */
	private boolean isHuodong=true;
	private Button btn_huodong,btn_friend;
	private HuodongFragment huodongFragment;
	private FriendFragment friendFragment;
	private View line_huodong,line_friend;
	private LinearLayout dynamic_layout_top;
	private ImageView feeds_unread,activity_unread;
		
	private void initView() {
		btn_huodong=(Button) mView.findViewById(R.id.btn_huodong);
		btn_friend=(Button) mView.findViewById(R.id.btn_friend);
		feeds_unread=(ImageView) mView.findViewById(R.id.feeds_unread);
		activity_unread=(ImageView) mView.findViewById(R.id.activity_unread);
		line_huodong=mView.findViewById(R.id.line_huodong);
		line_friend=mView.findViewById(R.id.line_friends);
		dynamic_layout_top=(LinearLayout)mView.findViewById(R.id.dynamic_layout_top);
		btn_huodong.setOnClickListener(this);
		btn_friend.setOnClickListener(this);
		if(EZApplication.instance.hasNewActivity){
			activity_unread.setVisibility(View.VISIBLE);
		}else{
			activity_unread.setVisibility(View.GONE);
		}
		if(EZApplication.instance.hasNewFeed){
			feeds_unread.setVisibility(View.VISIBLE);
		}else{
			feeds_unread.setVisibility(View.GONE);
		}
		
	}
	private void moveToFriend(){
		// Without login the friend tab stays hidden, MainActivity's login screen is requested
		// instead, and isHuodong keeps its value.
		if(!HttpUtil.getInstance().ISLOGIN){
			mContext.moveToLogin();
			return;
		}
		line_friend.setBackgroundColor(Color.parseColor("#fd2144"));
		line_huodong.setBackgroundColor(Color.parseColor("#ffffff"));
		FragmentTransaction trans=getChildFragmentManager().beginTransaction();
		// Hiding both children first, then showing or adding the chosen one, leaves only that tab
		// visible whichever tab was open before.
		if(huodongFragment!=null){
			trans.hide(huodongFragment);
		}
		if(friendFragment!=null){
			trans.hide(friendFragment);
		}
		if(friendFragment==null){
			friendFragment=FriendFragment.getInstance();
			// The "friend" tag must match the lookup in onCreateView so that a restored child is
			// found instead of being added a second time.
			trans.add(R.id.tab_content,friendFragment,"friend");
		}else{
			trans.show(friendFragment);
		}
		isHuodong=false;
		trans.commit();
	}
	
	private void moveToHuodong(){
		// Unlike the friend tab, a missing login here opens RegisterActivity directly.
		if(!HttpUtil.getInstance().ISLOGIN){
			Intent intent = new Intent();
			intent.setClass(mContext, RegisterActivity.class);
			mContext.startActivity(intent);
			return;
		}
		line_huodong.setBackgroundColor(Color.parseColor("#fd2144"));
		line_friend.setBackgroundColor(Color.parseColor("#ffffff"));
		FragmentTransaction trans=getChildFragmentManager().beginTransaction();
		if(huodongFragment!=null){
			trans.hide(huodongFragment);
		}
		if(friendFragment!=null){
			trans.hide(friendFragment);
		}
		if(huodongFragment==null){
			huodongFragment=HuodongFragment.getInstance();
			trans.add(R.id.tab_content, huodongFragment, "huodong");
		}else{
			trans.show(huodongFragment);
		}
		isHuodong=true;
		trans.commit();
	}

	/**
	 * Shows the top tab bar and reopens the tab stored in isHuodong, going through the same login
	 * check.
	 */
	public void moveToLast(){
		dynamic_layout_top.setVisibility(View.VISIBLE);
		if(isHuodong){
			moveToHuodong();
		}else{
			moveToFriend();
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (MainActivity) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_friend:
			moveToFriend();
			break;
		case R.id.btn_huodong:
			moveToHuodong();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept after the first inflate, so a later onCreateView returns it unchanged
		// and skips setup and the first tab switch.
		if(mView==null){
			mView=inflater.inflate(R.layout.dynamic, container, false);
			initView();
			// 重建时取回系统已恢复的子Fragment，避免重复添加
			if(savedInstanceState!=null){
				friendFragment=(FriendFragment)getChildFragmentManager().findFragmentByTag("friend");
				huodongFragment=(HuodongFragment)getChildFragmentManager().findFragmentByTag("huodong");
			}
			// The friend tab opens first on creation, so isHuodong becomes false when the user is
			// logged in.
			moveToFriend();
		}
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	// 未读标记显示
	public void showNotifyTag() {
		if(activity_unread==null){
			return; // no view yet: initView shows the tags
		}
		if(EZApplication.instance.hasNewActivity){
			activity_unread.setVisibility(View.VISIBLE);
		}else{
			activity_unread.setVisibility(View.GONE);
		}
		if(EZApplication.instance.hasNewFeed){
			feeds_unread.setVisibility(View.VISIBLE);
		}else{
			feeds_unread.setVisibility(View.GONE);
		}
	}
	
}
