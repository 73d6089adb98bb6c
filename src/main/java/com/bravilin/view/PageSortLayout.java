/*
 * Shows a magazine's pages as a horizontal strip of thumbnails, built from a PageSortAdapter,
 * where each child is a LinearLayout whose first child ImageView carries the child's position as
 * its tag. A tap on a thumbnail makes that page current in the MagazineEditActivity, asks the
 * activity's handler to refresh, and opens a PageMenu to copy or delete the page. A long press
 * starts a system drag. Dropping onto another thumbnail moves both the view and the Page in the
 * magazine to that position, then renumbers every tag. The touch listener stores the touched view
 * in mDrapView, and the gesture listener's long press reads it. setAdapter must run before any
 * touch because it creates the gesture detector.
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

import com.bravilin.data.vo.Magazine;
import com.bravilin.data.vo.Page;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.adapter.magazine.PageSortAdapter;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PageSortLayout extends LinearLayout{
	private GestureDetector  mGestureDetector;
	private PageSortAdapter  adapter; 
	private MagazineEditActivity  activity; 
	private View             mDrapView;
	private PageMenu         mPopup = null;
	private Magazine         magazine;
	public PageSortLayout(Context context, AttributeSet attrs) {
		super(context , attrs);
		// The cast fails with ClassCastException unless this layout is created in a
		// MagazineEditActivity; the magazine is read only once, here.
		activity = (MagazineEditActivity) context;
		magazine = activity.getMagazine();
	}
	/**监听事件*/
	 private OnTouchListener mOnTouchListener   = new OnTouchListener(){
		    // One listener instance serves every thumbnail, so these fields carry the down point
		    // over to the following up event.
		    private float x,StartX;
		    private float y,StartY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Remembered so that DrapGestureListener.onLongPress knows which thumbnail to
				// drag.
				mDrapView = v;
				x = event.getRawX();
				y = event.getRawY()-25;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					StartX = x;
					StartY = y;			
					break;
				case MotionEvent.ACTION_UP:
					try {
						// Counts as a tap only if the up point is within 1.5 px of the down point
						// on both axes; down at (100,200) and up at (101,200.5) is a tap.
						if((Math.abs(x-StartX)<1.5)&&(Math.abs(y-StartY)<1.5)){
							ImageView imageView = (ImageView)((LinearLayout)mDrapView).getChildAt(0);
							// The tag is the thumbnail's current position, which is also the page
							// index in the magazine.
							int tag = (Integer)imageView.getTag();						
							activity.setPageData(magazine.getPage(tag));
							activity.getHandler().sendEmptyMessage(MagazineEditActivity.EVENT_REFRESHVIEW);
							//弹出菜单
							popupMenu(imageView, magazine.getPage(tag));
						}
					} catch (Exception e) {
						DialogUtils.showShortToast(activity, "操作失败（"+e.getMessage()+")");
					}
					break;
				default:
					break;
				}
				// Every event, the tap case included, goes to the detector so it can notice a long
				// press.
				return mGestureDetector.onTouchEvent(event);
			}
	 	};
	 	   
		private OnDragListener mOnDragListener = new OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {		
				switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED: //进入控件范围
					v.setAlpha(0.5f);					
					break;
				case DragEvent.ACTION_DRAG_EXITED://移到控件外面
					v.setAlpha(1f);
					break;
				case DragEvent.ACTION_DROP://进入落下
					// The dragged thumbnail, passed as local state by startDrag in onLongPress.
					View view = (View) event.getLocalState();
					try {
						// Removing and re-inserting at the target's index i puts the dragged view
						// in the target's slot. With [A,B,C,D] and A dropped on C (i=2), the strip
						// becomes [B,C,A,D], and removePage(0) plus insertPage(2) orders the pages
						// the same way.
						for (int i = 0; i < getChildCount(); i++) {
							if (getChildAt(i) == v) {
								removeView(view);
								addView(view, i);
								//重排page
								if(magazine!=null){
									ImageView image = (ImageView) ((LinearLayout)view).getChildAt(0);
									if(image.getTag()!=null){
										// The dragged view's tag still holds its old position
										// because tags are renumbered only after this loop.
										Page data = magazine.removePage((Integer)image.getTag());
										magazine.insertPage(i, data);
									}
								}
								break;
							}
						}
						//更新页码（tag）
						for (int i = 0; i < getChildCount(); i++) {
							((LinearLayout)getChildAt(i)).getChildAt(0).setTag(i);
						}
					} catch (Exception e) {
						DialogUtils.showShortToast(activity, "操作失败("+e.getMessage()+")");
					}					
					break;
                case DragEvent.ACTION_DRAG_ENDED:// 拖动完了（无论是否拖动到空间内）
                	v.setAlpha(1);
					break;					
				default:
					break;
				}
				// Returning true for every event keeps this view receiving the later drag events,
				// including the drop.
				return true;
			}
		};
		
		/**弹出菜单*/
		private void popupMenu(View v ,final Page page) {
			if(page!=null){
				// Closes any open menu so only one shows at a time.
				if (mPopup != null && mPopup.isShowing()) {
					mPopup.dismiss();
				}
				mPopup = new PageMenu(activity);
				mPopup.setData(v);
				mPopup.setIOnClickListener(new PageMenu.IOnClickListener() {
					@Override
					public void onClick(View v, PageMenu.ItemBean entity) {
						try {
							// Menu item id 1 deletes the page and id 0 copies it.
							if(entity.getId()==1){
								//删除
								if(magazine.getPages().size()>1){
									// The current page's index is captured before removal. If it
									// is still in range, the page now at that index becomes
									// current; otherwise the one before it does. Editing index 2
									// of 3 pages and deleting leaves 2 pages, so page 1 becomes
									// current.
									int index = activity.getPageData().getIndex();
									magazine.removePage(page.getIndex());
									adapter.removeObject(page.getIndex());
									activity.showPageSortView();
									if(index<magazine.getPages().size()){
										activity.setPageData(magazine.getPage(index));
									}else{
										activity.setPageData(magazine.getPage(index-1));
									}
									activity.getHandler().sendEmptyMessage(MagazineEditActivity.EVENT_REFRESHVIEW);
								}else{
									DialogUtils.showShortToast(activity, "最后一页不能删除");
								}
							}else if(entity.getId()==0){
								//复制
								Page copy = page.getCopy();
								// The copy is inserted at the original's index, and the returned
								// page supplies the thumbnail and index for the new adapter entry.
								Page insertPage = magazine.insertPage(page.getIndex(), copy);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("image", insertPage.getThumbnail());
								map.put("index", insertPage.getIndex());
								adapter.addObject(map);
								activity.showPageSortView();
								activity.setPageData(insertPage);
								activity.getHandler().sendEmptyMessage(MagazineEditActivity.EVENT_REFRESHVIEW);
							}									
						} catch (Exception e) {
							DialogUtils.showShortToast(activity, "操作失败("+e.getMessage()+")");
						}						
					}
				});
			}
		}
		
		
	    /**绑定事件*/
	    private  void bindDrapListener(View v) {
	  		if (v != null) {
				v.setOnTouchListener(mOnTouchListener);
				v.setOnDragListener(mOnDragListener);
			} 
		}
	  
	    /**设置适配器*/
	    public void setAdapter(PageSortAdapter pageSortAdapter) {
	    	this.adapter = pageSortAdapter;
	    	// Created here, and onTouch calls it for every event.
	    	mGestureDetector = new GestureDetector(activity, new DrapGestureListener());
	    	// Clears old thumbnails; each item view is built fresh with a null convertView and a
	    	// null parent.
	    	removeAllViews();
			for (int i = 0; i < adapter.getCount(); i++) {
				View view = adapter.getView(i, null, null);
				bindDrapListener(view);
				this.setOrientation(LinearLayout.HORIZONTAL);
		 		this.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			// Numbering happens after all views are added. This assumes every child is a
			// LinearLayout whose first child holds the tag.
			for (int i = 0; i < getChildCount(); i++) {
				((LinearLayout)getChildAt(i)).getChildAt(0).setTag(i);
			}
		} 
	    
	    /**拖动手势监听*/
	    private class DrapGestureListener extends GestureDetector.SimpleOnGestureListener{
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector tracking the gesture so onLongPress
				// can fire.
				return true;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
				// The clip is empty; the drop handler reads the dragged view from the local state
				// instead.
				ClipData data  = ClipData.newPlainText("", "");
				MyDragShadowBuilder builder = new MyDragShadowBuilder(mDrapView);
				mDrapView.startDrag(data, builder, mDrapView, 0);
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return super.onSingleTapConfirmed(e);
			}		    	
		}
		
	    /**拖动时的背景*/
	    private class MyDragShadowBuilder extends DragShadowBuilder {		 
	    	 /**
	    	  * A weak reference, so the shadow builder does not keep the thumbnail alive.
	    	  */
	    	 private final WeakReference<View> mView;
	    	 public MyDragShadowBuilder(View v) {
	    		 super(v);
	    		 mView = new WeakReference<View>(v); 
	    	 } 
	    	 @Override
	    	 public void onDrawShadow(final Canvas c) {
	    		 // Scales the drawing by 1.2 to fill the enlarged size given in
	    		 // onProvideShadowMetrics.
	    		 c.scale(1.2f, 1.2f);
	    		 super.onDrawShadow(c);	    		
	    	 }	    	
	    	 @Override
	    	 public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
	    		 final View view = mView.get();
	    		 if (view != null) {
	    			 // A 100x80 thumbnail gives a 120x96 shadow with its touch point at (60,48),
	    			 // centred under the finger.
	    			 shadowSize.set((int) (view.getWidth()* 1.2f), (int) (view.getHeight()* 1.2f));
	    			 shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
	    		 } else {
	    			 // If the view is gone, the size is left unset.
	    			 LogUtils.w("View", "Asked for drag thumb metrics but no view");
	    		 }
	    	 }
	     }
}
