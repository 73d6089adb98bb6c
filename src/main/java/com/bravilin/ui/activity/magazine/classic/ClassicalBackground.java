/*
 * Presents background presets in a two-column grid and returns the chosen one to the caller. init
 * fills backGroundItems with a built-in "defaults" entry at index 0, then the entries of a raw
 * JSON resource. The adapter copies their names into backgroundNames so the selected name in
 * current maps to a grid position. Tapping a cell moves the check mark and copies that preset's
 * URLs and animation values into this activity's fields. Confirming packs those fields into a
 * result intent and finishes. onCreate must set width and height and run init before building the
 * adapter, because the adapter sizes cells from them and copies the names once.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.lz.beauty.BeautyManager;
import com.lz.imageview.ImageUtils2;
import com.bravilin.BaseActivity;
import com.bravilin.util.DialogUtils;
import com.bravilin.view.GobackView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClassicalBackground extends BaseActivity implements OnClickListener {
	TextView next;
	ImageView next_view;
	LinearLayout next_ll;
	private GobackView back;
	private GridView gridView;
	/**
	 * Cell size in pixels, set in onCreate and read by the adapter when it inflates a cell; being
	 * static, the value from the most recently created instance is the one seen.
	 */
	public static int width;
	public static int height;
	private File sourceDir;
	private GridViewAdapter gridViewAdapter;
	ArrayList<BackgroundItem> backGroundItems = new ArrayList<BackgroundItem>();
	/**
	 * Name of the selected preset. It starts empty, may come from the "current" extra and is
	 * replaced by lastUnchecked; its index in backgroundNames is the checked cell.
	 */
	private String current = "";
	/**
	 * Values of the last tapped preset. Until a tap they keep their defaults (empty strings, zero,
	 * null direction), and confirming without a tap returns those defaults.
	 */
	private String normalUrl = "";
	private String serviceUrl = "";
	private String unitUrl = "";
	private float speed;
	private int size;
	private int number;
	private int degree;
	private String direction;

	/**
	 * One preset; the "defaults" entry keeps every URL empty and every number zero.
	 */
	class BackgroundItem {
		String name = "";
		String showname = "";
		String normalurl = "";
		String uniturl = "";
		String serviceurl = "";
		float speed;
		int size;
		int number;
		int degree;
		String direction;
	}

	private void init() {
		if (getIntent().getExtras() != null)
			current = getIntent().getExtras().getString("current");
		// The directory is created if missing but is not read anywhere else in this class.
		sourceDir = new File(Environment.getExternalStorageDirectory(), "alveTia/classical_background");

		if (!sourceDir.exists())
			sourceDir.mkdirs();

		// Added before the JSON entries so it is always position 0 and is present even if parsing
		// fails.
		BackgroundItem backgroundItem = new BackgroundItem();
		backgroundItem.name = "defaults";
		backgroundItem.showname = "默认";
		backGroundItems.add(backgroundItem);
		InputStream inStream = null;
		try {
			inStream = this.getResources().openRawResource(R.raw.background);

			// The whole resource is read into a buffer sized by available(), decoded as UTF-8 and
			// parsed as an array of objects.
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			JSONArray jsonArray = new JSONArray(res);
			JSONObject jsonObject;
			// Each object needs all ten keys; a missing or mistyped one throws and jumps to the
			// catch, and entries added before it stay in the list.
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = (JSONObject) jsonArray.get(i);
				backgroundItem = new BackgroundItem();
				backgroundItem.name = jsonObject.getString("name");
				backgroundItem.showname = jsonObject.getString("showname");
				backgroundItem.serviceurl = jsonObject.getString("serviceurl");
				backgroundItem.normalurl = jsonObject.getString("normalurl");
				backgroundItem.uniturl = jsonObject.getString("uniturl");
				backgroundItem.speed = (float) jsonObject.getDouble("speed");
				backgroundItem.size = jsonObject.getInt("size");
				backgroundItem.number = jsonObject.getInt("number");
				backgroundItem.degree = jsonObject.getInt("degree");
				backgroundItem.direction = jsonObject.getString("direction");
				backGroundItems.add(backgroundItem);
			}

		} catch (Exception e) {
			DialogUtils.showShortToast(this, "资源加载失败");
		} finally {
			if (inStream != null)
				try {
					inStream.close();
				} catch (Exception e) {
				}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both controls take the same confirm path.
		case R.id.next_ll:
		case R.id.btn_save:
			Intent intent = new Intent();
			intent.setClass(ClassicalBackground.this, WebpageEditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("background_current", current);
			bundle.putString("background_normalUrl", normalUrl);
			bundle.putString("background_serviceUrl", serviceUrl);
			bundle.putString("background_unitUrl", unitUrl);
			bundle.putFloat("speed", speed);
			bundle.putInt("size", size);
			bundle.putInt("number",number);
			bundle.putInt("degree", degree);
			bundle.putString("direction", direction);
			intent.putExtras(bundle);
			// The bundle also carries current, the name of the selected preset, alongside its URLs
			// and animation values.
			setResult(BeautyManager.BACKGROUND_RESULT_CODE, intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.pic_back:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vmook_animation_select);

		back = (GobackView) findViewById(R.id.pic_back);
		back.setOnClickListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		next_ll = (LinearLayout) findViewById(R.id.next_ll);
		next_ll.setVisibility(View.VISIBLE);
		next = (TextView) findViewById(R.id.next);
		next.setText(R.string.ok);
		next_view = (ImageView) findViewById(R.id.next_view);
		next_ll.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					next_view.setImageResource(R.drawable.next_bg_click);
					next.setTextColor(Color.parseColor("#c11924"));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					next_view.setImageResource(R.drawable.next_bg);
					next.setTextColor(Color.parseColor("#666666"));
				}
				// Returning false leaves the touch unconsumed, so the click listener on next_ll
				// still fires after the pressed-state styling.
				return false;
			}
		});
		next_ll.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.vmook_anims_gridview);
		gridView.setHorizontalSpacing(4);
		gridView.setVerticalSpacing(4);
		gridView.setPadding(4, 4, 4, 4);
		int defaultWidth = dm.widthPixels;
		// The columns share the width minus 4 px spacing and 8 px of left and right padding; for a
		// 720 px screen, (720 - 12) / 2 = 354 px per square cell.
		width = (defaultWidth - 4 - 8) / 2;
		gridView.setColumnWidth(width);
		height = width;
		// init has to run before the adapter below is created, since its constructor copies the
		// names.
		init();
		gridViewAdapter = new GridViewAdapter(getApplicationContext());
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setAdapter(gridViewAdapter);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.local_checked);
			// lastUnchecked treats current as the previous selection, moves the check mark and
			// then stores this cell's name in current.
			gridViewAdapter.lastUnchecked(position, checkbox);
			normalUrl = backGroundItems.get(position).normalurl;
			serviceUrl = backGroundItems.get(position).serviceurl;
			unitUrl = backGroundItems.get(position).uniturl;
			speed = backGroundItems.get(position).speed;
			size = backGroundItems.get(position).size;
			number = backGroundItems.get(position).number;
			degree = backGroundItems.get(position).degree;
			direction = backGroundItems.get(position).direction;
		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes without setting a result, using the same slide-out animation as the confirm
		// path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class GridViewAdapter extends BaseAdapter {

		private Context context;
		/**
		 * A snapshot of the names taken in the constructor; entries added to backGroundItems later
		 * are not reflected here.
		 */
		ArrayList<String> backgroundNames = new ArrayList<String>();

		public GridViewAdapter(Context context) {
			this.context = context;
			for (int i = 0; i < backGroundItems.size(); i++) {
				backgroundNames.add(backGroundItems.get(i).name);
			}
		}

		@Override
		public int getCount() {
			return backGroundItems.size();
		}

		@Override
		public Object getItem(int position) {
			return backGroundItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new cell is inflated only when no recycled view is offered, and only then gets its
			// fixed square size.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.card_localfolder_item, null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(width, height);
				convertView.setLayoutParams(param);
				// The id is set only at inflation, so a recycled cell keeps its first position as
				// id; the tag set below is what tracks the current position.
				convertView.setId(position);
			}

			ImageView localImage = (ImageView) convertView.findViewById(R.id.local_image);
			// 加载背景预览图
			ImageLoader.getInstance().displayImage(backGroundItems.get(position).normalurl, localImage);
			// 背景名称处理
			TextView fileName = (TextView) convertView.findViewById(R.id.local_video_name);
			fileName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			fileName.setBackgroundColor(0xff656565);
			fileName.setTextColor(0xffffffff);
			fileName.setPadding(10, 0, 0, 0);
			// 14 dp is converted to pixels for the label's text size.
			fileName.getPaint().setTextSize(ImageUtils2.dip2px(ClassicalBackground.this, 14.0F));
			if (position == 0) {
				fileName.setVisibility(View.VISIBLE);
				localImage.setBackgroundColor(0xffc1c1c1);
			} else {
				fileName.setVisibility(View.VISIBLE);
				localImage.setBackgroundColor(0xffc1c1c1);
			}
			fileName.setText(backGroundItems.get(position).showname);

			// 当前
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.local_checked);
			checkbox.setClickable(false);
			// At most one cell is checked; if current matches no name, indexOf returns -1 and no
			// cell is checked.
			if (backgroundNames.indexOf(current) == position) {
				checkbox.setChecked(true);
				checkbox.setVisibility(View.VISIBLE);
			} else {
				checkbox.setChecked(false);
				checkbox.setVisibility(View.GONE);
			}
			// The tag is rebound on every call, so findViewWithTag(position) finds the view now
			// showing that position, not one recycled away from it.
			convertView.setTag(position);
			return convertView;
		}

		public void lastUnchecked(int position, CheckBox currentCheckbox) {
			int lastPosition = backgroundNames.indexOf(current);
			// Tapping the already selected cell changes nothing.
			if (lastPosition != position) {
				if (currentCheckbox != null) {
					currentCheckbox.setChecked(true);
					currentCheckbox.setVisibility(View.VISIBLE);
				}
				// The boxed Integer is compared by equals with each cell's tag. It is null when
				// the previous cell is off screen; a lastPosition of -1 matches no cell.
				View lastView = gridView.findViewWithTag(lastPosition);
				if (lastView != null) {
					CheckBox checkbox = (CheckBox) lastView.findViewById(R.id.local_checked);
					checkbox.setChecked(false);
					checkbox.setVisibility(View.GONE);
				}
				current = backgroundNames.get(position);
			}
		}
	}
}
