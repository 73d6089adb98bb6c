/*
 * Binds a list of Author records to search result rows and routes a tap on a row according to the
 * fromWhere mode given at construction. getView recycles rows through a ViewHolder stored as the
 * view's tag, fills in avatar, nickname and id label, and installs a fresh click listener each
 * time. With fromWhere 2 a tap returns the author's uid and nick to the hosting Activity as its
 * result and finishes it. Otherwise a tap either switches MainActivity's tab for the logged-in
 * user or passes the uid to UserProfileHandler. setDataSetChanged swaps the backing list that
 * getCount, getItem and the listeners all read.
 */
package com.bravilin.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.social.model.Author;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.view.CircularImage;

import java.util.List;

public class SearchAuthorAdapter extends BaseAdapter
{

	/**
	 * Held as an Activity rather than a plain Context because the fromWhere 2 branch calls
	 * setResult and finish on it.
	 */
	private Activity mContext;

	private List<Author> mAuthorList;

	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	private int fromWhere;

	public SearchAuthorAdapter(Activity context, List<Author> authorList, int fromWhere)
	{
		this.mContext = context;
		this.mAuthorList = authorList;
		this.fromWhere = fromWhere;

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = ImageLoader.getInstance();

		// 此处的配置是让无网络图片显示为本地默认图片
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face).showImageForEmptyUri(R.drawable.face).showImageOnFail(R.drawable.face).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount()
	{
		return mAuthorList.size();
	}

	@Override
	public Author getItem(int position)
	{
		return mAuthorList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder mHolder;

		// A recycled row already carries its ViewHolder as a tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView == null)
		{
			mHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.search_item, null);

			mHolder.m_cirImage = (CircularImage) convertView.findViewById(R.id.auther_bg);
			mHolder.m_name = (TextView) convertView.findViewById(R.id.auther_name);
			mHolder.m_bravilinId = (TextView) convertView.findViewById(R.id.bravilin_id);
			mHolder.m_attention = (TextView) convertView.findViewById(R.id.attention_id);

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}

		String path = getItem(position).avatarUrl;
		String name = getItem(position).nickName;
		final String uid = getItem(position).uid;

		// Set on every bind, so no row in this adapter ever shows the attention view, including
		// rows recycled from an earlier position.
		mHolder.m_attention.setVisibility(View.GONE);

		imageLoader.displayImage(path, mHolder.m_cirImage, options);
		mHolder.m_name.setText(name);
		mHolder.m_bravilinId.setText("图朵号：" + uid);

		// A new listener replaces the old one on each bind, so a recycled row acts for its current
		// position. The fromWhere 2 branch rereads getItem(position) at tap time and therefore
		// sees whatever list setDataSetChanged installed last.
		convertView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (fromWhere == 2)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("uid", getItem(position).uid);
					bundle.putString("nick", getItem(position).nickName);
					intent.putExtras(bundle);
					mContext.setResult(Activity.RESULT_OK, intent);
					mContext.finish();
				}
				else
				{
					// Tapping the logged-in user's own entry posts SET_TO_TAB with INDEX_CENTER to
					// MainActivity's handler instead of opening a profile.
					if (HttpUtil.getInstance().isUserLoginId(uid))
					{
						Message mes = new Message();
						mes.what = MainActivity.SET_TO_TAB;
						mes.arg1 = MainActivity.INDEX_CENTER;
						MainActivity.instance.getHandler().sendMessage(mes);
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putString("userid", uid);
						new UserProfileHandler(mContext, bundle, uid);
					}
				}
			}

		});

		return convertView;
	}

	/**
	 * Replaces only the reference. The caller must still call notifyDataSetChanged for the list to
	 * redraw, and until then getCount already reports the new list's size.
	 */
	public void setDataSetChanged(List<Author> authorList)
	{
		this.mAuthorList = authorList;
	}

	private class ViewHolder
	{
		TextView m_name;
		TextView m_attention;
		TextView m_bravilinId;
		CircularImage m_cirImage;
	}
}
