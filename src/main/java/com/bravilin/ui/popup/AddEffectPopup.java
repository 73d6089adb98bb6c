/*
 * Builds a popup where the user picks one page effect: either a tumo item, or a footer plus
 * footer-background pair. The lists are filled from PageUtil's shared effect items, at
 * construction when these are already loaded, or later through initData. An item click in any list
 * clears the selection in the others and sets currentGroup, and each adapter highlights its row
 * only while its group is current. On OK, complete turns the current selections into a Bundle for
 * the listener and then dismisses the popup.
 */
package com.bravilin.ui.popup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.data.vo.Page;
import com.bravilin.util.PageUtil;
import com.bravilin.view.CheckedViewLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AddEffectPopup extends PopupWindow {
	private Activity context;

	private View conentView;

	private Button btn_cancel, btn_ok;

	private ListView lv_tumo, lv_foot, lv_footbg;

	private LinearLayout lly_tumo, lly_foot;

	private CheckedViewLayout cly_tumo, cly_foot;

	private EffectAdapter tumoAdapter, footAdapter, footbgAdapter, animAdapter;

	private int currentGroup = -1;// 0代表图面特效 1代表页脚/页脚背景 2代表画面特效

	private MagazineMenuPopup.MyCompleteListener completeListener;

	public AddEffectPopup(Activity context) {
		super(context);
		this.context = context;
		inflateView();

	}

	/**
	 * Selecting in one group clears the other groups, so at most one group ever reports a choice
	 * in complete.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
				case R.id.magazine_effect_tumo_list : {
					currentGroup = 0;
					tumoAdapter.setCurrent(position);
					footAdapter.setCurrent(-1);
					footbgAdapter.setCurrent(-1);
					animAdapter.setCurrent(-1);
					break;
				}
				case R.id.magazine_effect_foot_list : {
					currentGroup = 1;
					footAdapter.setCurrent(position);
					// A footer pick other than index 0, made while no background is chosen,
					// defaults the background to index 0; for example, tapping footer row 2 gives
					// footer 2 with background 0.
					if ((footAdapter.current != 0) && (footbgAdapter.current == -1)) {
						footbgAdapter.setCurrent(0);
					}
					tumoAdapter.setCurrent(-1);
					animAdapter.setCurrent(-1);
					break;
				}
				case R.id.magazine_effect_footbg_list : {
					currentGroup = 1;
					footbgAdapter.setCurrent(position);
					// Choosing a background first also selects footer row 1, because complete
					// reads the background only when a footer above index 0 is current.
					if (footAdapter.current == -1) {
						footAdapter.setCurrent(1);
					}
					tumoAdapter.setCurrent(-1);
					animAdapter.setCurrent(-1);
					break;
				}
			}
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View views) {
			switch (views.getId()) {
				case R.id.magazine_effect_cancel : {
					dismiss();
					break;
				}
				case R.id.magazine_effect_ok : {
					complete();
					break;
				}
				// A tab tap switches panels only when that tab is not already checked, so repeated
				// taps do nothing.
				case R.id.magazine_effect_tumo : {
					if (!cly_tumo.isChecked()) {
						tumoSelected();
					}
					break;
				}
				case R.id.magazine_effect_foot : {
					if (!cly_foot.isChecked()) {
						footSelected();
					}
					break;
				}
			}
		}
	};

	private void animSelected() {
		cly_tumo.setOnChecked(false);
		cly_foot.setOnChecked(false);
		lly_tumo.setVisibility(View.INVISIBLE);
		lly_foot.setVisibility(View.INVISIBLE);
	}

	/**
	 * Index 0 in the tumo and footer lists counts as no effect and gives an empty string, while
	 * any background index from 0 up is used. All three keys are always put, empty when unset, and
	 * a group of 2 or -1 leaves all of them empty. The popup is dismissed even when there is no
	 * listener.
	 */
	private void complete() {
		if (completeListener != null) {
			Bundle bundle = new Bundle();
			String tumo = "", foot = "", footbg = "";
			if (currentGroup != -1) {
				switch (currentGroup) {
					case 0 : {
						if (tumoAdapter.current > 0) {
							tumo = PageUtil.tumoItems.get(tumoAdapter.current).value;
						}
						break;
					}
					case 1 : {
						if (footAdapter.current > 0) {
							foot = PageUtil.footItems.get(footAdapter.current).value;
							if (footbgAdapter.current >= 0) {
								footbg = PageUtil.footBgItems.get(footbgAdapter.current).value;
							}
						}
						break;
					}
				}
			}
			bundle.putString("tumo", tumo);
			bundle.putString("footfg", foot);
			bundle.putString("footbg", footbg);
			completeListener.onComplete(bundle);
		}
		dismiss();
	}

	private void footSelected() {
		cly_foot.setOnChecked(true);
		cly_tumo.setOnChecked(false);
		lly_foot.setVisibility(View.VISIBLE);
		lly_tumo.setVisibility(View.INVISIBLE);
	}

	/**
	 * The adapters copy the PageUtil lists at this moment, so PageUtil must be loaded first; later
	 * changes to those lists are not seen.
	 */
	private void initListView() {
		tumoAdapter = new EffectAdapter(PageUtil.tumoItems, 0);
		footAdapter = new EffectAdapter(PageUtil.footItems, 1);
		footbgAdapter = new EffectAdapter(PageUtil.footBgItems, 1);
		animAdapter = new EffectAdapter(PageUtil.animItems, 2);
		lv_tumo.setAdapter(tumoAdapter);
		lv_foot.setAdapter(footAdapter);
		lv_footbg.setAdapter(footbgAdapter);

		// The tumo tab starts checked, to pair with initView unchecking the footer tab.
		cly_tumo.setOnChecked(true);
		lv_tumo.setVisibility(View.VISIBLE);

		lv_tumo.setOnItemClickListener(itemClickListener);
		lv_foot.setOnItemClickListener(itemClickListener);
		lv_footbg.setOnItemClickListener(itemClickListener);
	}

	private void initView() {
		btn_cancel = (Button) conentView.findViewById(R.id.magazine_effect_cancel);
		btn_ok = (Button) conentView.findViewById(R.id.magazine_effect_ok);

		cly_tumo = (CheckedViewLayout) conentView.findViewById(R.id.magazine_effect_tumo);
		cly_foot = (CheckedViewLayout) conentView.findViewById(R.id.magazine_effect_foot);

		lly_tumo = (LinearLayout) conentView.findViewById(R.id.magazine_effect_tumo_layout);
		lly_foot = (LinearLayout) conentView.findViewById(R.id.magazine_effect_foot_layout);

		lv_tumo = (ListView) conentView.findViewById(R.id.magazine_effect_tumo_list);
		lv_foot = (ListView) conentView.findViewById(R.id.magazine_effect_foot_list);
		lv_footbg = (ListView) conentView.findViewById(R.id.magazine_effect_footbg_list);

		cly_foot.setOnChecked(false);
		btn_cancel.setOnClickListener(clickListener);
		btn_ok.setOnClickListener(clickListener);
		cly_tumo.setOnClickListener(clickListener);
		cly_foot.setOnClickListener(clickListener);
	}

	private void tumoSelected() {
		cly_tumo.setOnChecked(true);
		cly_foot.setOnChecked(false);
		lly_tumo.setVisibility(View.VISIBLE);
		lly_foot.setVisibility(View.INVISIBLE);
	}

	protected void inflateView() {
		conentView = LayoutInflater.from(context).inflate(R.layout.pop_magazine_add_effect, null);
		this.setContentView(conentView);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(false);
		this.setFocusable(true);
		initView();
		// When PageUtil is not yet loaded, the lists stay empty and all adapters stay null until
		// initData is called with the resource text.
		if (PageUtil.loadCompleted) {
			initListView();
		}
	}

	public boolean isLoadComplete() {
		return PageUtil.loadCompleted;
	}

	/**
	 * Parses the resource text into PageUtil's shared lists and then builds the adapters; a parse
	 * error throws before the adapters are rebuilt.
	 */
	public void initData(String res) throws JSONException {
		PageUtil.initMagezineRes(res);
		initListView();
	}

	public void setCompleteListener(MagazineMenuPopup.MyCompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	/**
	 * Restores the selection from an existing page by checking tumo, then footer, then animation,
	 * and taking the first one that is set. Matching compares item values as strings, with the
	 * animation number compared through its decimal text. With no match, or when the adapters are
	 * not built yet, only the tab and the group change. A page with none of the three falls back
	 * to the tumo tab.
	 */
	public void setEffect(Page page) {
		if (!ImageUtils2.isEmpty(page.getTumo())) {
			currentGroup = 0;
			tumoSelected();
			for (int i = 0; i < PageUtil.tumoItems.size(); i++) {
				if ((PageUtil.tumoItems.get(i).value.equals(page.getTumo()))
						&& (tumoAdapter != null)) {
					tumoAdapter.current = i;
					tumoAdapter.notifyDataSetChanged();
					return;
				}
			}
		} else if (!ImageUtils2.isEmpty(page.getFootfg())) {
			currentGroup = 1;
			footSelected();
			for (int i = 0; i < PageUtil.footItems.size(); i++) {
				if ((PageUtil.footItems.get(i).value.equals(page.getFootfg()))
						&& (footAdapter != null)) {
					footAdapter.current = i;
					footAdapter.notifyDataSetChanged();
					break;
				}
			}
			// The background is searched whether or not the footer matched.
			for (int i = 0; i < PageUtil.footBgItems.size(); i++) {
				if ((PageUtil.footBgItems.get(i).value.equals(page.getFootbg()))
						&& (footbgAdapter != null)) {
					footbgAdapter.current = i;
					footbgAdapter.notifyDataSetChanged();
					return;
				}
			}
		} else if (page.getAnimation() != 0) {
			currentGroup = 2;
			animSelected();
			for (int i = 0; i < PageUtil.animItems.size(); i++) {
				if ((PageUtil.animItems.get(i).value.equals("" + page.getAnimation()))
						&& (animAdapter != null)) {
					animAdapter.current = i;
					animAdapter.notifyDataSetChanged();
					return;
				}
			}
		} else {
			currentGroup = 0;
			tumoSelected();
		}
	}

	/**
	 * Adapter for one effect list: groupId ties it to a value of currentGroup, and current is the
	 * selected row, with -1 meaning none.
	 */
	class EffectAdapter extends BaseAdapter {
		List<PageUtil.EffectItem> items = new ArrayList<PageUtil.EffectItem>();

		int groupId = 0;

		int current = -1;

		public EffectAdapter(List<PageUtil.EffectItem> items, int groupId) {
			this.items.addAll(items);
			this.groupId = groupId;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.pop_magazine_add_effect_item, null);
			}

			TextView tv_item_name = (TextView) convertView
					.findViewById(R.id.magazine_effect_item_name);
			tv_item_name.setText(items.get(position).name);
			// The else branch resets the background because a recycled row can still carry the
			// highlight from another position.
			if ((groupId == currentGroup) && (current == position)) {
				tv_item_name.setBackgroundResource(R.color.ex_music_press_bg);
			} else {
				tv_item_name.setBackground(new BitmapDrawable());
			}

			return convertView;
		}

		/**
		 * Refreshes the list at once so the highlight follows the new selection; setEffect instead
		 * sets current directly and notifies on its own.
		 */
		public void setCurrent(int current) {
			this.current = current;
			notifyDataSetChanged();
		}

	}
}
