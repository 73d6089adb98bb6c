/*
 * Shows one magazine page inside an editor and rebuilds it when the activity or the user asks.
 * refreshView waits for a layout pass, fits a page of the PageConstants aspect ratio into the root
 * view, then posts INIT_VIEW to this fragment's handler. INIT_VIEW either builds the full editable
 * canvas inside the PageViewFlipper or, in sort mode, shows only the page thumbnail. The canvas
 * holds a background, then pictures, shapes and text paragraphs, each placed by multiplying
 * fractional page coordinates by the canvas size. Flings reach the flipper through a listener the
 * host activity calls; the flipper asks back for neighbouring pages, and GET_SORT_BITMAP snapshots
 * the content view as the page thumbnail.
 */
package com.bravilin.ui.fragment.magazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.data.magazine.ParagraphData;
import com.bravilin.data.magazine.PictureData;
import com.bravilin.data.magazine.ShapeData;
import com.bravilin.data.vo.Page;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.popup.SetTextParamsPopup;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.PageConstants;
import com.bravilin.util.PageUtil;
import com.bravilin.util.StringUtils;
import com.bravilin.view.AdvancedImageView;
import com.bravilin.view.MoveRelativeLayout;
import com.bravilin.view.PageRoundImageView;
import com.bravilin.view.PageViewFlipper;

import java.util.List;

/**
 * 画板视图
 */
@SuppressLint("ValidFragment")
public class PageViewFragment extends BaseFragment implements GestureDetector.OnGestureListener,
		PageViewFlipper.OnViewFlipperListener {

	/** 初始化画板 */
	public static final int INIT_VIEW = 1;
	/** 刷新背景颜色或背景图片 */
	public static final int REFRESH_BGCOLOR = 2;
	/** 刷新画板 */
	public static final int REFRESH_VIEW = 3;
	/** 刷新段落 */
	public static final int REFRESH_PARAGRAPH = 4;
	/** 获取当前页的排序缩略图 */
	public static final int GET_SORT_BITMAP = 5;

	/**
	 * Gate for the layout listener built in refreshView: onCreateView sets it true, and the
	 * listener clears it after its first sizing pass, so later layout passes do not post INIT_VIEW
	 * again.
	 */
	public boolean isObserver = true;
	/**
	 * Canvas size in pixels, set by the layout listener; every fractional x, y, w and h in the
	 * page data is multiplied by these.
	 */
	private int pageWidth;// 页面宽度
	private int pageHeight;// 页面高度
	private MagazineEditActivity mContext;// 容器
	private GestureDetector gestureDetector;
	private Page mPage;

	private ImageView arrow_left;
	private ImageView arrow_right;

	/**
	 * Set by a paragraph's focus listener. Picture frames read it so that, while a paragraph holds
	 * focus, the first touch on an unfocused frame only moves focus and does not open the picture
	 * chooser.
	 */
	private boolean isParagraphFocused = false;

	private PageViewFlipper mPageViewFlipper;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Used for page content images, which are cached in memory and on disk and decoded as RGB_565.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	/**
	 * Used for sort-mode thumbnails; it sets no cache flags, only the scale type and RGB_565
	 * decoding.
	 */
	private DisplayImageOptions options2 = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	private View mView;
	private MagazineEditActivity.MyOntouchListener listener;
	/**
	 * Newest layout listener; older listeners compare themselves with it and unregister, so only
	 * the latest one sizes the page.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	/**
	 * Mode requested through setSortMode; read when sizing, building views and deciding whether
	 * edit controls and flings are active.
	 */
	private boolean isSortMode = false;
	/**
	 * Mode the last INIT_VIEW actually built, so that leaving sort mode tears down the thumbnail
	 * view and clears the flipper.
	 */
	private boolean lastSortMode = false;

	/**
	 * URL handed from the text popup's dismiss callback to the REFRESH_PARAGRAPH case, which loads
	 * it once and then clears it.
	 */
	private String refresh_paragraph_url;
	private ViewParams vParams = new ViewParams();
	/** 当前排序模式下的页面视图*/
	public View mCurrentSmallView;
	private static PageViewFragment instance;

	/**
	 * Each call creates a new fragment, stores it in the static field and assigns the page
	 * directly to the field.
	 */
	public static PageViewFragment getInstance(Page page) {
		instance = new PageViewFragment();
		instance.mPage = page;
		return instance;
	}

	/** 获取杂志原始数据的页面集合 */
	private List<Page> getMagazinePageList() {
		// Casts the host activity, so this only works while the fragment is attached to a
		// MagazineEditActivity.
		return ((MagazineEditActivity) getActivity()).getMagazine().getPages();
	}

	public void setPage(Page mPage) {
		this.mPage = mPage;
	}

	public void setSortMode(boolean isSortMode) {
		this.isSortMode = isSortMode;
	}

	/**
	 * Remembers page and container sizes for both modes. Big setters only ever grow a value and
	 * small setters keep the smallest one seen, so setBigWidth(700) then setBigWidth(600) keeps
	 * 700, while setSmallWidth(300) then setSmallWidth(400) keeps 300.
	 */
	class ViewParams {
		/** 正常页面中视图的宽 高 */
		private int bigWidth, bigHeight;
		/** 正常页面中容器的宽 高 */
		private int bigViewWidth, bigViewHeight;
		/** 排序模式下视图的宽 高 */
		private int smallWidth, smallHeight;
		/** 排序模式下容器的宽 高 */
		private int smallViewWidth, smallViewHeight;

		public int getBigHeight() {
			return bigHeight;
		}

		public int getBigViewHeight() {
			// The container getters fall back to the root view's current size while no value above
			// zero has been recorded.
			return bigViewHeight <= 0 ? mView.getHeight() : bigViewHeight;
		}

		public int getBigViewWidth() {
			return bigViewWidth <= 0 ? mView.getWidth() : bigViewWidth;
		}

		public int getBigWidth() {
			return bigWidth;
		}

		public int getSmallHeight() {
			return smallHeight;
		}

		public int getSmallViewHeight() {
			return smallViewHeight <= 0 ? mView.getHeight() : smallViewHeight;
		}

		public int getSmallViewWidth() {
			return smallViewWidth <= 0 ? mView.getWidth() : smallViewWidth;
		}

		public int getSmallWidth() {
			return smallWidth;
		}

		public void setBigHeight(int bigHeight) {
			// Accepts only values larger than the stored one, so the normal-mode sizes hold the
			// largest layout measured.
			if (bigHeight > this.bigHeight)
				this.bigHeight = bigHeight;
		}

		public void setBigViewHeight(int bigViewHeight) {
			if (bigViewHeight > this.bigViewHeight)
				this.bigViewHeight = bigViewHeight;
		}

		public void setBigViewWidth(int bigViewWidth) {
			if (bigViewWidth > this.bigViewWidth)
				this.bigViewWidth = bigViewWidth;
		}

		public void setBigWidth(int bigWidth) {
			if (bigWidth > this.bigWidth)
				this.bigWidth = bigWidth;
		}

		public void setSmallHeight(int smallHeight) {
			// Takes the new value when none has been stored yet (zero or less) or when it is
			// smaller, so the sort-mode sizes hold the smallest layout measured.
			if (this.smallHeight <= 0 || smallHeight < this.smallHeight)
				this.smallHeight = smallHeight;
		}

		public void setSmallViewHeight(int smallViewHeight) {
			if (this.smallViewHeight <= 0 || smallViewHeight < this.smallViewHeight)
				this.smallViewHeight = smallViewHeight;
		}

		public void setSmallViewWidth(int smallViewWidth) {
			if (this.smallViewWidth <= 0 || smallViewWidth < this.smallViewWidth)
				this.smallViewWidth = smallViewWidth;
		}

		public void setSmallWidth(int smallWidth) {
			if (this.smallWidth <= 0 || smallWidth < this.smallWidth)
				this.smallWidth = smallWidth;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MagazineEditActivity; any other activity makes this cast throw
		// ClassCastException.
		mContext = (MagazineEditActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates only once; later calls reuse the same view tree and child references kept in
		// the fields.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_pageview, null);
			mPageViewFlipper = (PageViewFlipper) mView.findViewById(R.id.page_viewflipper);
			arrow_left = (ImageView) mView.findViewById(R.id.arrow_left);
			arrow_right = (ImageView) mView.findViewById(R.id.arrow_right);
		}
		// The activity passes raw touch events to this listener once onResume has registered it;
		// the detector turns them into the gesture callbacks below.
		gestureDetector = new GestureDetector(mContext, this);
		listener = new MagazineEditActivity.MyOntouchListener() {
			@Override
			public void onTouchEvent(MotionEvent event) {
				// GestureDetector可以监测各种Touch事件，如果有任何的Touch事件发生，我们就调用它的onTouchEvent()方法。
				gestureDetector.onTouchEvent(event);
			}
		};

		// 给ViewFlipper添加事件监听器，用以监听View切换的事件
		mPageViewFlipper.setOnViewListener(this);
		// Re-arms the sizing gate before registering a fresh layout listener, so the page is
		// re-measured for the new view.
		isObserver = true;
		refreshView();
		return mView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings are passed to the flipper's own gesture listener only outside sort mode; in sort
		// mode they are not consumed.
		if (mPageViewFlipper != null && mPageViewFlipper.myGestureListener != null) {
			if (!isSortMode) {
				mPageViewFlipper.myGestureListener.onFling(e1, e2, velocityX, velocityY);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the touch forwarder from the activity while paused; onResume registers the
		// same listener object again.
		if (listener != null && getActivity() != null)
			((MagazineEditActivity) getActivity()).unRegisterListener(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the touch forwarder created in onCreateView; before that first call the
		// listener is still null and nothing is registered.
		if (getActivity() != null && listener != null)
			((MagazineEditActivity) getActivity()).registerListener(listener);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case INIT_VIEW:
			// 初始化画板
			if (mPage == null) {
				DialogUtils.showShortToast(mContext, "必要参数不能为空");
				break;
			}

			// Sort mode hides the flipper and swaps any earlier thumbnail view in the root layout
			// for a new one built from the page's thumbnail URL.
			if (isSortMode) {
				mPageViewFlipper.setVisibility(View.GONE);
				RelativeLayout rootLayout = (RelativeLayout) this.mView;
				if (mCurrentSmallView != null)
					rootLayout.removeView(mCurrentSmallView);
				mCurrentSmallView = createSmallView(mPage.getThumbnail());
				rootLayout.addView(mCurrentSmallView);
				lastSortMode = true;
				break;
			}

			// Coming back from sort mode shows the flipper again, drops the thumbnail view and
			// empties the flipper so the page is rebuilt from scratch.
			if (lastSortMode) {
				mPageViewFlipper.setVisibility(View.VISIBLE);
				if (mCurrentSmallView != null)
					((RelativeLayout) mView).removeView(mCurrentSmallView);
				mPageViewFlipper.removeAllViews();
			}

			// The flipper is kept at two children at most: with two, the one at index 1 is
			// removed, the current page goes in at index 0, and the count is back to two.
			int children = mPageViewFlipper.getChildCount();
			if (children == 2) {
				mPageViewFlipper.removeViewAt(1);
			}
			View bigView = creatView(mPage.getView());
			// The page view is cached on the Page and may still sit in an earlier parent; Android
			// throws IllegalStateException when a view that already has a parent is added, so it
			// is detached first.
			if (bigView.getParent() != null)
				((ViewGroup) bigView.getParent()).removeAllViews();
			mPageViewFlipper.addView(bigView, 0);
			// When the flipper was empty the new view is its only child and already shown, so
			// switching is only needed when children existed.
			if (children != 0)
				mPageViewFlipper.setDisplayedChild(0);
			lastSortMode = false;

			// Pages without a thumbnail get a snapshot 500 ms later, after the views added here
			// have been through layout.
			if (StringUtils.isEmpty(mPage.getThumbnail()))
				getHandler().sendEmptyMessageDelayed(GET_SORT_BITMAP, 500);
			break;
		case REFRESH_BGCOLOR:
			// 刷新背景颜色或背景图片
			RelativeLayout contentView = (RelativeLayout) mPage.getContentView();
			setBgImage(contentView, null);
			mPage.setContentView(contentView);

			getHandler().sendEmptyMessageDelayed(GET_SORT_BITMAP, 500);
			break;
		case REFRESH_VIEW:
			refreshView();
			break;
		case REFRESH_PARAGRAPH:
			// The message object is the paragraph image view to reload; the pending URL is used at
			// most once and cleared, and only then is a thumbnail scheduled.
			ImageView paragraphView = (ImageView) msg.obj;
			if (refresh_paragraph_url != null && refresh_paragraph_url.length() > 0) {
				imageLoader.displayImage(refresh_paragraph_url, paragraphView, options);
				refresh_paragraph_url = null;
				getHandler().sendEmptyMessageDelayed(GET_SORT_BITMAP, 500);
			}
			break;
		case GET_SORT_BITMAP:// 获取当前页对应的排序效果图
			// The snapshot is taken here on the main thread for the page shown now; only handing
			// it to that page is done on a new thread.
			final Page page = mPage;
			final Bitmap bitmap = getSortBitmap(page.getContentView(), PageConstants.PAGE_WH[0],
					PageConstants.PAGE_WH[1]);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// setThubnail must finish with the bitmap before it returns, because the
					// bitmap is recycled immediately afterwards.
					if (bitmap != null) {
						page.setThubnail(bitmap);
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
							System.gc();
						}
					}
				}
			}).start();
			break;
		default:
			break;
		}
	}

	/** 获取某一view的缩略图 */
	private Bitmap getSortBitmap(View view, int width, int height) {
		// 获取绘图
		Bitmap bitmap = null;
		// Uses the view's drawing cache and scales it to width by height. It returns null when no
		// cache is available or anything throws, and the finally block dismisses the activity's
		// dialog on every path.
		try {
			view.setDrawingCacheEnabled(true);
			Bitmap rawBitmap = view.getDrawingCache();
			if (rawBitmap != null) {
				bitmap = Bitmap.createScaledBitmap(rawBitmap, width, height, true);
			}
			view.setDrawingCacheEnabled(false);
		} catch (Exception e) {
			LogUtils.e(null, "get sort bitmap failed", e);
			return null;
		} finally {
			Activity activity = getActivity();
			if (activity != null)
				((MagazineEditActivity) activity).dismissDialog();
		}
		return bitmap;
	}

	/**
	 * 创建视图
	 * 
	 * @param view
	 * 
	 */
	private View creatView(View view) {
		RelativeLayout pageView;
		// The canvas is built on first use only and cached on the Page as the outer view plus its
		// inner content layout; later calls return the cached outer view unchanged.
		if (view == null) {
			// 创建父窗体
			pageView = new RelativeLayout(mContext);
			RelativeLayout contentView = initView(pageView);
			mPage.setView(pageView);
			mPage.setContentView(contentView);
		} else {
			pageView = (RelativeLayout) view;
		}
		return pageView;
	}

	/** 创建排序模式下的视图 */
	private View createSmallView(String thumbnail) {
		// The container uses the sort-mode container size, and the thumbnail is stretched with
		// FIT_XY to the current canvas size, centred.
		RelativeLayout rl = new RelativeLayout(mContext);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(vParams.getSmallViewWidth(), vParams.getSmallViewHeight()));

		ImageView iv = new ImageView(mContext);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(iv, params);

		imageLoader.displayImage(thumbnail, iv, options2);
		return rl;
	}

	/**
	 * 画板控件
	 * 
	 * @param view
	 */
	private RelativeLayout initView(RelativeLayout view) {
		// The layout params class follows the mode: RelativeLayout params in sort mode,
		// FrameLayout params otherwise, both sized from ViewParams.
		if (isSortMode)
			view.setLayoutParams(new RelativeLayout.LayoutParams(vParams.getSmallViewWidth(), vParams
					.getSmallViewHeight()));
		else {
			view.setLayoutParams(new FrameLayout.LayoutParams(vParams.getBigViewWidth(), vParams.getBigViewHeight()));
		}
		// Inner canvas of pageWidth by pageHeight, centred in the outer view; all page elements
		// use its top-left corner as their origin.
		RelativeLayout layout = new RelativeLayout(mContext);
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.addView(layout, lp);

		// 设置背景
		setBgImage(layout, null);

		// 设置图片
		List<PictureData> pictureDatas = mPage.getPicture();
		// Pictures, then shapes, then paragraphs are added; later children draw on top, so
		// paragraphs end up above everything else.
		for (int i = 0; i < pictureDatas.size(); i++) {
			setPicture(layout, pictureDatas.get(i), i);
		}

		// 设置模块
		List<ShapeData> shapeDatas = mPage.getShape();
		for (ShapeData shape : shapeDatas) {
			setShape(layout, shape);
		}

		// 设置艺术字
		List<ParagraphData> paragraphDatas = mPage.getParagraph();
		for (ParagraphData paragraph : paragraphDatas) {
			setParagraph(layout, paragraph);
		}
		return layout;
	}

	private void refreshView() {
		// On each layout pass the page is fitted into the root minus 30 px of width and 20 px of
		// height. With a 2:3 PAGE_WH and a root of 1030 by 1220, width 1000 gives height 1500,
		// which exceeds 1200, so the page becomes 800 by 1200.
		mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// A listener replaced by a newer refreshView call unregisters itself and does
				// nothing more.
				if (this != mLayoutListener) {
					mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					return;
				}
				if (isObserver) {
					// The arrows show only in normal mode, and the measured sizes feed the
					// ViewParams slots for the current mode.
					int maxPageWidth = mView.getWidth() - 30;
					int maxPageHeight = mView.getHeight() - 20;
					int pageWidth = maxPageWidth;
					int pageHeight = PageConstants.PAGE_WH[1] * maxPageWidth / PageConstants.PAGE_WH[0];
					if (pageHeight > maxPageHeight) {
						pageWidth = PageConstants.PAGE_WH[0] * maxPageHeight / PageConstants.PAGE_WH[1];
						pageHeight = maxPageHeight;
					}

					if (isSortMode) {
						arrow_left.setVisibility(View.GONE);
						arrow_right.setVisibility(View.GONE);
						vParams.setSmallWidth(pageWidth);
						vParams.setSmallHeight(pageHeight);
						vParams.setSmallViewWidth(mView.getWidth());
						vParams.setSmallViewHeight(mView.getHeight());
					} else {
						arrow_left.setVisibility(View.VISIBLE);
						arrow_right.setVisibility(View.VISIBLE);
						vParams.setBigWidth(pageWidth);
						vParams.setBigHeight(pageHeight);
						vParams.setBigViewWidth(mView.getWidth());
						vParams.setBigViewHeight(mView.getHeight());
					}

					// When the mode has changed but the measured size equals the current canvas,
					// the root has not been resized yet, so the stored size for the new mode is
					// used: the small size when it is positive, the big size only when it is
					// larger on both axes.
					if (isSortMode != lastSortMode && pageWidth == PageViewFragment.this.pageWidth
							&& pageHeight == PageViewFragment.this.pageHeight) {
						if (isSortMode) {
							int width = vParams.getSmallWidth();
							int height = vParams.getSmallHeight();
							if (width > 0 && height > 0) {
								pageWidth = width;
								pageHeight = height;
							}
						} else {
							int width = vParams.getBigWidth();
							int height = vParams.getBigHeight();
							if (width > pageWidth && height > pageHeight) {
								pageWidth = width;
								pageHeight = height;
							}
						}
					}

					PageViewFragment.this.pageWidth = pageWidth;
					PageViewFragment.this.pageHeight = pageHeight;

					// Clears the gate so later layout passes are ignored, then has the handler
					// build the page at the new size.
					isObserver = false;
					getHandler().sendEmptyMessage(INIT_VIEW);
				}
			}
		};
		mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}

	/**
	 * Removes only the data entry; the delete dialog hides the matching views itself.
	 */
	private void deleteParagraphData(ParagraphData paragraph) {
		mPage.getParagraph().remove(paragraph);
	}

	/**
	 * 改变背景图片或背景颜色
	 * 
	 * @param backgroundLayout
	 * @param bitmap
	 */
	private void setBgImage(RelativeLayout backgroundLayout, Bitmap bitmap) {
		ImageView background = new ImageView(mContext);
		background.setFocusable(true);
		background.setFocusableInTouchMode(true);
		background.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		// Priority order: an explicit bitmap, then the page's background image URL, then its JSON
		// colour, then white.
		if (bitmap != null) {
			background.setImageBitmap(bitmap);
		} else if (mPage.getBgimage().length() > 0) {
			imageLoader.displayImage(mPage.getBgimage(), background, options);
		} else if (mPage.getBgcolor().length() > 0) {
			PageUtil.ARGBColor bgColor = PageUtil.getARGBColorFromJson(mPage.getBgcolor());
			background.setBackgroundColor(Color.argb(bgColor.alpha, bgColor.red, bgColor.green, bgColor.blue));
		} else {
			background.setBackgroundColor(Color.WHITE);
		}
		// The background is focusable and takes focus on touch, which takes focus away from a
		// paragraph and so hides its delete button. Returning false lets the event continue to
		// other handlers.
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus();
				return false;
			}
		});
		// Index 0 is kept for the background, so any existing first child is removed before the
		// new one goes in.
		if (backgroundLayout.getChildAt(0) != null) {
			backgroundLayout.removeViewAt(0);
		}
		backgroundLayout.addView(background, 0);
	}

	/**
	 * 设置图片素材
	 * 
	 * @param pictureLayout
	 * @param pictureData
	 * @param count
	 */
	private void setPicture(RelativeLayout pictureLayout, PictureData pictureData, int count) {
		count += 1;
		// 1：矩形，2：圆形，3~6：非正圆形
		int type = pictureData.type;
		// Type values other than 1 to 6 add nothing to the canvas.
		switch (type) {
		case 1:
			// 矩形图片
			drawRectPicture(pictureLayout, pictureData, count);
			break;
		case 2:
			// 圆形图片
			drawRoundPicture(pictureLayout, pictureData, count);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			// 圆弧图片
			drawIrrRoundPicture(pictureLayout, pictureData, count, type);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置模块素材
	 * 
	 * @param shapeLayout
	 * @param shapeData
	 */
	private void setShape(RelativeLayout shapeLayout, ShapeData shapeData) {
		int type = shapeData.type;// 0：图片 1：矩形
		// Data positions are fractions of the page: x1 of 0.25 on an 800 px canvas gives a left
		// margin of 200. Parsing throws NumberFormatException on text that is not a number.
		int startX = (int) (pageWidth * Double.parseDouble(shapeData.x1));
		int startY = (int) (pageHeight * Double.parseDouble(shapeData.y1));
		int width = (int) (pageWidth * Double.parseDouble(shapeData.w));
		int height = (int) (pageHeight * Double.parseDouble(shapeData.h));
		String picUrl = shapeData.picture;
		PageUtil.ARGBColor color = PageUtil.getARGBColorFromJson(shapeData.color);
		// 0：图片 1：矩形
		if (type == 0) {
			// An image shape with no picture URL adds no view; type values other than 0 and 1 add
			// nothing either.
			if (!StringUtils.isEmpty(picUrl)) {
				ImageView shape = new ImageView(mContext);
				shape.setFocusable(true);
				shape.setFocusableInTouchMode(true);
				imageLoader.displayImage(picUrl, shape, options);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = startX;
				params.topMargin = startY;
				shapeLayout.addView(shape, params);
			}
		} else if (type == 1) {
			ImageView shape = new ImageView(mContext);
			shape.setFocusable(true);
			shape.setFocusableInTouchMode(true);
			shape.setBackgroundColor(Color.argb(color.alpha, color.red, color.green, color.blue));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.leftMargin = startX;
			params.topMargin = startY;
			shapeLayout.addView(shape, params);
		}
	}

	/**
	 * 矩形图片
	 * 
	 * @param pictureLayout
	 * @param pictureData
	 * @param count
	 */
	private void drawRectPicture(RelativeLayout pictureLayout, PictureData pictureData, final int count) {
		final String pageName = mPage.getName();
		// Frame position and size come from the page fractions; the picture view inside is sized
		// to the same width and height.
		final int startX = (int) (pageWidth * Double.parseDouble(pictureData.x1));
		final int startY = (int) (pageHeight * Double.parseDouble(pictureData.y1));
		final int width = (int) (pageWidth * Double.parseDouble(pictureData.w));
		final int height = (int) (pageHeight * Double.parseDouble(pictureData.h));
		final int degree = pictureData.degree;
		final int borderWidth = pictureData.bw;
		PageUtil.ARGBColor borderColor = null;
		// The border colour is parsed only when a border is drawn; with zero width it stays null
		// and is never read.
		if (borderWidth > 0)
			borderColor = PageUtil.getARGBColorFromJson(pictureData.bc);
		final PictureData picture = pictureData;

		final RelativeLayout relativeLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.leftMargin = startX;
		layoutParams.topMargin = startY;
		pictureLayout.addView(relativeLayout, layoutParams);

		final AdvancedImageView picImageView = new AdvancedImageView(mContext);
		String url = picture.url;
		// An empty URL leaves the frame blank; otherwise a suffix built from the frame size by
		// ImageUtils is appended before loading.
		if (url.length() > 0) {
			url = url + ImageUtils.getCustomImageUrl(width, height);
			imageLoader.displayImage(url, picImageView, options);
		}
		if (borderWidth > 0) {
			picImageView.setBorderWidth(borderWidth);
			picImageView.setBorderColor(Color.argb(borderColor.alpha, borderColor.red, borderColor.green,
					borderColor.blue));
		}

		relativeLayout.addView(picImageView, new RelativeLayout.LayoutParams(width, height));

		// Rotation is set on the frame, so the picture and its change button rotate together.
		if (degree != 0)
			relativeLayout.setRotation(degree);

		// Edit controls and touch handling are added only outside sort mode.
		if (!isSortMode) {
			// 图片框
			// 修改按钮
			final Button changeImage = new Button(mContext);
			changeImage.setBackgroundResource(R.drawable.btn_add_pic);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(MainUtils.dip2px(22),
					MainUtils.dip2px(22));
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// 该页的修改按钮向内偏移
			if (!StringUtils.isEmpty(pageName) && pageName.equals("骑单车去旅行")) {
				// For the page with this exact name, the change button is moved 50 dp in from the
				// top-right corner.
				layoutParams2.topMargin = MainUtils.dip2px(50);
				layoutParams2.rightMargin = MainUtils.dip2px(50);
			}
			relativeLayout.addView(changeImage, layoutParams2);
			// The same 25 px is subtracted from both recorded y values, so it has no effect on the
			// tap test below.
			relativeLayout.setOnTouchListener(new View.OnTouchListener() {

				private float StartX, StartY;
				private float x, y;
				private boolean touchControl = true;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					x = event.getRawX();
					y = event.getRawY() - 25;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// While a paragraph holds focus and this frame does not, the first press
						// only takes focus (and clears paragraph focus), and its release is not
						// treated as a tap.
						if (v.isFocused() || !isParagraphFocused)
							touchControl = true;
						else {
							v.requestFocus();
							touchControl = false;
						}

						StartX = x;
						StartY = y;
						break;
					case MotionEvent.ACTION_UP:
						try {
							// A release within 1.5 px of the press on both axes counts as a tap
							// and opens the picture chooser; returning true makes sure the frame
							// receives the release.
							if (Math.abs(x - StartX) < 1.5 && Math.abs(y - StartY) < 1.5 && touchControl)
								selectChangePic(picture, picImageView, width, height);
						} catch (Exception e) {

						}
						break;
					}
					return true;
				}
			});
			changeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectChangePic(picture, picImageView, width, height);
				}
			});
		}

	}

	/**
	 * 正圆形图片
	 * 
	 * @param pictureLayout
	 * @param pictureData
	 * @param count
	 */
	private void drawRoundPicture(RelativeLayout pictureLayout, PictureData pictureData, final int count) {
		int startX = (int) (pageWidth * Double.parseDouble(pictureData.x1));
		int startY = (int) (pageHeight * Double.parseDouble(pictureData.y1));
		int width = (int) (pageWidth * Double.parseDouble(pictureData.w));
		int height = (int) (pageHeight * Double.parseDouble(pictureData.h));
		// Round pictures use a square of the smaller side: 300 by 200 gives a 200 by 200 frame,
		// though the chooser still gets the original 300 by 200.
		int size = Math.min(width, height);
		final int _width = width, _height = height;
		final PictureData pictureData1 = pictureData;

		final RelativeLayout relativeLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
		layoutParams.leftMargin = startX;
		layoutParams.topMargin = startY;
		pictureLayout.addView(relativeLayout, layoutParams);

		final PageRoundImageView picImageView = new PageRoundImageView(mContext, 2);
		String url = pictureData1.url;
		if (url.length() > 0) {
			url = url + ImageUtils.getCustomImageUrl(size, size);
			imageLoader.displayImage(url, picImageView, options);
		}

		relativeLayout.addView(picImageView, new RelativeLayout.LayoutParams(size, size));

		if (!isSortMode) {
			// 图片框
			// 修改按钮
			final TextView changeImage = new TextView(mContext);
			changeImage.setBackgroundResource(R.drawable.btn_add_pic);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(MainUtils.dip2px(22),
					MainUtils.dip2px(22));
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			relativeLayout.addView(changeImage, layoutParams2);

			relativeLayout.setOnTouchListener(new View.OnTouchListener() {

				private float StartX, StartY;
				private float x, y;
				private boolean touchControl = true;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					x = event.getRawX();
					y = event.getRawY() - 25;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (v.isFocused() || !isParagraphFocused)
							touchControl = true;
						else {
							v.requestFocus();
							touchControl = false;
						}

						StartX = x;
						StartY = y;
						break;
					case MotionEvent.ACTION_UP:
						try {
							if (Math.abs(x - StartX) < 1.5 && Math.abs(y - StartY) < 1.5 && touchControl)
								selectChangePic(pictureData1, picImageView, _width, _height);
						} catch (Exception e) {

						}
						break;
					}
					return true;
				}
			});
			changeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectChangePic(pictureData1, picImageView, _width, _height);
				}
			});
		}
	}

	/**
	 * 非正圆形图片
	 * 
	 * @param pictureLayout
	 * @param pictureData
	 * @param count
	 */
	private void drawIrrRoundPicture(RelativeLayout pictureLayout, PictureData pictureData, final int count, int type) {
		int startX = (int) (pageWidth * Double.parseDouble(pictureData.x1));
		int startY = (int) (pageHeight * Double.parseDouble(pictureData.y1));
		int width = (int) (pageWidth * Double.parseDouble(pictureData.w));
		int height = (int) (pageHeight * Double.parseDouble(pictureData.h));
		int size = 0;
		// Types 3 and 4 request an image of max(width, 2 x height), types 5 and 6 max(2 x width,
		// height); for 300 by 200 and type 3 that is 400, while the frame stays 300 by 200.
		switch (type) {
		case 3:
		case 4:
			size = Math.max(width, height * 2);
			break;
		case 5:
		case 6:
			size = Math.max(width * 2, height);
			break;
		}
		final int _width = width, _height = height;
		final PictureData pictureData1 = pictureData;

		final RelativeLayout relativeLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.leftMargin = startX;
		layoutParams.topMargin = startY;
		pictureLayout.addView(relativeLayout, layoutParams);

		final PageRoundImageView picImageView = new PageRoundImageView(mContext, type);
		String url = pictureData1.url;
		if (url.length() > 0) {
			url = url + ImageUtils.getCustomImageUrl(size, size);
			imageLoader.displayImage(url, picImageView, options);
		}

		relativeLayout.addView(picImageView, new RelativeLayout.LayoutParams(width, height));

		if (!isSortMode) {
			// 图片框
			// 修改按钮
			final TextView changeImage = new TextView(mContext);
			changeImage.setBackgroundResource(R.drawable.btn_add_pic);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(MainUtils.dip2px(22),
					MainUtils.dip2px(22));
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			relativeLayout.addView(changeImage, layoutParams2);

			relativeLayout.setOnTouchListener(new View.OnTouchListener() {

				private float StartX, StartY;
				private float x, y;
				private boolean touchControl = true;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					x = event.getRawX();
					y = event.getRawY() - 25;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (v.isFocused() || !isParagraphFocused)
							touchControl = true;
						else {
							v.requestFocus();
							touchControl = false;
						}

						StartX = x;
						StartY = y;
						break;
					case MotionEvent.ACTION_UP:
						try {
							if (Math.abs(x - StartX) < 1.5 && Math.abs(y - StartY) < 1.5 && touchControl)
								selectChangePic(pictureData1, picImageView, _width, _height);
						} catch (Exception e) {

						}
						break;
					}
					return true;
				}
			});
			changeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectChangePic(pictureData1, picImageView, _width, _height);
				}
			});
		}
	}

	/**
	 * 设置艺术字
	 * 
	 * @param paragraphLayout
	 * @param paragraphData
	 */
	private void setParagraph(RelativeLayout paragraphLayout, final ParagraphData paragraphData) {
		final int degree = paragraphData.degree;
		// Text position and size come from the paragraph's page fractions; the image URL always
		// gets the size suffix, with no check for an empty URL.
		int startX = (int) (pageWidth * Double.parseDouble(paragraphData.x));
		int startY = (int) (pageHeight * Double.parseDouble(paragraphData.y));
		int width = (int) (pageWidth * Double.parseDouble(paragraphData.w));
		int height = (int) (pageHeight * Double.parseDouble(paragraphData.h));
		String url1 = paragraphData.url1;
		url1 = url1 + ImageUtils.getCustomImageUrl(width, height);
		final ImageView paragraph = new ImageView(mContext);
		paragraph.setScaleType(ImageView.ScaleType.FIT_XY);
		imageLoader.displayImage(url1, paragraph, options);
		int _width = width, _height = height;
		int _startX = startX, _startY = startY;
		final int padding = MainUtils.dip2px(5);
		final MoveRelativeLayout paragraphLayout1 = new MoveRelativeLayout(mContext);
		paragraphLayout1.setBackgroundResource(R.drawable.sharp_text_longclick);
		paragraphLayout1.setFocusable(true);
		paragraphLayout1.setFocusableInTouchMode(true);
		// 添加border
		if (degree == 0) {
			// Unrotated text is widened by dip2px(10) and shifted left by dip2px(5), giving equal
			// border padding on both sides; rotated text is padded vertically instead. If
			// dip2px(5) is 10, a 200 px wide paragraph at x 100 becomes 220 wide at x 90.
			_width = _width + MainUtils.dip2px(10);
			_startX -= padding;
		} else {
			_height = _height + MainUtils.dip2px(10);
			_startY -= padding;
		}

		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(_width, _height);
		layoutParams1.leftMargin = _startX;
		layoutParams1.topMargin = _startY;
		paragraphLayout.addView(paragraphLayout1, layoutParams1);

		// The text image keeps its data size and sits centred inside the padded wrapper.
		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(width, height);
		layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
		paragraphLayout1.addView(paragraph, layoutParams3);

		if (!isSortMode) {
			// 删除按钮
			final int startX1 = startX, startY1 = startY;
			// The delete button is 30 dp, centred on the paragraph's top-left corner, and lives in
			// the canvas rather than the wrapper; the wrapper's tag points to it so the drag code
			// can move it.
			final Button delete = new Button(mContext);
			delete.setBackgroundResource(R.drawable.delete_special);
			layoutParams3 = new RelativeLayout.LayoutParams(MainUtils.dip2px(30), MainUtils.dip2px(30));
			layoutParams3.leftMargin = startX1 - MainUtils.dip2px(15);
			layoutParams3.topMargin = startY1 - MainUtils.dip2px(15);
			paragraphLayout.addView(delete, layoutParams3);
			paragraphLayout1.setTag(delete);
			delete.setVisibility(View.GONE);

			// Confirming hides the wrapper and button and removes the paragraph from the page
			// data; the views stay in the hierarchy.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.save_setting_hint);
					builder.setMessage(R.string.conform_delete);
					builder.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									paragraphLayout1.setVisibility(View.GONE);
									delete.setVisibility(View.GONE);
									deleteParagraphData(paragraphData);
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.cancel), null);
					builder.create().show();
				}
			});
			// Focus on the wrapper shows the delete button and sets the flag that picture frames
			// check.
			paragraphLayout1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						delete.setVisibility(View.VISIBLE);
						isParagraphFocused = true;
					} else {
						delete.setVisibility(View.GONE);
						isParagraphFocused = false;
					}
				}
			});

			paragraphLayout1.setOnTouchListener(new View.OnTouchListener() {
				// justClick marks a press that only gave focus; that gesture neither drags nor
				// opens the popup, and it is reset on release.
				boolean justClick = false;
				int lastX, lastY;
				private float StartX, StartY;
				private float x, y;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					x = event.getRawX();
					y = event.getRawY() - 25;
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (!v.isFocused())
							justClick = true;
						v.requestFocus();
						StartX = x;
						StartY = y;
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						// Dragging moves the wrapper by the raw finger delta and clamps it to the
						// canvas: with left at 750 and width 100 on an 800 px page, right 850 is
						// cut to 800 and left becomes 700.
						if (v.isFocused() && !justClick) {
							int dx = (int) event.getRawX() - lastX;
							int dy = (int) event.getRawY() - lastY;
							int left = v.getLeft() + dx;
							int top = v.getTop() + dy;
							int right = v.getRight() + dx;
							int bottom = v.getBottom() + dy;
							if (left < 0) {
								left = 0;
								right = left + v.getWidth();
							}
							if (right > pageWidth) {
								right = pageWidth;
								left = right - v.getWidth();
							}
							if (top < 0) {
								top = 0;
								bottom = top + v.getHeight();
							}
							if (bottom > pageHeight) {
								bottom = pageHeight;
								top = bottom - v.getHeight();
							}
							((MoveRelativeLayout) v).setMoveEvent(left, top, right, bottom);
							// The padding added at creation is added back before the new position
							// is written to the data, so a later rebuild places the text where it
							// was dropped.
							if (degree == 0) {
								paragraphData.x = PageUtil.getFormatPropNumber(left + padding, pageWidth);
								paragraphData.y = PageUtil.getFormatPropNumber(top, pageHeight);
							} else {
								paragraphData.x = PageUtil.getFormatPropNumber(left, pageWidth);
								paragraphData.y = PageUtil.getFormatPropNumber(top + padding, pageHeight);
							}
							// layout() moves the delete button at once, and the updated margins
							// keep it in place on the next layout pass.
							Button btn = (Button) v.getTag();
							btn.layout(left, top, left + btn.getWidth(), top + btn.getHeight());
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
							layoutParams.leftMargin = left - MainUtils.dip2px(15);
							layoutParams.topMargin = top - MainUtils.dip2px(15);
							btn.setLayoutParams(layoutParams);
							lastX = (int) event.getRawX();
							lastY = (int) event.getRawY();
						}
						break;
					case MotionEvent.ACTION_UP:
						// A release within 1.5 px of the press on an already focused paragraph
						// whose image has loaded opens the text settings popup.
						if (Math.abs(x - StartX) < 1.5 && Math.abs(y - StartY) < 1.5 && v.isFocused() && !justClick) {
							if (paragraph.getDrawable() != null)
								selectChangeParagraph(paragraphData, paragraphLayout1, paragraph, startX1, startY1);
						}
						justClick = false;
						break;
					}
					return true;
				}
			});
		}
	}

	private void selectChangeParagraph(final ParagraphData paragraphData, final RelativeLayout backLayout,
			final ImageView paragraphImageView, final int startX1, final int startY1) {
		// The popup spans MainUtils.wWidth and sits at the bottom left of the root view; it edits
		// paragraphData directly.
		final SetTextParamsPopup textPopup = new SetTextParamsPopup(mContext, paragraphData, mView);
		textPopup.setWidth(MainUtils.wWidth);
		textPopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		textPopup.showAtLocation(mView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		textPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Only when the popup reports a change are the wrapper and image resized from the
				// new data, using the same padding rule as setParagraph, the image reloaded
				// through REFRESH_PARAGRAPH, and the edit marked as a draft.
				if (textPopup.isRefresh()) {
					refresh_paragraph_url = paragraphData.url1;
					int width = (int) (pageWidth * Double.parseDouble(paragraphData.w));
					int height = (int) (pageHeight * Double.parseDouble(paragraphData.h));
					int startX = (int) (pageWidth * Double.parseDouble(paragraphData.x));
					int startY = (int) (pageHeight * Double.parseDouble(paragraphData.y));
					int _width = width, _height = height;
					int degree = paragraphData.degree;
					// 添加border
					if (degree == 0) {
						_width = _width + MainUtils.dip2px(10);
						startX -= MainUtils.dip2px(5);
					} else {
						_height = _height + MainUtils.dip2px(10);
						startY -= MainUtils.dip2px(5);
					}
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_width, _height);
					layoutParams.leftMargin = startX;
					layoutParams.topMargin = startY;
					backLayout.setLayoutParams(layoutParams);

					RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(width, height);
					layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
					paragraphImageView.setLayoutParams(layoutParams3);
					// 更新图片
					getHandler().sendMessage(getHandler().obtainMessage(REFRESH_PARAGRAPH, paragraphImageView));

					// 重设是草稿
					mContext.draft = true;
				}
			}
		});
	}

	private void selectChangePic(PictureData picture, ImageView picImageView, int width, int height) {
		// Page types 2, 3 and 4 hand off to the activity's multi-picture event; any other type
		// opens the single-picture chooser for this frame at its data size.
		if (mPage.getPagetype() == 2 || mPage.getPagetype() == 3 || mPage.getPagetype() == 4) {
			((MagazineEditActivity) getActivity()).getHandler().sendEmptyMessage(MagazineEditActivity.EVENT_MULTPICTURE);
		} else {
			((MagazineEditActivity) getActivity()).selectPicture(picture, picImageView, options, width, height);
		}
	}

	@Override
	public View getNextView() {
		View nextView = null;
		// Moves to the next page by index, points mPage at it, updates the activity and its title,
		// and returns the cached or newly built view; on the last page it returns null and keeps
		// mPage.
		int currentItem = mPage.getIndex();
		if (currentItem < getMagazinePageList().size() - 1) {
			currentItem++;
			mPage = getMagazinePageList().get(currentItem);

			// 刷新当前杂志内容参数
			((MagazineEditActivity) getActivity()).setPageData(mPage);
			((MagazineEditActivity) getActivity()).getHandler().sendEmptyMessage(MagazineEditActivity.EVENT_REFRESHTITLE);

			// fragment中内容的view
			nextView = creatView(mPage.getView());
		}
		return nextView;
	}

	@Override
	public View getPreviousView() {
		View previousView = null;
		int currentItem = mPage.getIndex();
		// Mirrors getNextView: it steps back one page unless the index is already 0, in which case
		// it returns null.
		if (currentItem > 0) {
			currentItem--;
			mPage = getMagazinePageList().get(currentItem);

			// 刷新当前杂志内容参数
			((MagazineEditActivity) getActivity()).setPageData(mPage);
			((MagazineEditActivity) getActivity()).getHandler().sendEmptyMessage(MagazineEditActivity.EVENT_REFRESHTITLE);

			// fragment中内容的view
			previousView = creatView(mPage.getView());
		}
		return previousView;
	}

}
