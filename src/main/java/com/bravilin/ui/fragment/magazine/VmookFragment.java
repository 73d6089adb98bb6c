/*
 * Creation entry screen with two buttons; onClick picks the target screen and its extras by the
 * clicked view's id, starts it, then sets the transition animations.
 */
package com.bravilin.ui.fragment.magazine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.bravilin.BaseFragment;
import com.bravilin.ui.activity.magazine.PictureSelectActivity;
import com.bravilin.ui.activity.magazine.dynamic.PageModeSelectActivity;

/**
 * 创作：选经典微杂志（先选图片，再进 WebpageEditActivity）或动感微杂志（先选模板页，再进 MagazineEditActivity）。
 */
public class VmookFragment extends BaseFragment implements View.OnClickListener {

	private Activity mActivity;
	private View mView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and its listeners are built once and reused on later onCreateView calls.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_vmook, container, false);
			mView.findViewById(R.id.vmook_classic).setOnClickListener(this);
			mView.findViewById(R.id.vmook_dynamic).setOnClickListener(this);
		}
		return mView;
	}

	@Override
	public void onClick(View v) {
		// One intent and one bundle serve both cases; the extras are attached after the switch.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.vmook_classic:
			// 经典：图片选好后 PictureSelectActivity 按 from=10 打开 WebpageEditActivity
			intent.setClass(mActivity, PictureSelectActivity.class);
			bundle.putInt("from", 10);
			break;
		case R.id.vmook_dynamic:
			// 动感：单页/多页模板选好后进 MagazineEditActivity
			intent.setClass(mActivity, PageModeSelectActivity.class);
			bundle.putInt("showtype", PageModeSelectActivity.SHOW_BOTH);
			break;
		default:
			// Any other id starts nothing.
			return;
		}
		intent.putExtras(bundle);
		startActivity(intent);
		// Called right after startActivity with the slide-in-from-right and slide-out-to-left
		// animation resources.
		ScreenSize.setSize(R.anim.in_from_right, R.anim.out_to_left);
	}
}
