package com.lz.beauty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lz.R;

/**
 * Picks one local photo: folders on the left, their photos on the right. The caller's extras are
 * kept in pickBundle; a tap on a photo makes ImageGridAdapter put its path under
 * BeautyManager.KEY_PATH and send the bundle to pickHandler, which returns it as the result
 * (RESULT_OK), with the caller's other extras ("position", ...) unchanged.
 */
public class MeituFolderSelectActivity extends ParentActivity {

	/** Extras of the screen that opened the picker; read and changed by ImageGridAdapter. */
	public static Bundle pickBundle;
	public static Handler pickHandler;

	private GridView foldGridView;
	private FoldGridAdapter foldAdapter;
	private ListView imgListView;
	private ImageGridAdapter imgAdapter;
	private int currentFoldPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_folder_select);
		pickBundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		pickHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Intent intent = new Intent();
					intent.putExtras(msg.getData());
					setResult(RESULT_OK, intent);
					back();
				}
			}
		};
		ParentActivity.FOLDDOWLODING = true;
		ParentActivity.IMGDOWLODING = true;
		if (BucketLoader.buckets == null || BucketLoader.buckets.size() == 0)
			BucketLoader.buckets = BucketLoader.loadBuckets(this);
		// one photo is picked by a tap: no strip of chosen photos, no next button
		findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		findViewById(R.id.img_horizontalList).setVisibility(View.GONE);
		findViewById(R.id.next_ll).setVisibility(View.GONE);
		findViewById(R.id.pic_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		foldGridView = (GridView) findViewById(R.id.fold_gridview);
		foldGridView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		foldAdapter = new FoldGridAdapter(this, foldGridView, true);
		foldGridView.setAdapter(foldAdapter);
		foldGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == currentFoldPosition)
					return;
				currentFoldPosition = position;
				imgAdapter.clearVisibleImages();
				imgAdapter.setItems(BucketLoader.buckets.get(position).getImages());
				imgAdapter.notifyDataSetChanged();
				imgListView.setSelectionFromTop(0, 0);
				foldAdapter.notifyDataSetChanged();
			}
		});
		imgListView = (ListView) findViewById(R.id.img_gridview);
		imgListView.setDivider(null);
		imgAdapter = new ImageGridAdapter(this,
				BucketLoader.buckets.size() > 0 ? BucketLoader.buckets.get(0).getImages() : null, imgListView);
		imgListView.setAdapter(imgAdapter);
	}

	@Override
	public int getCurrentFoldPosition() {
		return currentFoldPosition;
	}

	private void back() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (imgAdapter != null)
			imgAdapter.clearCache();
		pickHandler = null;
		super.onDestroy();
	}
}
