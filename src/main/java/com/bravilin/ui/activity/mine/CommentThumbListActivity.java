/*
 * Lists the users who liked an item. The caller passes a JSON string as the "info" extra, and
 * parseInfoData turns each entry of its "likes" array into a FocusUser. The list is filled before
 * FocusListAdapter is built around it, so the adapter receives the parsed users.
 */
package com.bravilin.ui.activity.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lz.R;
import com.lz.social.model.FocusUser;
import com.bravilin.BaseActivity;
import com.bravilin.ui.adapter.mycenter.FocusListAdapter;
import com.bravilin.view.GobackView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentThumbListActivity extends BaseActivity {

	
	private GobackView btn_back;
	private ListView  thumb_list;
	
	private FocusListAdapter mAdapter;
	
	private List<FocusUser>   thumbDataList = new ArrayList<FocusUser>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_thumblist);
		
		btn_back = (GobackView)findViewById(R.id.pic_back);
		thumb_list  = (ListView)findViewById(R.id.thumb_list);
		btn_back.setOnClickListener(new View.OnClickListener(){  
			@Override  
			public void onClick(View v) {  
				CommentThumbListActivity.this.finish();  
			}          
		});  
		
		if(getIntent() != null){
			parseInfoData(getIntent().getStringExtra("info"));
		}
		
		
		mAdapter = new FocusListAdapter(this,thumb_list,thumbDataList);
		thumb_list.setAdapter(mAdapter);
		
	}
	
	
	/**
	 * 解析 likes 数组中的点赞用户（uid, nick, avatar, focused）
	 * @param info
	 */
	private void parseInfoData(String info) {
		try {
			// Malformed JSON or a missing "likes" array throws JSONException, which is caught and
			// printed. Entries parsed before the failure stay in the list.
			JSONObject objs = new JSONObject(info);
			JSONArray  likesArray = objs.getJSONArray("likes");
			for(int i=0;i<likesArray.length();i++){
				JSONObject tempObj = likesArray.getJSONObject(i);
				String tempUid = tempObj.optString("uid","");
				String nick = tempObj.optString("nick", "");
				String tempAvatar = tempObj.optString("avatar", ""); 
				String focused = tempObj.optString("focused", "");
				FocusUser tempUser = new FocusUser();
				tempUser.uid  = tempUid;
				// Each value is written to both field names of FocusUser (nick and name, avatar
				// and avatarUrl, focused and attention). Missing keys become empty strings through
				// optString.
				tempUser.nick = tempUser.name = nick;
				tempUser.avatar = tempUser.avatarUrl = tempAvatar;
				tempUser.focused = tempUser.attention = focused;
				thumbDataList.add(tempUser);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
