/*
 * Shows the pictures of a MultPictureActivity as a horizontal strip of tiles from a
 * PictureSelectAdapter. Each tile is a RelativeLayout whose first child's tag is the tile's
 * position, which is also the index into activity.pictureList. A tap shows that picture, a tile's
 * delete button removes it, and a long press drags the tile. A drop reorders both the tiles and
 * pictureList, then renumbers the tags. The last adapter item is treated differently: its delete
 * button is hidden, tapping its image opens a two-option image chooser, and dropping onto it
 * changes nothing.
 */
package com.bravilin.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lz.R;
import com.bravilin.data.magazine.PictureData;
import com.bravilin.ui.activity.magazine.dynamic.MultPictureActivity;
import com.bravilin.ui.adapter.magazine.PictureSelectAdapter;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;

import java.lang.ref.WeakReference;

public class PictureSelectLayout extends LinearLayout {
	private GestureDetector mGestureDetector;
	private View mDrapView;
	private MultPictureActivity activity;

	public PictureSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the layout to be created in a MultPictureActivity.
		activity = (MultPictureActivity) context;
	}

	/** 监听事件 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		private float x, StartX;
		private float y, StartY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Read later by onLongPress to know which tile to drag.
			mDrapView = v;
			x = event.getRawX();
			y = event.getRawY() - 25;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				StartX = x;
				StartY = y;
				break;
			case MotionEvent.ACTION_UP:
				try {
					// Counts as a tap only when the finger moved less than 1.5 px on both axes
					// between down and up.
					if ((Math.abs(x - StartX) < 1.5)
							&& (Math.abs(y - StartY) < 1.5)) {
						ImageView imageView = (ImageView) ((RelativeLayout) mDrapView)
								.getChildAt(0);
						int tag = (Integer) imageView.getTag();
						// A tag equal to the list size is one past the last picture index, so
						// showPicture is skipped for it.
						if (tag != activity.pictureList.size()) {
							activity.showPicture(tag);
						}
					}
				} catch (Exception e) {
					DialogUtils.showShortToast(activity, "操作失败（" + e.getMessage()
							+ ")");
				}
				break;
			}
			// Every event also goes to the detector so long presses are recognised.
			return mGestureDetector.onTouchEvent(event);
		}
	};

	private OnDragListener mOnDragListener = new OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED: // 进入控件范围
				v.setAlpha(0.5f);
				break;
			case DragEvent.ACTION_DRAG_EXITED:// 移到控件外面
				v.setAlpha(1f);
				break;
			case DragEvent.ACTION_DROP:// 进入落下
				View view = (View) event.getLocalState();
				try {
					// Stays true unless the drop lands on the last child; in that case nothing
					// moves and no tags are renumbered.
					boolean flag = true;
					for (int i = 0; i < getChildCount(); i++) {
						if (getChildAt(i) == v) {
							// 最后一项不参与排序
							if (i == getChildCount() - 1) {
								flag = false;
								break;
							}
							removeView(view);
							addView(view, i);
							ImageView image = (ImageView) ((RelativeLayout) view)
									.getChildAt(0);
							if (image.getTag() != null) {
								// The item is read before removal. The tag is unboxed into int
								// index so List.remove(int) removes by position, not by object.
								PictureData data = activity.pictureList
										.get((Integer) image.getTag());
								int index = (Integer) image.getTag();
								activity.pictureList.remove(index);
								activity.pictureList.add(i, data);
							}
							break;
						}
					}
					if (flag) {
						// 更新页码（tag）
						for (int i = 0; i < getChildCount(); i++) {
							((RelativeLayout) getChildAt(i)).getChildAt(0)
									.setTag(i);
						}
					}
				} catch (Exception e) {
					DialogUtils.showShortToast(activity, "操作失败(" + e.getMessage()
							+ ")");
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:// 拖动完了（无论是否拖动到空间内）
				v.setAlpha(1);
				break;
			default:
				break;
			}
			return true;
		}
	};

	/** 绑定事件 */
	private void bindDrapListener(View v) {
		if (v != null) {
			v.setOnTouchListener(mOnTouchListener);
			v.setOnDragListener(mOnDragListener);
		}
	}

	/** 设置适配器 */
	public void setAdapter(PictureSelectAdapter adapter) {
		mGestureDetector = new GestureDetector(activity,
				new DrapGestureListener());
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, null);
			bindDrapListener(view);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			// The handler reads the tag when clicked rather than using i, so it still targets the
			// right picture after reordering.
			view.findViewById(R.id.delpic).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int tag = (Integer) view.findViewById(R.id.image)
									.getTag();
							activity.delPicture(tag);
						}
					});
			// Only the final adapter item gets this handling.
			if (i == adapter.getCount() - 1) {
				view.findViewById(R.id.delpic).setVisibility(View.GONE);
				view.findViewById(R.id.image).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								String[] items = new String[] { "相册图片", "直接拍照" };
								activity.imageChooseItem(v, items, true);
							}
						});
			}
		}
		// Tags are set after all tiles are added, so each equals its child position.
		for (int i = 0; i < getChildCount(); i++) {
			((RelativeLayout) getChildAt(i)).getChildAt(0).setTag(i);
		}
	}

	/** 拖动手势监听 */
	private class DrapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event lets the detector go on to report a long press.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// The empty clip carries nothing; the drop reads the dragged tile from the local
			// state.
			ClipData data = ClipData.newPlainText("", "");
			MyDragShadowBuilder builder = new MyDragShadowBuilder(mDrapView);
			mDrapView.startDrag(data, builder, mDrapView, 0);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
	}

	/** 拖动时的背景 */
	private class MyDragShadowBuilder extends DragShadowBuilder {
		/**
		 * Held weakly so the shadow builder does not keep the tile alive.
		 */
		private final WeakReference<View> mView;

		public MyDragShadowBuilder(View v) {
			super(v);
			mView = new WeakReference<View>(v);
		}

		@Override
		public void onDrawShadow(final Canvas c) {
			// Matches the 1.2 enlargement set in onProvideShadowMetrics.
			c.scale(1.2f, 1.2f);
			super.onDrawShadow(c);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize,
				Point shadowTouchPoint) {
			final View view = mView.get();
			if (view != null) {
				// The shadow is 1.2 times the tile, with its touch point at the centre.
				shadowSize.set((int) (view.getWidth() * 1.2f),
						(int) (view.getHeight() * 1.2f));
				shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
			} else {
				LogUtils.w("View", "Asked for drag thumb metrics but no view");
			}
		}
	}
}
