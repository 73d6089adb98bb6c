/*
 * Fills one page of a paged grid of an album's magazines, with at most MAGAZINE_PAGE_MAXNUM cells
 * per page. When isFromCenter is set, cell 0 of page 1 is an add tile that opens
 * AddMagazineActivity, and every page's item indexes shift back by one to make room for it. A long
 * press on a cell reveals its delete button and records it in delButtonMap by position. Tapping
 * that button shows a progress dialog and sends a DelMagazineHandler request. The request's
 * callback posts to mHandler, which dismisses the dialog, shows a toast, and on success runs
 * RefreshTask to drop the item and reindex the buttons. Tapping a cell opens WebpagePreview for
 * that magazine.
 */
package com.bravilin.ui.adapter.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.CollectItem;
import com.lz.social.mine.ScrollLayout;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.mine.AddMagazineActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.DelMagazineHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.RoundAngleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumMagaPageAdapter extends BaseAdapter {
	/** 默认显示个数 */
	public static final int MAGAZINE_PAGE_MAXNUM = 9;
	/**
	 * Used both as the message what for deletion results and as the request code for the add
	 * screen.
	 */
	public static final int REQUEST_DEL_MAGAZINE = 1;
	private Context mContext;
	private LayoutInflater inflater;
	private List<CollectItem> mUserVmookList;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Its measured width sizes every cell, so it must already be laid out; a width of 0 gives
	 * zero-sized cells.
	 */
	private ScrollLayout mScrollLayout;
	/**
	 * Worked example, from center with 17 items: 17/9+1 = 2 pages. Without the add tile, 17 items
	 * give (17-1)/9+1 = 2 pages.
	 */
	private int maxPageNum;// 总页数
	private int pageNo;// 当前页数
	private boolean isFromCenter;// 是否来自个人中心
	/**
	 * Sent both to the add screen and in the deletion request.
	 */
	private String m_albumId;
	private Dialog mDialog;
	/**
	 * 存放删除按钮的键值对 key--position
	 */
	private Map<Integer, ImageButton> delButtonMap = new HashMap<Integer, ImageButton>();
	/**
	 * Created on the thread that builds the adapter, so posting here moves result handling onto
	 * that thread's looper whatever thread the request callback runs on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed before any message is examined, so it goes away on both success
			// and failure.
			dismissDialog();
			switch (msg.what) {
			case REQUEST_DEL_MAGAZINE:
				DelMagazineHandler delHandler = (DelMagazineHandler) msg.obj;
				int position = msg.arg1;
				String result = delHandler.getResult();
				// Deletion counts as failed if an error message is present or the result is not
				// "ok", compared ignoring case.
				if (!StringUtils.isEmpty(delHandler.getErrorMsg())
						|| !result.equalsIgnoreCase("ok")) {
					DialogUtils
							.showLongToast((Activity) mContext, "删除失败!");
				} else {
					DialogUtils
							.showLongToast((Activity) mContext, "删除成功!");
					new RefreshTask().execute(position);
				}
				break;
			}
		}
	};

	/**
	 * 刷新已删除的视图
	 */
	private class RefreshTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * The list is changed in onPostExecute, just before the grid is notified.
		 * The position goes through getItem, so the page offset applies. remove(Object) drops the
		 * first equal element.
		 */
		@Override
		protected Integer doInBackground(Integer... position) {
			return position[0];
		}

		/**
		 * Drops the deleted position's button and moves every key above it down by one. For
		 * example, keys {2, 5} after deleting position 3 become {2, 4}, so each open button stays
		 * with its item once the grid shifts.
		 */
		protected void onPostExecute(Integer position) {
			delButtonMap.remove(position);
			Map<Integer, ImageButton> shifted = new HashMap<Integer, ImageButton>();
			for (Map.Entry<Integer, ImageButton> e : delButtonMap.entrySet())
				shifted.put(e.getKey() > position ? e.getKey() - 1 : e.getKey(), e.getValue());
			delButtonMap.clear();
			delButtonMap.putAll(shifted);
			mUserVmookList.remove(getItem(position));
			notifyDataSetChanged();
		}
	}

	public AlbumMagaPageAdapter(Context context, List<CollectItem> vmookItems,
			ScrollLayout scrollLayout, int pageNo, boolean isFromCenter,
			String m_albumId) {
		this.mContext = context;
		this.mUserVmookList = vmookItems;
		this.mScrollLayout = scrollLayout;
		this.pageNo = pageNo;
		this.isFromCenter = isFromCenter;
		this.m_albumId = m_albumId;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();

		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default2_loadimg)
				.showImageForEmptyUri(R.drawable.default2_loadimg).showImageOnFail(R.drawable.default2_loadimg)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// From center, the extra add cell is counted. For example, 18 items make 19 cells: 18/9+1
		// = 3 pages of 9, 9 and 1 cells.
		if (isFromCenter)
			maxPageNum = (mUserVmookList.size() / (MAGAZINE_PAGE_MAXNUM)) + 1;
		else
			maxPageNum = ((mUserVmookList.size() - 1) / (MAGAZINE_PAGE_MAXNUM)) + 1;
	}

	/**
	 * The request code is REQUEST_DEL_MAGAZINE, so the activity's result arrives with request code
	 * 1.
	 */
	private void createNewVoolAlbum(String voolalbumsId) {
		Intent intent = new Intent(mContext, AddMagazineActivity.class);
		intent.putExtra("albumid", voolalbumsId);
		((Activity) mContext).startActivityForResult(intent,
				REQUEST_DEL_MAGAZINE);
	}

	/**
	 * The row position travels in arg1 and the handler object in obj, so the message alone tells
	 * mHandler which cell to refresh.
	 */
	private void deleteVmook(String albumId, final String mids,
			final int position) {
		showProgress();
		Bundle bundle = new Bundle();
		bundle.putString("albumid", albumId);
		bundle.putString("mids", mids);
		final DelMagazineHandler handler = new DelMagazineHandler();
		handler.request(mContext, bundle, new BaseHandler.IRequestCallBack() {
			@Override
			public void doingCallBack() {
				mHandler.sendMessage(mHandler.obtainMessage(
						REQUEST_DEL_MAGAZINE, position, 0, handler));
			}
		});
	}

	public void dismissDialog() {
		if ((null != mDialog) && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public int getCount() {
		// Every page but the last is full. On the last page, from center with 17 items: 17+1-9 = 9
		// cells. Without the add tile: 17-9 = 8 cells.
		int count = MAGAZINE_PAGE_MAXNUM;
		if (isFromCenter) {
			if (pageNo >= maxPageNum)
				count = mUserVmookList.size() + 1
						- (maxPageNum - 1) * MAGAZINE_PAGE_MAXNUM;
		} else {
			if (pageNo >= maxPageNum)
				count = mUserVmookList.size() - (maxPageNum - 1)
						* MAGAZINE_PAGE_MAXNUM;
		}
		return count;
	}

	@Override
	public CollectItem getItem(int i) {
		if (isFromCenter) {
			// Worked example: page 1, cell 1 maps to item 0, because cell 0 is the add tile. Page
			// 2, cell 0 maps to 9+0-1 = 8, which continues straight after page 1's last item,
			// index 7.
			i = (pageNo - 1) * MAGAZINE_PAGE_MAXNUM + i - 1;// 首位是添加按钮
		} else
			i = (pageNo - 1) * MAGAZINE_PAGE_MAXNUM + i;
		return mUserVmookList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks only the add tile, so recycled picture cells are never handed to it as
		// convertView, and the reverse.
		return (isFromCenter && pageNo == 1 && position == 0) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			// 第一位添加图
			if (isFromCenter && pageNo == 1 && position == 0) {
				view = inflater.inflate(R.layout.addimageviewlayout, null);
				RelativeLayout layout1 = (RelativeLayout) view;
				layout1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				layout1.setLayoutParams(new AbsListView.LayoutParams(mScrollLayout
						.getWidth() / 3, mScrollLayout.getWidth() / 3));
				view.setPadding(3, 6, 3, 6);
				holder.m_addImageView = (RoundAngleImageView) view
						.findViewById(R.id.add_image);
				// For a width of 900 the cell is 300 by 300 and the image is 900*0.216 = 194 by
				// 900*0.189 = 170 pixels.
				RelativeLayout.LayoutParams mParams1 = new RelativeLayout.LayoutParams(
						(int) (mScrollLayout.getWidth() * 0.3 * 0.9 * 0.8),
						(int) (mScrollLayout.getWidth() * 0.3 * 0.9 * 0.7));
				holder.m_addImageView.setLayoutParams(mParams1);
			}// 这是图片item
			else {
				view = inflater.inflate(R.layout.special_dialog_item, null);
				RelativeLayout layout = (RelativeLayout) view;
				layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				layout.setLayoutParams(new AbsListView.LayoutParams(mScrollLayout
						.getWidth() / 3, mScrollLayout.getWidth() / 3));
				view.setPadding(3, 6, 3, 6);
				holder.m_dialog_item = (RelativeLayout) view
						.findViewById(R.id.dialog_item);
				holder.m_imageview = (RoundAngleImageView) view
						.findViewById(R.id.imageview);
				holder.m_descrip = (TextView) view.findViewById(R.id.descrip);
				holder.m_delete_button = (ImageButton) view
						.findViewById(R.id.delete_speclia);
				RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
						(int) (mScrollLayout.getWidth() * 0.3 * 0.9 * 0.8),
						(int) (mScrollLayout.getWidth() * 0.3 * 0.9 * 0.7));
				holder.m_imageview.setLayoutParams(mParams);
			}
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// 当第一位是添加按钮，点击添加按钮
		if (isFromCenter && pageNo == 1 && position == 0) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewVoolAlbum(m_albumId);
				}
			});
		} else {
			final String mid = getItem(position).mid;
			final String mImageGet = getItem(position).cover
					+ ImageUtils.getCustomImageUrl(200, 200);
			final String murl = getItem(position).path;
			final String title = getItem(position).title;
			imageLoader.displayImage(mImageGet, holder.m_imageview, options);
			holder.m_descrip.setText(title);

			holder.m_dialog_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WebpagePreview.class);
					Bundle extras = new Bundle();
					extras.putString("nickName", "");
					extras.putString("path", murl);
					extras.putInt("type", 1);
					extras.putString("title", title);
                    extras.putString("mid", mid);
                    extras.putString("content", "");
					intent.putExtras(extras);
					mContext.startActivity(intent);
				}
			});
			// Button visibility is restored from delButtonMap on each bind because a recycled view
			// may carry another cell's button state.
			if (delButtonMap.containsKey(position)) {
				holder.m_delete_button.setVisibility(View.VISIBLE);
			} else
				holder.m_delete_button.setVisibility(View.GONE);
			// Only here, in center mode, can a delete button become visible, so outside it the
			// delete click listener below is never reachable.
			if (isFromCenter) {
				final ViewHolder mHolder = holder;
				holder.m_dialog_item
						.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {
								if (mHolder.m_delete_button.getVisibility() == View.GONE) {
									mHolder.m_delete_button
											.setVisibility(View.VISIBLE);
									delButtonMap.put(position,
											mHolder.m_delete_button);
								}
								return true;
							}
						});
			}
			holder.m_delete_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							deleteVmook(m_albumId, mid, position);
						}
					});
		}
		return view;
	}


	private class ViewHolder {
		RoundAngleImageView  m_addImageView,m_imageview;
		RelativeLayout  m_dialog_item;
		TextView m_descrip;
		ImageButton m_delete_button;
	}

	
	/**
	 * setContentView comes after show() because AlertDialog installs its own layout when first
	 * shown, which would replace an earlier one.
	 */
	public void showProgress() {
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.show();
		mDialog.setContentView(R.layout.dialog_loading_process);
	}
}
