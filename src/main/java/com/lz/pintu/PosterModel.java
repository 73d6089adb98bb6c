/*
 * Activity that lets the user pick one of 16 poster templates for a list of photo files received
 * in the intent extra "poster_list". The templates fall into four groups of four, and a group can
 * only be chosen when the list holds exactly the matching number of files: one, two, three or
 * four. A mismatch or a missing list shows a toast naming the required count. A valid pick starts
 * `PosterActivity` with the template index and the same file list, and the back view closes this
 * screen.
 */
package com.lz.pintu;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.ParentActivity;
import com.lz.communityshare.GobackView;

import java.io.File;
import java.util.ArrayList;

public class PosterModel extends ParentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private GridViewAdapter gridViewAdapter;
	public static int width;
	public static int height;
	private GridView gridView;
	private GobackView back;
	private ArrayList<File> files;
	String selectText = "";
	/**
	 * Four rows of four. The row number (index / 4 + 1) is the photo count `onItemClick` requires;
	 * for example, index 9 is row 3, so it needs three files.
	 */
	public static int posterDemoImage[] = { R.drawable.thumbnail_poster_1_1, R.drawable.thumbnail_poster_1_2,
			R.drawable.thumbnail_poster_1_3, R.drawable.thumbnail_poster_1_4, R.drawable.thumbnail_poster_2_1,
			R.drawable.thumbnail_poster_2_2, R.drawable.thumbnail_poster_2_3, R.drawable.thumbnail_poster_2_4,
			R.drawable.thumbnail_poster_3_1, R.drawable.thumbnail_poster_3_2, R.drawable.thumbnail_poster_3_3,
			R.drawable.thumbnail_poster_3_4, R.drawable.thumbnail_poster_4_1, R.drawable.thumbnail_poster_4_2,
			R.drawable.thumbnail_poster_4_3, R.drawable.thumbnail_poster_4_4 };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poster_mode);
		((TextView) findViewById(R.id.pic_center_title)).setText(R.string.select_template);
		back = (GobackView) findViewById(R.id.pic_back);
		back.setOnClickListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Half the screen width gives square cells; a 1080-pixel-wide display gives 540 × 540.
		// These must be set before `setAdapter`, because `getView` reads them.
		width = dm.widthPixels / 2;
		height = width ; 
		gridView = (GridView) findViewById(R.id.poster_gridview);
		gridViewAdapter = new GridViewAdapter(getApplicationContext(), gridView);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(gridViewAdapter);
		// Unchecked cast. When the extra is absent the list is null, and `onItemClick` treats that
		// as a wrong count.
		files = (ArrayList<File>) getIntent().getSerializableExtra("poster_list");
		// Used as a `String.format` pattern that receives the required photo count as a string.
		selectText = getResources().getString(R.string.some_photo_support_only);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each group of four positions checks for one exact size. A wrong size or a null list
		// shows the toast and returns before any intent is built.
		switch (position) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (files == null || files.size() != 1) {
				EZApplication.ezToast.setText(String.format(selectText, "1"));
				EZApplication.ezToast.show();
				return;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			if (files == null || files.size() != 2) {
				EZApplication.ezToast.setText(String.format(selectText, "2"));
				EZApplication.ezToast.show();
				return;
			}
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			if (files == null || files.size() != 3) {
				EZApplication.ezToast.setText(String.format(selectText, "3"));
				EZApplication.ezToast.show();
				return;
			}
			break;
		case 12:
		case 13:
		case 14:
		case 15:
			if (files == null || files.size() != 4) {
				EZApplication.ezToast.setText(String.format(selectText, "4"));
				EZApplication.ezToast.show();
				return;
			}
			break;
		}
		Intent intent = new Intent();
		intent.setClass(this, PosterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("modelIndex", position);
		// The outgoing key is "poster", not the "poster_list" key this activity reads.
		bundle.putSerializable("poster", files);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
