/*
 * Shows the magazines of one album as horizontally paged three-column grids and lets the album
 * title be renamed. onCreate reads the album id, title, uid and isfromcenter from the extras,
 * builds the views, then requests the album's magazines. The REQUEST_ALBUM_MAGAZINE reply rebuilds
 * the pages in getScrollLayoutView. Tapping the dialog background runs backAndChanged, which
 * closes the dialog, warns, or sends the new title through AlbumUpdateHandler.
 */
package com.bravilin.ui.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lz.R;
import com.lz.social.model.CollectItem;
import com.lz.social.mine.PageControlView;
import com.lz.social.mine.ScrollLayout;
import com.bravilin.BaseActivity;
import com.bravilin.ui.adapter.mycenter.AlbumMagaPageAdapter;
import com.bravilin.ui.handler.AlbumMagazineHandler;
import com.bravilin.ui.handler.AlbumUpdateHandler;
import com.bravilin.ui.handler.BaseHandler.IRequestCallBack;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.StringUtils;

import java.util.List;

public class AlbumsDialogActivity extends BaseActivity{
	
	private static final int REQUEST_UPDATE_ALBUM = 1 ;
	private static final int REQUEST_ALBUM_MAGAZINE = 2 ;
	public static final int RESULT_ADD_MAGAZINE = 1 ;
	private RelativeLayout m_dialog_background;
	private EditText m_edittitle;
	private PageControlView mPageControl;
	private ScrollLayout mScrollLayout;
	
	private String m_albumid = "";
	private String m_title = "";
	private String m_uid = "";
	
	/**
	 * Decides whether the title can be edited and how many grid pages are built; it stays false
	 * unless the extras set it.
	 */
	private boolean isfromcenter = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_dialog_view);
		
		getIntentData();
		initView();
		
		getAlbumMagazineData();
	}
	
	private void getIntentData() {
		if(getIntent().getExtras() != null) {
			m_albumid = getIntent().getExtras().getString("albumid");
			m_title = getIntent().getExtras().getString("album");
			m_uid = getIntent().getExtras().getString("uid");
			isfromcenter = getIntent().getExtras().getBoolean("isfromcenter");
			
		}
	}
	
	private void getScrollLayoutView(List<CollectItem> collectlist) {
		
		// Old pages and indicators are cleared first, because this runs again whenever the album
		// is reloaded.
		mScrollLayout.removeAllViews();
		mPageControl.removeAllViewsInLayout();
		int size = 0;
		// Nine items fill a page. From the center an extra page is always counted: 9 items give
		// 9/9+1 = 2 pages and 0 items give 1. Otherwise 9 items give 1 page, 10 give 2, and 0 give
		// none.
		if(isfromcenter)
			size = collectlist.size() / 9 + 1;
		else {
			if(collectlist.size() > 0)
				size = (collectlist.size() - 1) / 9 + 1;
		}
		for (int i = 0; i < size; i++) {
			GridView gridview = new GridView(AlbumsDialogActivity.this);
			// Each page's adapter gets the whole list plus its 1-based page number and the album
			// id.
			gridview.setAdapter(new AlbumMagaPageAdapter(AlbumsDialogActivity.this, collectlist, mScrollLayout, i + 1, isfromcenter,m_albumid));
			gridview.setNumColumns(3);
			mScrollLayout.addView(gridview);
		}
		// Binding happens after all pages are added, so the page control sees the final set.
		mPageControl.bindScrollLayout(mScrollLayout);
	}
	
	private void getAlbumMagazineData() {
		showProgress();
		Bundle bundle = new Bundle();
		bundle.putString("albumid", m_albumid);
		final AlbumMagazineHandler handler = new AlbumMagazineHandler();
		handler.request(this, bundle, new IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_ALBUM_MAGAZINE, handler));
			}
		});
	}
	private void updateAlbum(String title) {
		showProgress();
		Bundle bundle = new Bundle();
		bundle.putString("albumid", m_albumid);
		bundle.putString("name", title);
		final AlbumUpdateHandler handler = new AlbumUpdateHandler();
		handler.request(AlbumsDialogActivity.this, bundle,new IRequestCallBack() {
			
			@Override
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_UPDATE_ALBUM, handler));
			}
		});
	}
	
	private void initView() {
		m_dialog_background = (RelativeLayout)findViewById(R.id.dialog_background);
		m_edittitle = (EditText)findViewById(R.id.title);
		mScrollLayout = (ScrollLayout)findViewById(R.id.ScrollLayoutTest);
		mPageControl = (PageControlView)findViewById(R.id.pageControl);
		m_edittitle.setText(m_title);
		// Outside the center the title cannot be focused, so backAndChanged finds it unchanged and
		// just finishes, unless the title is empty.
		if(!isfromcenter) {
			m_edittitle.setFocusable(false);
			m_edittitle.setFocusableInTouchMode(false);
		}
		m_dialog_background.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				backAndChanged();
			}
		});
	}
	
	@Override
	protected void handlerMessage(Message msg) {
		dismissDialog();
		Object obj = null;
		switch (msg.what) {
		case REQUEST_ALBUM_MAGAZINE:
			obj = msg.obj;
			AlbumMagazineHandler handler = (AlbumMagazineHandler)obj;
			if (StringUtils.isEmpty(handler.getErrorMsg())) {
				List<CollectItem> collectlist = handler.getUserVmookList();
				getScrollLayoutView(collectlist);
			} else {
				DialogUtils.showLongToast(AlbumsDialogActivity.this, handler.getErrorMsg());
			}
			break ;
		case REQUEST_UPDATE_ALBUM:
			obj = msg.obj;
			AlbumUpdateHandler updatehandler = (AlbumUpdateHandler)obj;
			if (StringUtils.isEmpty(updatehandler.getErrorMsg())) {
				String result = updatehandler.getResult();
				// A reply with no error still counts as a failure unless the result is "ok" in any
				// letter case; on failure the dialog stays open.
				if(result.equalsIgnoreCase("ok")) {
					DialogUtils.showShortToast(AlbumsDialogActivity.this, "修改成功!");
					Bundle bundle = updatehandler.getBundle();
					Intent intent = new Intent();
					intent.putExtras(bundle);
					// The caller gets the handler's bundle as result extras under
					// RESULT_FIRST_USER, not RESULT_OK.
					setResult(RESULT_FIRST_USER, intent);
					finish();
				} else {
					DialogUtils.showShortToast(AlbumsDialogActivity.this, "修改失败!");
				}
				
			} else {
				DialogUtils.showLongToast(AlbumsDialogActivity.this, updatehandler.getErrorMsg());
			}
			break ;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK reloads the album's magazines, which rebuilds every page.
		if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				getAlbumMagazineData();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void backAndChanged() {
		String title = m_edittitle.getText().toString();
		// An empty title is refused with a toast and the dialog stays open; an unchanged title
		// closes without any request.
		if(title.length() > 0) {
			if(!title.equals(m_title)) {
				updateAlbum(title);
			} else {
				finish();
			}
		} else {
			DialogUtils.showShortToast(AlbumsDialogActivity.this, "标题不能为空!");
		}
	}
}
