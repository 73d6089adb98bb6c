/*
 * Shows the magazine editing menu with three actions (background music, effects and background
 * colour), each of which opens a full-screen sub-popup. Each sub-popup is built on its first click
 * and reused after that. When a sub-popup completes, its Bundle is forwarded to the activity
 * through handlerMessage with the matching EVENT_ code. While the music or effect popup has not
 * finished loading, a request is started whose callback posts a RESULT_ message to MenuHandler,
 * which then fills that popup. show must run before any click, because it loads the magazine and
 * page that the click handling reads.
 */
package com.bravilin.ui.popup;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.ActionPopupBase;
import com.bravilin.data.vo.Magazine;
import com.bravilin.data.vo.Page;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineMusicHandler;
import com.bravilin.ui.handler.MagazineResourceHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.MenuItemLayout;

public class MagazineMenuPopup extends ActionPopupBase {

	/**
	 * Message codes are sent by the request callbacks and matched only in
	 * MenuHandler.handleMessage.
	 */
	private static final int RESULT_MUSIC_DATA = 1050;
	private static final int RESULT_RESOURCE_DATA = 1051;

	private MagazineEditActivity context;

	private MenuHandler mHandler;

	private ViewGroup conentView;

	CoverSettingPopup coverPopup;
	private AddMusicPopup musicPopup;
	private AddEffectPopup effectPopup;
	private BackgroundColorPopup bgcolorPopup;
	private ModifyTitlePopup titlePopup;

	private MenuItemLayout ly_add_music;
	private MenuItemLayout ly_add_effect;
	private MenuItemLayout ly_bg_color;

	/**
	 * Both fields are refreshed from the activity on every show call, so clicks always act on the
	 * page that was current when the menu last opened.
	 */
	Magazine magazine;
	Page page;

	public MagazineMenuPopup(MagazineEditActivity context, View view) {
		super(view);
		this.context = context;
		onCreate();
	}

	/**
	 * One listener is shared by all three menu items, and the view id picks the action.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.magazine_menu_add_music:

				// The background music is passed in only when the popup is first built. Completed
				// choices reach the activity as message EVENT_ADDMUSIC carrying the popup's Bundle.
				if (musicPopup == null) {
					musicPopup = new AddMusicPopup(context,
							magazine.getBgMusic());
					musicPopup.setWidth(MainUtils.wWidth);
					musicPopup.setHeight(MainUtils.wHeight);
					musicPopup.setCompleteListener(new MyCompleteListener() {

						@Override
						public void onComplete(Object data) {
							Message msg = new Message();
							msg.what = MagazineEditActivity.EVENT_ADDMUSIC;
							msg.setData((Bundle) data);
							context.handlerMessage(msg);
						}
					});
				}

				// If the popup is not loaded, the request starts and the popup is shown at once
				// while still empty; MenuHandler fills it later. A loaded popup only reapplies its
				// music URL.
				if (!musicPopup.isLoadComplete()) {
					initMusicData();
				} else {
					musicPopup.setMusicUrl();
				}

				// 设置动画
				musicPopup.setAnimationStyle(R.style.popup_fade_style);
				// The popup is placed at the anchor's top-left with no offset and given
				// screen-size width and height, so it covers the window.
				musicPopup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0,
						0);

				break;

			case R.id.magazine_menu_add_effect:

				if (effectPopup == null) {
					effectPopup = new AddEffectPopup(context);
					effectPopup.setWidth(MainUtils.wWidth);
					effectPopup.setHeight(MainUtils.wHeight);
					effectPopup.setCompleteListener(new MyCompleteListener() {

						@Override
						public void onComplete(Object data) {
							Message msg = new Message();
							msg.what = MagazineEditActivity.EVENT_ADDEFFECT;
							msg.setData((Bundle) data);
							context.handlerMessage(msg);
						}
					});
				}

				// setEffect receives the page snapshot from the last show, so the effect selection
				// follows the page currently being edited.
				if (!effectPopup.isLoadComplete()) {
					initResourceData();
				} else {
					effectPopup.setEffect(page);
				}

				effectPopup.setAnimationStyle(R.style.popup_fade_style);
				effectPopup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP,
						0, 0);

				break;

			case R.id.magazine_menu_bg_color:

				if (bgcolorPopup == null) {
					bgcolorPopup = new BackgroundColorPopup(context);
					bgcolorPopup.setWidth(MainUtils.wWidth);
					bgcolorPopup.setHeight(MainUtils.wHeight);
					bgcolorPopup.setCompleteListener(new MyCompleteListener() {

						@Override
						public void onComplete(Object data) {
							Message msg = new Message();
							msg.what = MagazineEditActivity.EVENT_SETBG;
							msg.setData((Bundle) data);
							context.handlerMessage(msg);
						}
					});
				}
				// Unlike music, the colour is reset from the current page each time the popup
				// opens, not only when it is first built.
				bgcolorPopup.setColor(page.getBgcolor());

				bgcolorPopup.setAnimationStyle(R.style.popup_fade_style);
				bgcolorPopup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP,
						0, 0);

				break;

			default:
				break;
			}

			// dismiss runs after every click, even for ids that match no case, so only the
			// sub-popup stays on screen.
			dismiss();
		}
	};

	/**
	 * The callback does not touch the popup. It posts the request handler object through mHandler,
	 * so MenuHandler reads the result on the thread that created mHandler in onCreate.
	 */
	private void initMusicData() {
		final MagazineMusicHandler mmhandler = new MagazineMusicHandler();
		mmhandler.request(context, new Bundle(),
				new BaseHandler.IRequestCallBack() {

					@Override
					public void doingCallBack() {

						mHandler.sendMessage(mHandler.obtainMessage(
								RESULT_MUSIC_DATA, mmhandler));
					}
				});
	}

	private void initResourceData() {
		final MagazineResourceHandler mrhandler = new MagazineResourceHandler();
		mrhandler.request(context, new Bundle(),
				new BaseHandler.IRequestCallBack() {

					@Override
					public void doingCallBack() {

						mHandler.sendMessage(mHandler.obtainMessage(
								RESULT_RESOURCE_DATA, mrhandler));
					}
				});
	}

	private void initView() {
		ly_add_music = (MenuItemLayout) conentView
				.findViewById(R.id.magazine_menu_add_music);
		ly_add_effect = (MenuItemLayout) conentView
				.findViewById(R.id.magazine_menu_add_effect);
		ly_bg_color = (MenuItemLayout) conentView
				.findViewById(R.id.magazine_menu_bg_color);

		ly_add_music.setOnClickListener(clickListener);
		ly_add_effect.setOnClickListener(clickListener);
		ly_bg_color.setOnClickListener(clickListener);

	}

	public void coverDisplay() {
		coverPopup.setAnimationStyle(R.style.popup_fade_style);
		coverPopup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);
	}

	/**
	 * The URL is applied only when the cover popup reports isSeleted; otherwise the call has no
	 * effect.
	 */
	public void coverSelected(String url) {

		if (coverPopup.isSeleted()) {
			coverPopup.setUrl(url);
		}
	}

	/**
	 * This requires musicPopup to exist already, which happens only after the music item has been
	 * clicked at least once.
	 */
	public void localMusicSelected(Uri uri) {
		musicPopup.localMusicSelected(uri);
	}

	/**
	 * Each sub-popup reports its result through this listener, and the listeners here always cast
	 * the data to a Bundle.
	 */
	public interface MyCompleteListener {
		public void onComplete(Object data);
	}

	/**
	 * The constructor calls this after context is set, because the inflater is obtained from
	 * context.
	 */
	@Override
	protected void onCreate() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		conentView = (ViewGroup) inflater.inflate(
				R.layout.pop_magazine_edit_menu, null);
		setContentView(conentView);
		initView();
		mHandler = new MenuHandler();
	}

	public void show(int posx, int posy) {

		magazine = context.getMagazine();
		page = context.getPageData();

		// The colour item is hidden only when the page type is 1 and it has a background image.
		// For example, type 1 with an empty image, or any other type, keeps the item visible.
		if (page.getPagetype() == 1 && !ImageUtils2.isEmpty(page.getBgimage())) {
			ly_bg_color.setVisibility(View.GONE);
		} else {
			ly_bg_color.setVisibility(View.VISIBLE);
		}

		showInLeft(posx, posy);
	}

	/**
	 * A Handler built with no arguments is bound to the Looper of the creating thread, so the
	 * popup updates below run there.
	 */
	class MenuHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT_MUSIC_DATA:
				MagazineMusicHandler musicResult = (MagazineMusicHandler) msg.obj;
				// An empty error message means the request succeeded. The list is loaded first,
				// then the music URL is applied against the loaded data.
				if (StringUtils.isEmpty(musicResult.getErrorMsg())) {
					try {
						musicPopup.initData(musicResult.getMsg());
						musicPopup.setMusicUrl();
					} catch (Exception e) {

					}
				} else {
					DialogUtils.showLongToast(context, "在线音乐列表获取失败!");
				}
				break;
			case RESULT_RESOURCE_DATA:
				MagazineResourceHandler result = (MagazineResourceHandler) msg.obj;
				// On success the effect list is loaded and the effect for the page from the last
				// show is selected; on failure a long toast is shown.
				if (StringUtils.isEmpty(result.getErrorMsg())) {
					try {
						effectPopup.initData(result.getMsg());
						effectPopup.setEffect(page);
					} catch (Exception e) {
					}
				} else {
					DialogUtils.showLongToast(context, "资源列表获取失败!");
				}
				break;
			}
		}
	}
}
