/*
 * Shows the child panels of a frame layout as faces of a turning cube that the user spins by
 * dragging sideways, then acts on the face that is tapped. initMain reads the position extra,
 * orders the panels into the layout array and chooses the visible one. onTouch passes drags to
 * doRotate, which turns the front face and both neighbours. On release, endRotate or
 * endRotateByVelocity settles on a face and updates currentTab. A tap either returns the chosen
 * face to the caller or starts an editor with the file list.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lz.R;

import java.io.File;
import java.util.ArrayList;

public class TemplateActivity extends Activity implements View.OnTouchListener {

	private FrameLayout mScrollLayout;
	private int currentTab = 0;
	private float perDegree;
	private Rotate3D rotate3d, rotate3d2, rotate3d3;
	private int mLastMotionX;
	private int mCenterX;
	private int mCenterY;
	/**
	 * Angle of the current drag; 0 means the front face is square on, and each settle resets it to
	 * 0.
	 */
	private float degree = 0.0f;
	private RelativeLayout[] layout;
	/**
	 * 0 when opened with files to share; otherwise a 1-based face index from the caller, meaning
	 * the activity was opened to pick a face and return it.
	 */
	private int position = 0;

	private VelocityTracker mVelocityTracker;
	private GestureDetector mGestureDetector;

	private Intent intent;
	ArrayList<File> filelist = new ArrayList<File>();

	private GobackView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMain();
		if (position == 0) {
			filelist = new ArrayList<File>();
			if (getIntent().getExtras() != null) {
				filelist = (ArrayList<File>) getIntent().getSerializableExtra("share_list");
			}
		}

		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		mCenterX = dm.widthPixels / 2;
		mCenterY = dm.heightPixels / 2;
		// A drag across the full screen width turns 90 degrees, one face. At 1080 px wide,
		// perDegree is about 0.083, so a 540 px drag gives 45 degrees.
		perDegree = (float) ((90.0 / dm.widthPixels));
	}

	private void initMain() {
		setContentView(R.layout.share_webpage_template);

		mScrollLayout = (FrameLayout) findViewById(R.id.ScrollLayout);

		Bundle extras = getIntent().getExtras();
		position = extras != null ? extras.getInt("position", 0) : 0;
		if (position != 0) {
			// In picking mode the last child is dropped, and after the reversal below that child
			// would have been layout[0]. So full-mode index k names the same panel as index k-1
			// here.
			mScrollLayout.removeViewAt(mScrollLayout.getChildCount() - 1);
		}
		layout = new RelativeLayout[mScrollLayout.getChildCount()];
		ArrayList<RelativeLayout> tmp = new ArrayList<RelativeLayout>();
		int i;
		// 子视图倒序放入 layout 数组
		for (i = 0; i < layout.length; i++) {
			tmp.add(0, (RelativeLayout) mScrollLayout.getChildAt(i));
		}
		for (i = 0; i < layout.length; i++) {
			layout[i] = tmp.get(i);
			layout[i].setOnTouchListener(this);
		}
		if (position == 0) {
			layout[0].setVisibility(View.VISIBLE);
		} else {
			for (i = 0; i < layout.length; i++) {
				// The caller's 1-based position becomes the 0-based currentTab, matching the
				// currentTab + 1 sent back on a tap.
				if (i == position - 1) {
					layout[i].setVisibility(View.VISIBLE);
					currentTab = i;
				} else {
					layout[i].setVisibility(View.GONE);
				}

			}
		}
		mGestureDetector = new GestureDetector(new MyOnGestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consume = true;

		// The gesture detector gets each event first. When it reports the event as handled, as for
		// a tap accepted by onSingleTapUp, the drag logic is skipped for that event.
		if (!mGestureDetector.onTouchEvent(event)) {
			int x = (int) (event.getX());

			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				break;

			case MotionEvent.ACTION_MOVE:
				mVelocityTracker.computeCurrentVelocity(1000, 1000);
				int deltaX = x - mLastMotionX;
				if (deltaX != 0) {
					doRotate(deltaX);
					// Once the angle passes 90 it is reset to 0 and the last x is kept, so the
					// next move is measured from the older position.
					if (degree > 90.0f) {
						degree = 0.0f;
					} else {
						mLastMotionX = x;
					}
				} else {
					consume = false;
				}
				break;

			case MotionEvent.ACTION_UP:
				// Velocity is in pixels per second. Beyond 500 either way, the turn finishes in
				// the drag direction whatever the angle; otherwise endRotate decides by the 45
				// degree mark.
				mVelocityTracker.computeCurrentVelocity(1000);
				float VelocityX = mVelocityTracker.getXVelocity();

				if (VelocityX > 500 || VelocityX < -500) {
					endRotateByVelocity();
				} else {
					endRotate();
				}
				releaseVelocityTracker();
				break;
			case MotionEvent.ACTION_CANCEL:
				releaseVelocityTracker();
				break;
			}
		}
		return consume;
	}

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// In picking mode the tapped face goes back to the caller as a 1-based position.
			// Otherwise face 0 opens the plain editor and any other face opens the template editor
			// with position currentTab, which, by the index shift in initMain, is that face's
			// position in picking mode.
			if (position != 0) {
				Intent intent = new Intent(TemplateActivity.this, WebpageTemplateEditActivity.class);

				Bundle bundle = new Bundle();
				bundle.putInt("position", currentTab + 1);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				TemplateActivity.this.finish();
			} else {

				switch (currentTab) {
				case 0:
					Intent intent = new Intent();
					intent.setClass(TemplateActivity.this, WebpageEditActivity.class);

					Bundle bundle = new Bundle();
					bundle.putSerializable("share_list", filelist);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				default:
					intent = new Intent();
					intent.setClass(TemplateActivity.this, WebpageTemplateEditActivity.class);

					bundle = new Bundle();
					bundle.putSerializable("share_list", filelist);
					bundle.putInt("position", currentTab);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				}

				TemplateActivity.this.finish();
			}
			return true;

		}
	}

	/**
	 * Recycled and set to null so that the next touch obtains a fresh tracker in onTouch.
	 */
	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Finishes the turn by sign alone: a positive angle brings the previous face to the front and
	 * a negative angle brings the next one, each over 300 ms.
	 */
	private void endRotateByVelocity() {

		if (degree > 0) {
			rotate3d = new Rotate3D(degree, 90, 0, mCenterX, mCenterY);
			rotate3d3 = new Rotate3D(-90 + degree, 0, 0, mCenterX, mCenterY);
			rotate3d.setDuration(300);
			rotate3d3.setDuration(300);
			if (currentTab == 0) {
				layout[currentTab].startAnimation(rotate3d);
				layout[layout.length - 1].startAnimation(rotate3d3);
			} else {
				layout[currentTab].startAnimation(rotate3d);
				layout[currentTab - 1].startAnimation(rotate3d3);
			}
			// Java's % keeps the sign, so from tab 0 with 4 faces this gives -1, which the check
			// below wraps to 3.
			currentTab = (currentTab - 1) % layout.length;
			if (currentTab < 0) {
				currentTab = layout.length - 1;
			}

		} else if (degree < 0) {
			rotate3d = new Rotate3D(degree, -90, 0, mCenterX, mCenterY);
			rotate3d2 = new Rotate3D(90 + degree, 0, 0, mCenterX, mCenterY);
			rotate3d.setDuration(300);
			rotate3d2.setDuration(300);
			if (currentTab == layout.length - 1) {
				layout[currentTab].startAnimation(rotate3d);
				layout[0].startAnimation(rotate3d2);
			} else {
				layout[currentTab].startAnimation(rotate3d);
				layout[currentTab + 1].startAnimation(rotate3d2);
			}
			currentTab = (currentTab + 1) % layout.length;
		}
		setViewVisibile();

		degree = 0;
	}

	/**
	 * Works like endRotateByVelocity, but the turn completes only past 45 degrees either way.
	 * Between -45 and 45, all three faces spring back over 500 ms to their rest angles of 0, 90
	 * and -90.
	 */
	private void endRotate() {
		System.out.println("degree == " + degree);
		if (degree > 45) {
			rotate3d = new Rotate3D(degree, 90, 0, mCenterX, mCenterY);
			rotate3d3 = new Rotate3D(-90 + degree, 0, 0, mCenterX, mCenterY);
			rotate3d.setDuration(300);
			rotate3d3.setDuration(300);
			if (currentTab == 0) {
				layout[currentTab].startAnimation(rotate3d);
				layout[layout.length - 1].startAnimation(rotate3d3);
			} else {
				layout[currentTab].startAnimation(rotate3d);
				layout[currentTab - 1].startAnimation(rotate3d3);
			}
			currentTab = (currentTab - 1) % layout.length;
			if (currentTab < 0) {
				currentTab = layout.length - 1;
			}

		} else if (degree < -45) {
			rotate3d = new Rotate3D(degree, -90, 0, mCenterX, mCenterY);
			rotate3d2 = new Rotate3D(90 + degree, 0, 0, mCenterX, mCenterY);
			rotate3d.setDuration(300);
			rotate3d2.setDuration(300);
			if (currentTab == layout.length - 1) {
				layout[currentTab].startAnimation(rotate3d);
				layout[0].startAnimation(rotate3d2);
			} else {
				layout[currentTab].startAnimation(rotate3d);
				layout[currentTab + 1].startAnimation(rotate3d2);
			}
			currentTab = (currentTab + 1) % layout.length;
		} else {
			rotate3d = new Rotate3D(degree, 0, 0, mCenterX, mCenterY);
			rotate3d2 = new Rotate3D(degree + 90, 90, 0, mCenterX, mCenterY);
			rotate3d3 = new Rotate3D(-90 + degree, -90, 0, mCenterX, mCenterY);
			rotate3d.setDuration(500);
			rotate3d2.setDuration(500);
			rotate3d3.setDuration(500);

			if (currentTab == 0) {
				layout[currentTab].startAnimation(rotate3d);
				layout[currentTab + 1].startAnimation(rotate3d2);
				layout[layout.length - 1].startAnimation(rotate3d3);
			} else if (currentTab == layout.length - 1) {
				layout[currentTab].startAnimation(rotate3d);
				layout[0].startAnimation(rotate3d2);
				layout[currentTab - 1].startAnimation(rotate3d3);
			} else {
				layout[currentTab].startAnimation(rotate3d);
				layout[currentTab - 1].startAnimation(rotate3d3);
				layout[currentTab + 1].startAnimation(rotate3d2);
			}
		}

		setViewVisibile();

		degree = 0;
	}

	/**
	 * Leaves only the front face visible and hides its two neighbours, wrapping at the ends of the
	 * array.
	 */
	private void setViewVisibile() {
		if (currentTab == 0) {
			layout[currentTab].setVisibility(View.VISIBLE);
			layout[currentTab + 1].setVisibility(View.GONE);
			layout[layout.length - 1].setVisibility(View.GONE);
		} else if (currentTab == layout.length - 1) {
			layout[0].setVisibility(View.GONE);
			layout[currentTab - 1].setVisibility(View.GONE);
			layout[currentTab].setVisibility(View.VISIBLE);
		} else {
			layout[currentTab - 1].setVisibility(View.GONE);
			layout[currentTab].setVisibility(View.VISIBLE);
			layout[currentTab + 1].setVisibility(View.GONE);
		}
	}

	/**
	 * Adds perDegree times deltaX to the angle and moves the front face and both neighbours
	 * together, keeping them 90 degrees apart. The next face sits at degree + 90 and the previous
	 * one at degree - 90, wrapping at the ends of the array.
	 */
	private void doRotate(int deltaX) {
		float startDegree = degree;
		layout[currentTab].setVisibility(View.VISIBLE);
		degree += perDegree * deltaX;
		rotate3d = new Rotate3D(startDegree, degree, 0, mCenterX, mCenterY);
		rotate3d2 = new Rotate3D(90 + startDegree, 90 + degree, 0, mCenterX, mCenterY);
		rotate3d3 = new Rotate3D(-90 + startDegree, -90 + degree, 0, mCenterX, mCenterY);
		if (currentTab == 0) {
			layout[currentTab + 1].setVisibility(View.VISIBLE);
			layout[layout.length - 1].setVisibility(View.VISIBLE);
			layout[currentTab].startAnimation(rotate3d);

			layout[currentTab + 1].startAnimation(rotate3d2);
			layout[layout.length - 1].startAnimation(rotate3d3);
		} else if (currentTab == layout.length - 1) {
			layout[0].setVisibility(View.VISIBLE);
			layout[currentTab - 1].setVisibility(View.VISIBLE);
			layout[0].startAnimation(rotate3d2);

			layout[currentTab - 1].startAnimation(rotate3d3);
			layout[currentTab].startAnimation(rotate3d);
		} else {
			layout[currentTab - 1].setVisibility(View.VISIBLE);
			layout[currentTab + 1].setVisibility(View.VISIBLE);
			layout[currentTab - 1].startAnimation(rotate3d3);

			layout[currentTab].startAnimation(rotate3d);
			layout[currentTab + 1].startAnimation(rotate3d2);
		}
		// Fill-after holds each face at its new angle between move events, so the next move starts
		// from where this one stopped.
		rotate3d.setFillAfter(true);
		rotate3d2.setFillAfter(true);
		rotate3d3.setFillAfter(true);
	}
}
