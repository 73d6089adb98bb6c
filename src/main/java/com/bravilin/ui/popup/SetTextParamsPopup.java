/*
 * Shows a popup over an activity for editing one ParagraphData: its text, font, color and
 * animation style, picked from a grid under three tabs. The text box keeps each line within the
 * paragraph's row limit. A TextWatcher mirrors every edit into a shadow string in which inserted
 * wrap breaks are "\r\n" and typed breaks "\n", then rewraps it, writes it back and restores the
 * caret. Text edits and new picks raise a version counter, and on OK a changed version sends the
 * text and style to a server request whose url, width and height are written into the paragraph on
 * success. A global layout listener on the host view spots the soft keyboard by the view shrinking
 * and lifts the popup, and dismiss removes that listener.
 */
package com.bravilin.ui.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.R;
import com.bravilin.data.magazine.ParagraphData;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineFontPngHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.PageConstants;
import com.bravilin.util.PageUtil;
import com.bravilin.util.StringUtils;
import com.bravilin.view.RoundColorImageView;

public class SetTextParamsPopup extends PopupWindow {
	/**
	 * REQUEST_PREVIEW is the message code posted when the server request finishes; REFRESH_IMAGE
	 * is both a message code and the status passed to that request.
	 */
	private static final int STATUS_OK = 2;
	private static final int REQUEST_PREVIEW = 1;
	private static final int REFRESH_IMAGE = 2;
	
	private static final int INDEX_FONT = 1;
	private static final int INDEX_COLOR = 2;
	private static final int INDEX_ANIMATION = 3;
	
	/**
	 * Lets the anonymous listeners reach this popup, since inside them "this" is the listener.
	 */
	private PopupWindow instance;
	private Context mContext;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private View mView;
	private ParagraphData paragraph;
	private int currentWidth;
	private int currentHeight;
	private String selectFont;
	private String selectColor;
	private String currentUrl;
	private int selectAniType;
	
	/**
	 * The font tab is selected when the popup opens.
	 */
	private int selectIndex = 1;
	private boolean isRefresh =false;
	/**
	 * version counts text edits and new picks; lastPreVersion holds the version at the last
	 * successful request, so OK needs a request only when version is higher.
	 */
	private int version = 0;
	private int lastPreVersion = 0;
	
	private View popLayout;
	private TextView m_btn_font;
	private TextView m_btn_color;
	private TextView m_btn_animation;
	private TextView m_btn_ok;
	private View m_view1;
	private View m_view2;
	private View m_view3;
	
	private EditText m_text_edit;
	private GridView m_gridView;
	private Dialog mDialog;
	private FontEditAdapter fontAdapter;
	private ColorEditAdapter colorAdapter;
	private AnimationEditAdapter animationAdapter;
	private HorizontalScrollView horizontal_scrollview;

	private Resources res;

	/**
	 * p_Context must be an Activity, because it is cast for the window, the toast and input method
	 * calls. ADJUST_RESIZE makes the activity layout shrink when the keyboard opens, and that
	 * shrink is what the layout listener measures on p_View.
	 */
	public SetTextParamsPopup(Context p_Context, ParagraphData p_paragraph, View p_View) {
		super(p_Context);
        ((Activity) p_Context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  
		
		instance = this;
        mContext = p_Context;
        mView = p_View;
        
		//初始化options
    	imageLoader = ImageLoader.getInstance();
    	options = new DisplayImageOptions.Builder()
    			.cacheInMemory(true)
    			.cacheOnDisk(true)
    			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.build();
        
        paragraph = p_paragraph;
        // paragraph.w and h are decimal strings giving size as a fraction of the page, e.g. "0.5"
        // with PAGE_WH[0] of 640 gives 320 px; a non-numeric string throws NumberFormatException.
        currentWidth = (int) (PageConstants.PAGE_WH[0] * Double.parseDouble(paragraph.w));
        currentHeight = (int) (PageConstants.PAGE_WH[1] * Double.parseDouble(paragraph.h));
        selectFont = p_paragraph.font;
        selectColor = p_paragraph.color;
        selectAniType = p_paragraph.style;
        currentUrl = p_paragraph.url1;
        res = mContext.getResources();

		// The text watcher must be attached before the setText below, so that setText seeds its
		// shadow string.
		inflateView();
		setSelection();
		m_text_edit.setText(StringUtils.removeReturnString(p_paragraph.txt));
		// The setText above already ran the watcher and raised version, so both counters restart
		// at 0 and an OK with no further change saves without a request.
		lastPreVersion = 0;
		version = 0;
	}

	/************************************** popoupWindow start **********************************************/
	private void inflateView() {
		popLayout = LayoutInflater.from(mContext).inflate(R.layout.popup_page_textedit, null);
		setContentView(popLayout);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(false);
		setFocusable(true);
		findViewById(popLayout);
	}
	
	private void findViewById(View view) {
		horizontal_scrollview = (HorizontalScrollView) view.findViewById(R.id.horizontal_scrollview);
		m_btn_font = (TextView) view.findViewById(R.id.btn_edit_font);
		m_btn_color = (TextView) view.findViewById(R.id.btn_edit_color);
		m_btn_animation = (TextView) view.findViewById(R.id.btn_edit_animation);
		m_btn_ok = (TextView) view.findViewById(R.id.btn_edit_ok);
		m_view1 = view.findViewById(R.id.view1);
		m_view2 = view.findViewById(R.id.view2);
		m_view3 = view.findViewById(R.id.view3);
		m_text_edit = (EditText) view.findViewById(R.id.et_magazine_textedit);
		m_gridView = (GridView) view.findViewById(R.id.gridview);
		
		m_btn_ok.setOnClickListener(clickListener);
		m_btn_font.setOnTouchListener(touchListener);
		m_btn_color.setOnTouchListener(touchListener);
		m_btn_animation.setOnTouchListener(touchListener);
		
		m_text_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			int x;
			int y;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the text box hides the keyboard and puts the tab strip and popup back in
				// place.
				if(!hasFocus) {
					toggleSoftInputMethod();
					horizontal_scrollview.setVisibility(View.VISIBLE);
					instance.update(0, 0, -1, -1);
					isInputShow = false;
				}
			}

		});
		// The listener is kept in a field so that dismiss can detach it from mView, which outlives
		// the popup.
		mView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int y = mView.getMeasuredHeight();
				int heightDiff = lastY - y;
				// A drop of more than 100 px from the last measured height counts as the keyboard
				// opening; lastY of 0 skips the very first layout pass.
				if (heightDiff > 100 && lastY != 0) {
					horizontal_scrollview.setVisibility(View.GONE);
					// Width and height of -1 keep the popup's size; only its y offset moves by the
					// shrink.
					instance.update(0,heightDiff, -1, -1);
					isInputShow = true;
				}else if(isInputShow){
					horizontal_scrollview.setVisibility(View.VISIBLE);
					instance.update(0,0, -1, -1);
					isInputShow = false;
				}
				lastY = y;
			}
		});
		try {
			m_text_edit.addTextChangedListener(new TextWatcher() {
				String lastSpecText = null;
				boolean isChanged = false; //每两次onTextChanged只处理一次
				boolean isFirst = true; //第一次打开不处理afterTxetChanged函数
				int _count;
				int location; //编辑后的光标位置

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					version++;
					// Each user edit is handled, and the setText in afterTextChanged then fires
					// onTextChanged once more, which flips the flag back to false, so that nested
					// change is not mirrored again.
					isChanged = !isChanged;
					_count = count;
					
					if(isChanged) {
						// The first change comes from the constructor's setText; clearing the flag
						// keeps it from being treated as a user edit.
						if(isFirst) {
							isChanged = false;
						}
						if(lastSpecText == null) {
							// Every newline in the initial text is recorded as a soft break.
							lastSpecText = s.toString().replaceAll("\n", "\r\n");
						}
						else if(count > 0) {
							if(before > 0) { // typed over a selection: the replaced characters go first
								lastSpecText = getRemoveModifyEditText(lastSpecText,start,before);
							}
							// The characters just inserted; the caret then sits after them.
							String addedText = s.toString().substring(start, start + count);
							lastSpecText = getAddModifyEditText(lastSpecText,addedText,start);
							location = start + count;
						}
						else if(before > 0) {
							lastSpecText = getRemoveModifyEditText(lastSpecText,start,before);
							location = start;
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(!isFirst) {
						// A user edit: rewrap the shadow string and push it back with "\r"
						// removed, so soft breaks show as plain newlines.
						if(isChanged) {
							lastSpecText = getFormatEditText(lastSpecText,
									paragraph.rowmax > 0 ? paragraph.rowmax : paragraph.max,
									location,_count);
							m_text_edit.setText(lastSpecText.replaceAll("\r", ""));
						}else{
							// Here the caret is placed after the rewrap; location plus
							// cursorDiffCount equals the box position found by getFormatEditText,
							// and an out-of-range value falls back to the end of the text.
							int index = location+cursorDiffCount;
							if(index>=0&&index < s.length())
								Selection.setSelection(s, index);
							else
								Selection.setSelection(s, s.length());
						}
					}else {
						isFirst = false;
					}
				}
			});
		}catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 获取指定位置(含)之前的换行符数
	 */
	private int getEnterNumber(String txt, int index) {
		int count = 0;
		// For "a\nb\n" and index 1 it returns 1; an index past the end counts the whole string.
		for(int i=0; i<=index; i++) {
			if(i >= txt.length())
				break;
			if(txt.charAt(i) == '\n')
				count++;
		}
		return count;
	}
	
	public String getAddModifyEditText(String s,String addText,int index) {
		// "\r\n" is turned into the single char "\f", so indexes match the EditText, where each
		// break is one char, before it is turned back.
		String ss = s.replaceAll("\r\n", "\f");
		return (ss.substring(0, index) + addText + ss.substring(index)).replaceAll("\f", "\r\n");
	}
	public String getRemoveModifyEditText(String s,int index,int count) {
		String ss = s.replaceAll("\r\n", "\f");
		return (ss.substring(0,index) + ss.substring(index + count)).replaceAll("\f", "\r\n");
	}
	
	private OnGlobalLayoutListener layoutListener;
	/**
	 * lastY is the height of mView at the last layout pass and stays 0 until the first pass.
	 */
	private int lastY = 0;
	private boolean onlayout = false;
	private int layoutCount = 0;
	private boolean isInputShow = false;
	/**
	 * Set by getFormatEditText and read by afterTextChanged on the following pass of the watcher.
	 */
	private int cursorDiffCount = 0;
	/**
	 * maxLength must be above zero; start is the caret position in the EditText after the edit.
	 */
	public String getFormatEditText(String s,int maxLength,int start,int count) {
		/*
		 * 格式化文本框内容
		 */
		boolean lastChar = false;
		
		if(s.endsWith("\n")) {
			lastChar = true;
		}
		int num = 0;
		// Counts the trailing '\n' chars, because split below drops trailing empty strings and
		// they are appended again at the end.
		for(int i = s.length() - 1; i>= 0;i--) {
			if(s.charAt(i) == '\n') {
				num++;
			}else {
				break;
			}
		}
		
		//Chars before the caret, soft breaks not counted
		String oldText = s.replaceAll("\r\n", "\f");
		int target = start;
		for(int i = 0; i < start && i < oldText.length(); i++) {
			if(oldText.charAt(i) == '\f')
				target--;
		}
		
		StringBuffer sb = new StringBuffer();
		// Removing the soft breaks rejoins wrapped lines, and splitting on the remaining "\n"
		// gives one piece for each typed paragraph.
		String temp = s.replaceAll("\r\n", "");
		String[] ss = temp.split("\n");
		for(int i = 0; i < ss.length; i++) {
			// Number of chunks, rounded up: with maxLength 4, "abcdef" gives (6-1)/4+1 = 2, i.e.
			// "abcd" and "ef"; an empty line gives (-1)/4+1 = 1 empty chunk.
			int index = (ss[i].length() - 1) / maxLength + 1;
			String[] sss = new String[index] ;
			for(int j = 0;j < index;j++) {
				if(ss[i].length() >= ((j+1) * maxLength)) {
					sss[j] = ss[i].substring(j * maxLength, (j + 1)* maxLength);
				}else{
					sss[j] = ss[i].substring(j * maxLength,ss[i].length());
				}
				if(j != 0) {
					// Chunks of one paragraph are joined by soft breaks, and paragraphs by a hard
					// break below.
					sb.append("\r\n");
				}
				sb.append(sss[j]);
			}
			if(i != ss.length - 1) {
				sb.append("\n");
			}
		}
		if(lastChar) {
			for(int i = 0; i < num;i++) {
				sb.append("\n");
			}
		}
		String newText = sb.toString().replaceAll("\r\n", "\f");
		int caret = 0;
		// Walks the new text until as many non-"\f" chars as before the caret have passed. With
		// maxLength 4 and "abcde" typed at the end (start 5), the new text is "abcd\fe", the walk
		// stops at 6, and cursorDiffCount becomes 1.
		for(int n = 0; n < target && caret < newText.length(); caret++) {
			if(newText.charAt(caret) != '\f')
				n++;
		}
		// Box position in the new text after the same number of non-soft-break chars, minus the
		// edit position. afterTextChanged adds this to the caret position. Example: if
		// reformatting adds one break before the caret, the caret moves one place further.
		cursorDiffCount = caret - start;
		return sb.toString();
	}
	
	/************************************** popoupWindow end **********************************************/
	
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.btn_edit_font:
					// Pulling focus onto the tab takes it from the text box where the tab can take
					// focus, and the box's focus listener then hides the keyboard.
					m_btn_font.requestFocus();
					if(selectIndex != INDEX_FONT) {
						selectIndex = INDEX_FONT;
						setSelection();
					}
					break;
				case R.id.btn_edit_color:
					m_btn_color.requestFocus();
					if(selectIndex != INDEX_COLOR) {
						selectIndex = INDEX_COLOR;
						setSelection();
					}
					break;
				case R.id.btn_edit_animation:
					m_btn_animation.requestFocus();
					if(selectIndex != INDEX_ANIMATION) {
						selectIndex = INDEX_ANIMATION;
						setSelection();
					}
			}
			// Returning false lets normal touch handling go on.
			return false;
		}
	};

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_edit_ok:
					// With unsent changes a request is made, and the paragraph is then written in
					// the message handler. Otherwise the pending values are copied straight in.
					if(version > lastPreVersion)
						setPreViewRequest(REFRESH_IMAGE);
					else{
						paragraph.txt = m_text_edit.getText().toString();
						paragraph.font = selectFont;
						paragraph.color = selectColor;
						paragraph.style = selectAniType;
						paragraph.url1 = currentUrl;
						// Width and height go back as proportions of the page size, the inverse of
						// the constructor's multiplication.
						paragraph.w = PageUtil.getFormatPropNumber(currentWidth, PageConstants.PAGE_WH[0]);
						paragraph.h = PageUtil.getFormatPropNumber(currentHeight, PageConstants.PAGE_WH[1]);
						
						isRefresh = true;
						dismiss();
					}
					break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void setSelection() {
		clearSelection();
		setSelectionView();

		// Each adapter is built once and reused, so its highlighted cell is kept when the user
		// switches tabs.
		switch (selectIndex) {
			case INDEX_FONT:
				setFontAdapter();
				setFontGridViewParams();
				break;
			case INDEX_COLOR:
				setColorAdapter();
				setColorGridViewParams(PageConstants.pageColorArray.length);
				break;
			case INDEX_ANIMATION:
				setAnimationAdapter();
				setAniGridViewParams(PageConstants.pageAnimationArray.length);
				break;
		}
	}

	private void clearSelection() {
		m_btn_font.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_btn_color.setTextColor(res.getColor(R.color.square_tab_unselected));
		m_btn_animation.setTextColor(res.getColor(R.color.square_tab_unselected));
		
		m_view1.setBackgroundColor(res.getColor(R.color.white));
		m_view2.setBackgroundColor(res.getColor(R.color.white));
		m_view3.setBackgroundColor(res.getColor(R.color.white));
	}

	private void setSelectionView() {
		switch (selectIndex) {
			case INDEX_FONT:
				m_btn_font.setTextColor(res.getColor(R.color.square_tab_selected));
				m_view1.setBackgroundColor(res.getColor(R.color.square_tab_selected));
				break;
			case INDEX_COLOR:
				m_btn_color.setTextColor(res.getColor(R.color.square_tab_selected));
				m_view2.setBackgroundColor(res.getColor(R.color.square_tab_selected));
				break;
			case INDEX_ANIMATION:
				m_btn_animation.setTextColor(res.getColor(R.color.square_tab_selected));
				m_view3.setBackgroundColor(res.getColor(R.color.square_tab_selected));
				break;
		}
	}

	private void setFontAdapter() {
		int position = getSelectPositionByFont();
		if (fontAdapter == null)
			fontAdapter = new FontEditAdapter(position);
		m_gridView.setAdapter(fontAdapter);
	}
	
	private void setColorAdapter() {
		if (colorAdapter == null)
			colorAdapter = new ColorEditAdapter();
		m_gridView.setAdapter(colorAdapter);
	}
	
	private void setAnimationAdapter() {
		if (animationAdapter == null)
			animationAdapter = new AnimationEditAdapter();
		m_gridView.setAdapter(animationAdapter);
	}
	
	private void setFontGridViewParams() {
		float dp = MainUtils.getDevicePer();
		int editWidth = MainUtils.wWidth / 3;
		// Three columns, each a third of the screen width.
		m_gridView.setLayoutParams(new LinearLayout.LayoutParams(MainUtils.wWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_gridView.setColumnWidth(editWidth);
		m_gridView.setVerticalSpacing((int) (15 * dp));
		m_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		m_gridView.setNumColumns(3);
	}
	
	private void setColorGridViewParams(int length) {
		float dp = MainUtils.getDevicePer();
		// Each of the length/2 columns takes 60 dp (40 column plus 20 spacing), giving two rows;
		// 10 colors give 5 columns and 300 dp.
		m_gridView.setLayoutParams(new LinearLayout.LayoutParams((int) (60 * length * dp / 2), LinearLayout.LayoutParams.WRAP_CONTENT));
		m_gridView.setColumnWidth((int) (40 * dp));
		m_gridView.setHorizontalSpacing((int) (20 * dp));
		m_gridView.setVerticalSpacing((int) (5 * dp));
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		m_gridView.setNumColumns(length / 2);
	}
	
	private void setAniGridViewParams(int length) {
		float dp = MainUtils.getDevicePer();
		// 75 dp is the 60 dp column plus 15 dp spacing for each column.
		int columnStep = 75;
		m_gridView.setLayoutParams(new LinearLayout.LayoutParams((int) (columnStep * length * dp / 2), LinearLayout.LayoutParams.WRAP_CONTENT));
		m_gridView.setColumnWidth((int) (60 * dp));
		m_gridView.setHorizontalSpacing((int) (15 * dp));
		m_gridView.setVerticalSpacing((int) (15 * dp));
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		m_gridView.setNumColumns(length / 2);
	}
	
	/**
	 * 合成图片，给后台发网络请求
	 */
	private void setPreViewRequest(int status) {
		//关闭输入法
		((InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_text_edit.getWindowToken(),0);
		
        showProgress(mContext);
		final MagazineFontPngHandler handler = new MagazineFontPngHandler();
		String txt = StringUtils.formatPageEditText(m_text_edit.getText().toString());
        Bundle args = new Bundle();
        args.putString("txt", txt);
        args.putString("font", selectFont);
        args.putInt("type", paragraph.type);
        args.putInt("size", paragraph.size);
        args.putString("color", selectColor);
        args.putInt("degree", paragraph.degree);
        args.putInt("align", paragraph.align);
        args.putInt("rowmax", paragraph.rowmax > 0 ? paragraph.rowmax : paragraph.max);
        args.putInt("reqver", 4200);
        
		// The callback may run off the UI thread, so the result is posted to mHandler, which was
		// created with this popup.
		handler.request(mContext, args, new BaseHandler.IRequestCallBack(){
			@Override
			public void doingCallBack() {
				mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PREVIEW, handler));
			}

		}, status);
	}

    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message closes the progress dialog first.
			dismissDialog();
			switch(msg.what) {
			case REQUEST_PREVIEW:
				MagazineFontPngHandler handler = (MagazineFontPngHandler)msg.obj;
				String errMsg = handler.getErrorMsg();
				// On an error message the popup stays open and lastPreVersion is unchanged, so the
				// next OK asks again.
				if (!StringUtils.isEmpty(errMsg)) {
					DialogUtils.showLongToast((Activity) mContext, errMsg);
					return;
				}
				// Marks the current edits as already sent.
				lastPreVersion = version;
				
				//后台服务器重新生成的图片
				currentWidth = handler.getWidth();
				currentHeight = handler.getHeight();
				
				paragraph.txt = m_text_edit.getText().toString();
				paragraph.font = selectFont;
				paragraph.color = selectColor;
				paragraph.style = selectAniType;
				paragraph.url1 = handler.getUrl();
				paragraph.w = PageUtil.getFormatPropNumber(currentWidth, PageConstants.PAGE_WH[0]);
				paragraph.h = PageUtil.getFormatPropNumber(currentHeight, PageConstants.PAGE_WH[1]);
				
				isRefresh = true;
				dismiss();
				break;
			case REFRESH_IMAGE:
				
				// A REFRESH_IMAGE message carries the url in obj and the size in arg1 and arg2; it
				// only updates the pending values and leaves the popup open.
				currentUrl = (String) msg.obj;//生成的图片url
				currentWidth = msg.arg1;//分配到的宽度
				currentHeight = msg.arg2;//分配到的高度
				break;
			}
			
		};
	};
	
	public void dismissDialog() {
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	public void showProgress(Context context) {
		// Each call creates a new dialog, and mDialog keeps only the latest one for dismissDialog.
		mDialog = new AlertDialog.Builder(context).create();
		mDialog.show();
	    mDialog.setContentView(R.layout.dialog_loading_process);
	}
	
	private int getSelectPositionByFont() {
		int position = 0;
		// Returns -1 when no font is set or none matches; matching is case-insensitive against
		// each entry's value.
		if(selectFont==null||selectFont.length()<=0) return -1;
		for (int i=0;i<PageConstants.pageFontArray.length;i++) {
			if(selectFont.equalsIgnoreCase(PageConstants.pageFontArray[i].getValue())) {
				position=i;
				return position;
			}
		}
		return -1;
	}
	
	class FontEditAdapter extends BaseAdapter {
		/**
		 * Index of the highlighted cell, taken from the paragraph's font; -1 highlights none.
		 */
		private int selectPosition;
		
		public FontEditAdapter(int position) {
			this.selectPosition = position;
		}
		
		@Override
		public int getCount() {
			return PageConstants.pageFontArray.length;
		}

		@Override
		public PageConstants.PageFont getItem(int arg0) {
			return PageConstants.pageFontArray[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ImageView tv_tab = null;
			if (convertView == null) {
				tv_tab = new ImageView(mContext);
			} else {
				tv_tab = (ImageView) convertView;
			}
			
			final int picId = getItem(position).getPicId();
			final int picClickId = getItem(position).getPicClickId();
			if(selectPosition == position) {
				tv_tab.setImageResource(picClickId);
			}else {
				tv_tab.setImageResource(picId);
			}
			
			tv_tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(selectPosition != position) {
						// Clears the old cell via parent.getChildAt, which relies on the child
						// index being the same as the adapter position.
						if(selectPosition>=0)((ImageView) parent.getChildAt(selectPosition)).setImageResource(getItem(selectPosition).getPicId());
						((ImageView) arg0).setImageResource(picClickId);
						
						selectPosition = position;
						selectFont = getItem(position).getValue();
						// A new pick counts as a change, so OK will request a new image.
						version++;
					}
				}
			});
			return tv_tab;
		}
		
	}
	
	class ColorEditAdapter extends BaseAdapter {
		/**
		 * Color and animation grids start with no highlighted cell, even when the paragraph
		 * already has a value.
		 */
		private int selectPosition = -1;
		
		@Override
		public int getCount() {
			return PageConstants.pageColorArray.length;
		}

		@Override
		public PageConstants.PageColor getItem(int arg0) {
			return PageConstants.pageColorArray[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			RoundColorImageView riv = null;
			if (convertView == null) {
				int size = (int) (30 * MainUtils.getDevicePer());
				riv = new RoundColorImageView(mContext,getItem(position).getColorId(),size);
			} else {
				riv = (RoundColorImageView) convertView;
			}
			
			if(selectPosition == position) {
				riv.setItemSelected(true);
			}else {
				riv.setItemSelected(false);
			}
			
			riv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(selectPosition != position) {
						if(selectPosition>=0)((RoundColorImageView) parent.getChildAt(selectPosition)).setItemSelected(false);
						
						RoundColorImageView view = (RoundColorImageView) arg0;
						// Only a cell that is not yet selected becomes the new pick.
						if(!view.getItemSelected()) {
							selectPosition = position;
							view.setItemSelected(true);
							
							selectColor = getItem(position).getValue();
							version++;
						}
					}
				}
			});
			
			return riv;
		}
		
	}
	
	class AnimationEditAdapter extends BaseAdapter {
		private int selectPosition = -1;
		
		@Override
		public int getCount() {
			return PageConstants.pageAnimationArray.length;
		}

		@Override
		public PageConstants.PageAnimation getItem(int arg0) {
			return PageConstants.pageAnimationArray[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			TextView tv_tab = null;
			if (convertView == null) {
				tv_tab = new TextView(mContext);
				tv_tab.setGravity(Gravity.CENTER);
				tv_tab.setSingleLine();
			} else {
				tv_tab = (TextView) convertView;
			}
			
			final String name = getItem(position).getName();
			if(selectPosition == position) {
				tv_tab.setTextColor(Color.RED);
			}else {
				tv_tab.setTextColor(Color.WHITE);
			}
			tv_tab.setText(name);
			
			tv_tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(selectPosition != position) {
						if(selectPosition>=0)((TextView) parent.getChildAt(selectPosition)).setTextColor(Color.WHITE);
						selectPosition = position;
						((TextView) arg0).setTextColor(Color.RED);
						selectAniType = getItem(position).getValue();
						version++;
					}
				}
			});
			
			return tv_tab;
		}
		
	}
	
	private void toggleSoftInputMethod() {
		// Hides the keyboard; a NullPointerException from the lookup or the hide is ignored so
		// dismissal goes on.
		try {
			((InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_text_edit.getWindowToken(),0);
		}catch(NullPointerException e) {}
	}
	
	@Override
    public void dismiss() {
		toggleSoftInputMethod();
		// Detaches the layout listener from mView so it stops moving the popup once it is gone.
		mView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.dismiss();
    }

	/**
	 * True only after the edits have been written into the paragraph, so a caller can check it
	 * after dismissal.
	 */
	public boolean isRefresh() {
		return isRefresh;
	}
	
}
