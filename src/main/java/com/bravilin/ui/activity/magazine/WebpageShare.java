/*
 * Lets the user set a title, cover picture, theme tags and at most one activity tag for a magazine
 * passed in the launch intent, publishes it, and then posts its link to each share target the user
 * ticked. The intent extra "from" picks classic or dynamic mode and the matching layout. Tag lists
 * load on worker threads and return as handler messages that build tag buttons, and taps on those
 * buttons fill the hotTheme and hotActivity maps that publishing later reads. The cover picker
 * goes from gallery or camera to crop, then to an upload whose URL reaches the callback held by
 * the current popup. After a publish succeeds, handlerMessage walks the share targets one at a
 * time in the order circle, sina, zone, tencent, weixin, qq, each step queuing the next through
 * the handler, and the last step closes this screen and the editing screens through finishPub.
 */
package com.bravilin.ui.activity.magazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.google.gson.Gson;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.share.NetworkHelper;
import com.lz.view.ActionPopup;
import com.lz.view.ActionPopup.PopupItem;
import com.lz.view.ActionPopup.PopupItemClickListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.bravilin.BaseActivity;
import com.bravilin.data.magazine.classic.Activity;
import com.bravilin.data.magazine.classic.MagazineClassic;
import com.bravilin.data.vo.Magazine;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.magazine.classic.AddDifineTagDialog;
import com.bravilin.ui.activity.magazine.classic.MoreTagDialog;
import com.bravilin.view.RoundAngleImageView;
import com.bravilin.ui.activity.magazine.classic.WebpageEditActivity;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.fragment.mycenter.MagazineFragment;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.PublishClassicHandler;
import com.bravilin.ui.handler.PublishDynamicHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.ShareManager;
import com.bravilin.util.StringUtils;
import com.bravilin.util.UploadUtils;
import com.bravilin.util.VersionUtils;
import com.bravilin.view.GobackView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebpageShare extends BaseActivity{
	/**
	 * Message code posted when a cover upload fails; it carries the error text as msg.obj.
	 */
	private static final int REQUEST_CAMERA = 40033;
	
	/**
	 * Message codes for the six share steps; the values only need to be distinct, since the order
	 * of the chain comes from which code each step sends next.
	 */
	private static final int EVT_SHARE_TENCENT = 10011;
	private static final int EVT_SHARE_SINA = 10010;
	private static final int EVT_SHARE_CIRCLE = 10012;
	private static final int EVT_SHARE_ZONE = 10014;
	private static final int EVT_SHARE_WEIXIN = 10013;
	private static final int EVT_SHARE_QQ = 10015;
	/**
	 * Handler codes for tag data arriving from worker threads: the full theme list, the full
	 * activity list and the hot tag summary.
	 */
	private static final int EVT_THEME_TAG = 10002;
	private static final int EVT_ACTIVITY_TAG = 10003;
	private static final int EVT_HOT_TAG = 10001;
	/**
	 * Handler codes posted when a publish request for the dynamic or classic magazine completes;
	 * msg.obj is the request handler, which holds either the magazine URL or an error text.
	 */
	private static final int REQUEST_DYNAMIC = 1102;
	private static final int REQUEST_CLASSIC = 1103;
	public static WebpagePreview activityPreview;
	public static WebpageEditActivity claasicEdit;
	
	/**
	 * The popup from the latest cover choice; onActivityResult and uploadPicture read its
	 * callback, so replacing it changes where the uploaded picture URL goes.
	 */
	private ActionPopup mPopup = null;
	/**
	 * Token fetched right before each upload; its base string is put in front of the file name to
	 * form the picture URL.
	 */
	private UploadUtils.UploadToken upload_token = null;
	
	private GobackView btn_back;		// 返回按钮
	private GobackView btn_send;		// 发送按钮
	private TextView titleView;
	
	private CheckBox btn_agree;			// 点选按钮
	private TextView text_agree;		// 阅读微杂志发布协议相关
	
	private RoundAngleImageView magazine_cover;	// 微杂志封面
	private EditText titleEdit;					// 微杂志标题
	
	private ImageView sina_icon;
	private ImageView qzone_icon;
	private ImageView tencent_icon;
	private ImageView qq_icon;
	private ImageView weixin_icon;
	private ImageView circle_icon;
	
	/**
	 * Title and cover URL used in the share texts and share images; set in onCreate and, for a
	 * dynamic magazine, taken again from the magazine after publishing.
	 */
	private String title = "";
	private String cover = "";
	
	/**
	 * Link of the published magazine returned by the publish handler; every share step posts this
	 * link.
	 */
	private String magazineURL = null;
	/**
	 * Raw JSON from the hot tag request: an object whose "theme" array holds tag names and whose
	 * "activity" array holds objects with "name" and "aid".
	 */
	private String tagInfo;						// 热门标签信息
    private String tagDefineName = "";			// 自定义标签内容
    /**
     * Set when a publish reply arrives and cleared by the qq step; while it is true, the first
     * back or close press only shows a toast.
     */
    private boolean sharing = false;
    /**
     * One flag per share target, set when its step first runs, so a repeated message for the same
     * step does nothing.
     */
    private boolean sina_shared = false;
    private boolean qq_shared = false;
    private boolean weixin_shared = false;
    private boolean circle_shared = false;
    private boolean zone_shared = false;
    private boolean tencent_shared = false;
    /**
     * Count of back and close presses, shared by resultBack and finishPub and never reset; only
     * the first press can be held back by sharing.
     */
    private int exit_counts = 0;
    /**
     * Activity id taken from EZApplication.sessionId at start; the activity button whose aid
     * equals it is preselected in initTagLay.
     */
    private String activityId = null;			// 参与的活动id
	
    private TextView wei_share_tag_hotchannel;	// 热门标签
    private TextView more_theme_tv;				// 更多热门主题 
    private TextView more_activity_tv;			// 更多热门活动
    private Button tag_define_button;			// 自定义标签
    private LinearLayout hot_theme_lay;			// 热门主题标签布局
    private LinearLayout hot_activity_lay;		// 热门活动标签布局
    private LinearLayout moreLinearlayout;		// 更多热门内容布局
    /**
     * Selected theme tags keyed by button text; the value is the button's String tag, which is the
     * tag sent on publish. buttonListener refuses a new selection once it holds 5 entries.
     */
    private HashMap<String, String> hotTheme;			// 选择的主题标签
    /**
     * Selected activity keyed by button text, with {aid, name} as the value; buttonListener
     * refuses a new one while it holds an entry.
     */
    private HashMap<String, String[]> hotActivity;		// 选择的活动标签（只能选1个）
    
    private Magazine magazineDynamic;			// 动态微杂志
    private MagazineClassic magazineClassic;	// 经典微杂志
    
    private LinearLayout layout_cover;			// 微杂志封面布局
    
    private DisplayImageOptions options;

    private int screenWidth;				// 屏幕宽度
    
    private AddDifineTagDialog defineTagDialog;	// 自定义标签布局

	/**
	 * Tags and activities already on the magazine; initTagLay selects the matching hot buttons and
	 * removes each match from these lists.
	 */
	List<String> selectedTags = null;
	List<Activity> selectedActivity = null;
	
	
	/**
	 * Runs on the UI thread for every message posted by worker threads, request callbacks and
	 * share callbacks. It builds the tag dialogs, handles publish replies and drives the share
	 * chain.
	 */
	@Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
        case EVT_THEME_TAG:
        	// msg.obj is the JSON array text from the theme request; a JSONException from
        	// setMoreTag ends as a toast and no dialog.
        	String startData1 = (String) msg.obj;
			try {
				if (moreLinearlayout != null) {
					moreLinearlayout.removeAllViews();
				}
				moreLinearlayout = setMoreTag("theme",startData1);
				MoreTagDialog popDialog = new MoreTagDialog(WebpageShare.this,moreLinearlayout,"#热门主题#");
				// The dialog's buttons use buttonListener and the same hotTheme map as the page,
				// so on dismiss each button in hot_theme_lay is re-marked from hotTheme, keyed by
				// its text, to show choices made inside the dialog.
				popDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						for (int i = 0; i < hot_theme_lay.getChildCount(); i++) {
							Button button = (Button)hot_theme_lay.getChildAt(i);
							if (hotTheme.containsKey(button.getText().toString())) {
								((Button) hot_theme_lay.getChildAt(i)).setSelected(true);
								((Button) hot_theme_lay.getChildAt(i)).setTextColor(0xffc11924);	
							} else {
								((Button) hot_theme_lay.getChildAt(i)).setSelected(false);
								((Button) hot_theme_lay.getChildAt(i)).setTextColor(0xff6f7172);
							}
						}
					}
				});
				// The dialog is anchored top-left and placed below the cover: y is 10 dp plus 39
				// dp plus the cover layout height, read from the current layout at the moment of
				// showing.
				Window window = popDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				window.setGravity(Gravity.TOP | Gravity.LEFT);
				int mTop = (int) ImageUtils2.dpToPx(WebpageShare.this, 33 + 6) + layout_cover.getHeight();
				lp.x = 0; // 新位置X坐标
				lp.y = (int) ImageUtils2.dpToPx(WebpageShare.this, 10) + mTop; // 新位置Y坐标
				window.setAttributes(lp);
				popDialog.show();

			} catch (JSONException e) {
				DialogUtils.showShortToast(this, "主题标签选择失败");
				e.printStackTrace();
			}
        	break;
        case EVT_ACTIVITY_TAG:
        	String startData = (String) msg.obj;
			if (moreLinearlayout != null) {
				moreLinearlayout.removeAllViews();
			}

			try {
				if (moreLinearlayout != null) {
					moreLinearlayout.removeAllViews();
				}
				moreLinearlayout = setMoreTag("activity",startData);
				MoreTagDialog popDialog = new MoreTagDialog(WebpageShare.this,moreLinearlayout,"#热门活动#");
				popDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						for (int i = 0; i < hot_activity_lay.getChildCount(); i++) {
							Button button = (Button)hot_activity_lay.getChildAt(i);
							if (hotActivity.containsKey(button.getText().toString())) {
								((Button) hot_activity_lay.getChildAt(i)).setSelected(true);
								((Button) hot_activity_lay.getChildAt(i)).setTextColor(0xffc11924);	
							} else {
								((Button) hot_activity_lay.getChildAt(i)).setSelected(false);
								((Button) hot_activity_lay.getChildAt(i)).setTextColor(0xff6f7172);
							}
						}
					}
				});
				Window window = popDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				window.setGravity(Gravity.TOP | Gravity.LEFT);
				// The activity dialog sits lower than the theme dialog, below the cover, the hot
				// channel label, the theme button row and the more-theme link, with gaps of 39,
				// 10, 5, 4 and 5 dp between them.
				int mTop = (int) ImageUtils2.dpToPx(WebpageShare.this, 33 + 6) + layout_cover.getHeight() + 
						(int) ImageUtils2.dpToPx(WebpageShare.this, 10) + wei_share_tag_hotchannel.getHeight() + 
						(int) ImageUtils2.dpToPx(WebpageShare.this, 5) + hot_theme_lay.getHeight() + 
						(int) ImageUtils2.dpToPx(WebpageShare.this, 4) + more_theme_tv.getHeight() + 
						(int) ImageUtils2.dpToPx(WebpageShare.this, 5);
				lp.x = 0; // 新位置X坐标
				lp.y = mTop; // 新位置Y坐标
				window.setAttributes(lp);
				popDialog.show();
			} catch (JSONException e) {
				DialogUtils.showShortToast(this, "活动标签选择失败");
				e.printStackTrace();
			}
			break;
        case EVT_HOT_TAG:
        	// tagInfo was filled by the worker thread started in onCreate before this message was
        	// posted.
        	initTagLay();
        	break;
		case REQUEST_DYNAMIC:
			// sharing is set before the error check, so it becomes true after any publish reply,
			// successful or not.
			sharing = true;
			
			PublishDynamicHandler dmHandler = (PublishDynamicHandler) msg.obj;
			if (!StringUtils.isEmpty(dmHandler.getErrorMsg())) {
				DialogUtils.showShortToast(WebpageShare.this, dmHandler.getErrorMsg());
			} else {
				// For a dynamic magazine the share title and cover come from the magazine object,
				// which publishDynamic filled from the title box and the picture choice.
				title = magazineDynamic.getTitle();
				magazineURL = dmHandler.getUrl();
				cover = magazineDynamic.getCover();
				// Success starts the share chain at the circle step after 100 ms.
				getHandler().sendEmptyMessageDelayed(EVT_SHARE_CIRCLE, 100);
			}
			break;
		case REQUEST_CLASSIC:
			sharing = true;
			
			PublishClassicHandler cfHandler = (PublishClassicHandler) msg.obj;
			if (!StringUtils.isEmpty(cfHandler.getErrorMsg())) {
				DialogUtils.showShortToast(WebpageShare.this, cfHandler.getErrorMsg());
			} else {
				// Classic mode keeps the title and cover read in onCreate, with the title possibly
				// defaulted in publishClassic, so only the URL is taken here.
				magazineURL = cfHandler.getUrl();
				getHandler().sendEmptyMessageDelayed(EVT_SHARE_CIRCLE, 100);
			}
			
			break;
        case EVT_SHARE_WEIXIN:
        	// Each step runs once. An icon carrying a tag means the user ticked that target: the
        	// share is made and the next step is queued from the share callback. Otherwise the
        	// next step follows after 100 ms.
        	if (!weixin_shared) {
        		weixin_shared = true;
        		
        		// The description is the title box text, or the title when the box is empty; the
        		// image is the cover URL with a fixed suffix appended.
        		if (weixin_icon.getTag() != null) {
        			
    				// 微信好友分享
    				ShareManager.getInstance().shareToWeixin(WebpageShare.this, title,
    						getDescription1(titleEdit.getText().toString()), magazineURL,
    						cover + "?imageView2/2/w/160", new ShareManager.ShareCallback() {
    							public void onComplete(SHARE_MEDIA share_media, int code) {
    								if (code == 200) {
    									DialogUtils.showShortToast(WebpageShare.this, "微信好友分享成功");
    								} else {
    									DialogUtils.showShortToast(WebpageShare.this, "微信好友分享失败");
    								}
    								// weixin is followed by qq, the last step of the chain.
    								getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_QQ), 1000);
    							}
    						});
        		} else {
        			getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_QQ), 100);
        		}
        	}
        	break;
        case EVT_SHARE_QQ:
        	if (!qq_shared) {
        		qq_shared = true;
        		
        		if (qq_icon.getTag() != null) {
        			
        			// 分享给QQ好友
    				ShareManager.getInstance().shareToQQ(WebpageShare.this, title,
    						getDescription1(titleEdit.getText().toString()), magazineURL,
    						cover + "?imageView2/2/w/160", new ShareManager.ShareCallback() {
    							public void onComplete(SHARE_MEDIA share_media, int code) {
    								if (code == 200) {
    									DialogUtils.showShortToast(WebpageShare.this, "QQ好友分享成功");
    								} else {
    									DialogUtils.showShortToast(WebpageShare.this, "QQ好友分享失败");
    								}
    								
    								// The qq step ends the chain whether or not qq was ticked.
    								// sharing is cleared before finishPub, so the close is not
    								// held back by the sharing guard.
    								sharing = false;
    								
    								finishPub();
    							}
    						});
        		} else {
    				sharing = false;
    				
    				finishPub();
        		}
        	}
        	break;
        case EVT_SHARE_CIRCLE:
        	// circle is the first step after publishing. It clears the session activity id and
        	// turns the send button into a close button. resultBack later checks that button's
        	// text id to tell that publishing already happened.
        	EZApplication.sessionId = null;
        	
			btn_send.setBtnIds(R.drawable.share_unclick, R.drawable.share_click, R.string.exif_flash_0);
			btn_send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finishPub();
				}
			});
			
        	if (!circle_shared) {
        		circle_shared = true;
        		
        		if (circle_icon.getTag() != null) {
        			
    				// 分享到微信朋友圈
    				ShareManager.getInstance().shareToCircle(WebpageShare.this, title,
    						getDescription1(titleEdit.getText().toString()), magazineURL,
    						cover + "?imageView2/2/w/160", new ShareManager.ShareCallback() {
    							public void onComplete(SHARE_MEDIA share_media, int code) {
    								if (code == 200) {
    									DialogUtils.showShortToast(WebpageShare.this, "微信朋友圈分享成功");
    								} else {
    									DialogUtils.showShortToast(WebpageShare.this, "微信朋友圈分享失败");
    								}
    								// circle is followed by sina, queued 1000 ms after the share
    								// result.
    								getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_SINA), 1000);
    							}
    						});
        		} else {
        			getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_SINA), 100);
        		}
        	}
        	break;
        case EVT_SHARE_SINA:
        	if (!sina_shared) {
        		sina_shared = true;
        		
        		if (sina_icon.getTag() != null) {
        			
        			// 新浪微博分享
        			ShareManager.getInstance().shareToSina(WebpageShare.this, title,
        					getDescription2(titleEdit.getText().toString()), magazineURL,
        					cover + "?imageView2/2/w/320", new ShareManager.ShareCallback() {
        						public void onComplete(SHARE_MEDIA share_media, int code) {
        							if (code == 200) {
        								DialogUtils.showShortToast(WebpageShare.this, "新浪微博分享成功");
        							} else {
        								DialogUtils.showShortToast(WebpageShare.this, "新浪微博分享失败");
        							}
        							// Unlike the other ticked steps, sina queues zone at once,
        							// with no delay.
        							getHandler().sendEmptyMessage(EVT_SHARE_ZONE);
        						}
        					});
        		} else {
        			getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_ZONE), 100);
        		}
        	}
        	break;
        case EVT_SHARE_ZONE:
        	if (!zone_shared) {
        		zone_shared = true;
        		
        		if (qzone_icon.getTag() != null) {
        			
                    // QQ空间分享
                     ShareManager.getInstance().shareToZone(WebpageShare.this, title,
                    		 getDescription1(titleEdit.getText().toString()), magazineURL,
                    		 cover + "?imageView2/2/w/160", new ShareManager.ShareCallback() {
                    		 	public void onComplete(SHARE_MEDIA share_media, int code) {
                    		 		if (code == 200) {
                    		 			DialogUtils.showShortToast(WebpageShare.this, "QQ空间分享成功");
                    		 		} else {
                    		 			DialogUtils.showShortToast(WebpageShare.this, "QQ空间分享失败");
                    		 		}
                    		 		// zone is followed by tencent, which is followed by weixin.
                    		 		getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_TENCENT), 1000);
                    			}
                         });
        		} else {
        			getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_TENCENT), 100);
        		}
        	}
        	break;
        case EVT_SHARE_TENCENT:
        	if (!tencent_shared) {
        		tencent_shared = true;
        		
        		if (tencent_icon.getTag() != null) {
        			
        			// 腾讯微博分享
        			ShareManager.getInstance().shareToTencent(WebpageShare.this, title,
        					getDescription2(titleEdit.getText().toString()), magazineURL,
        					cover + "?imageView2/2/w/320", new ShareManager.ShareCallback() {
        						public void onComplete(SHARE_MEDIA share_media, int code) {
        							if (code == 200) {
        								DialogUtils.showShortToast(WebpageShare.this, "腾讯微博分享成功");
        							} else {
        								DialogUtils.showShortToast(WebpageShare.this, "腾讯微博分享失败");
        							}
        							
        							getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_WEIXIN), 1000);
        						}
        					});
        		} else {
        			getHandler().sendMessageDelayed(getHandler().obtainMessage(EVT_SHARE_WEIXIN), 100);
        		}
        	}
        	break;
        default:
        	break;
        }
    }
	
	/**
	 * 隐藏输入法
	 */
	private void hideKeyboard() {
		// Hides the soft keyboard for whichever view has focus; nothing happens when no view is
		// focused, and any exception is ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				View view = getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 添加图片操作菜单项
	 * @param view
	 * @param items
	 * @param callback
	 */
	private void imageChooseItem(View view, String[] items, final PictureCallback callback) {
		// Shows an action popup anchored at view with one item per string. Each item id is its
		// index, so index 0 opens the gallery picker and index 1 the camera. Nothing is shown when
		// callback is null.
		if (callback != null) {
			ArrayList<PopupItem> mList = new ArrayList<PopupItem>();
			int i = 0;
			for (String s : items) {
				PopupItem item = new PopupItem();
				item.setName(s);
				item.setId(i++);
				mList.add(item);
			}
	
			// Only one popup is kept: the old one is dismissed before mPopup is replaced, and the
			// new popup's callback is the one onActivityResult and uploadPicture use.
			if (mPopup != null && mPopup.isShowing()) {
				mPopup.dismiss();
			}
	
			mPopup = new ActionPopup(this);
			mPopup.show(view, mList);
			mPopup.setCallback(callback);
			mPopup.setOnItemClickListener(new PopupItemClickListener() {
				public void onClick(View view, PopupItem item) {
					if (item.getId() == 0) {
						// 从相册选择
						Intent intent = new Intent(WebpageShare.this, PictureSelectActivity.class);
						Bundle bundle = new Bundle();
						// Request code 2 marks the gallery result in onActivityResult; the extras
						// ask for exactly one picture.
						bundle.putInt("from", 40);	//来源
						bundle.putInt("min_counts", 1);	//最小选择数量
						bundle.putInt("max_counts", 1);	//最大图片数量
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else if (item.getId() == 1) {
						// The camera result comes back with request code 1.
						ImageUtils.startActionCamera(WebpageShare.this, 1);
					}
				}
			});
		}
	}
	
	/**
	 * 动态标签处理
	 */
	private void initTagLay(){
	    // Builds the theme row and the activity row from tagInfo. Buttons are added only while
	    // their running width fits the row. Buttons that match the magazine's existing tags,
	    // existing activities or activityId start selected.
	    if(hot_theme_lay == null){
	    	hot_theme_lay = (LinearLayout)findViewById(R.id.hot_theme_lay);
	    }
	    if(hot_activity_lay == null){
	    	hot_activity_lay = (LinearLayout)findViewById(R.id.hot_activity_lay);
	    }
	    int mlayWidth;
	    // Row width is the screen width minus 20 dp on each side, the same limit setMoreTag uses.
	    mlayWidth = screenWidth - (int) ImageUtils2.dpToPx(this, 20)*2;
	    
	    int buttonCurWidth = 0;
	    
	    if (selectedTags == null) {
	    	selectedTags = new ArrayList<String>();
	    }
	    if (selectedActivity == null) {
	    	selectedActivity = new ArrayList<Activity>();
	    }
    	// The custom tag button is created first and its width counted first, but it is added
    	// after the hot theme buttons, so it ends the row whatever its width.
    	try {
    		Button hot_theme_button = new Button(WebpageShare.this);
        	hot_theme_button.setText("自定义");
        	// A button's width is its text width plus 4 dp padding on each side plus 2 px; each
        	// button also has a 4 dp right margin, which the running total adds as well.
        	int textWidth = (int)hot_theme_button.getPaint().measureText("自定义") + 
    				(int)ImageUtils2.dpToPx(this, 4)*2 + 2;
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(textWidth, LayoutParams.WRAP_CONTENT);
    		layoutParams.setMargins(0, 0, (int)ImageUtils2.dpToPx(WebpageShare.this, 4), 0);
    		hot_theme_button.setLayoutParams(layoutParams);
    		hot_theme_button.setPadding((int)ImageUtils2.dpToPx(this, 4), (int)ImageUtils2.dpToPx(this, 2), 
    				(int)ImageUtils2.dpToPx(this, 4), (int)ImageUtils2.dpToPx(this, 2));
    		hot_theme_button.setBackgroundResource(R.drawable.tag_selector);
    		hot_theme_button.setSelected(false);
        	hot_theme_button.setTextColor(0xff6f7172);
        	hot_theme_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        	hot_theme_button.setTag("自定义");
        	hot_theme_button.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// defineTagDialog is read when the button is tapped; it is created at the end
    				// of onCreate, after this method may already have run.
    				defineTagDialog.setCUrrentName(tagDefineName);
    				defineTagDialog.show();
    			}
    		});
        
    		
    	    buttonCurWidth += textWidth + (int)ImageUtils2.dpToPx(this, 4);
    	    //处理自定义主题标签
    		JSONObject json = new JSONObject(tagInfo);
			JSONArray theme = json.getJSONArray("theme");
			for (int i = 0; i < theme.length(); i++) {
				Button hot_theme_button1 = new Button(this);
				String hotTagName = (String)theme.get(i);
				hot_theme_button1.setText(hotTagName);
				textWidth = (int)hot_theme_button1.getPaint().measureText(hotTagName) + 
						(int)ImageUtils2.dpToPx(this, 4)*2 + 2;
				LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(textWidth, 
						LayoutParams.WRAP_CONTENT);
				layoutParams1.setMargins(0, 0, (int)ImageUtils2.dpToPx(WebpageShare.this, 4), 0);
				hot_theme_button1.setLayoutParams(layoutParams1);
				hot_theme_button1.setPadding((int)ImageUtils2.dpToPx(this, 4), (int)ImageUtils2.dpToPx(this, 2), 
						(int)ImageUtils2.dpToPx(this, 4), (int)ImageUtils2.dpToPx(this, 2));
				hot_theme_button1.setBackgroundResource(R.drawable.tag_selector);
				hot_theme_button1.setSelected(false);
				hot_theme_button1.setTextColor(0xff6f7172);
				hot_theme_button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				hot_theme_button1.setTag(hotTagName);
				hot_theme_button1.setOnClickListener(buttonListener);
				
				// A theme the magazine already had is selected and put in hotTheme, and removed
				// from selectedTags so it is matched only once.
				if (selectedTags.size() > 0) {
					if(selectedTags.contains(hotTagName)) {
						hotTheme.put(hotTagName, hotTagName);
						hot_theme_button1.setSelected(true);
						hot_theme_button1.setTextColor(0xffc11924);	
						selectedTags.remove(hotTagName);
					}
				}
				
				buttonCurWidth += textWidth + (int)ImageUtils2.dpToPx(this, 4);
				// Once the running width passes the row width it only grows, so every later button
				// in the list is skipped.
				if (buttonCurWidth <= mlayWidth) {
					hot_theme_lay.addView(hot_theme_button1);
				}
			}
			hot_theme_lay.addView(hot_theme_button);
			
			// 处理活动标签
			buttonCurWidth = 0;
			// The running width starts again from 0 for the activity row.
			JSONArray activity = json.getJSONArray("activity");
			for (int i = 0; i < activity.length(); i++) {
				JSONObject activityObj = activity.getJSONObject(i);
				String hotActName = activityObj.getString("name");
				
				Button hot_theme_button2 = new Button(this);
				hot_theme_button2.setText(hotActName);
				textWidth = (int)hot_theme_button2.getPaint().measureText(hotActName) + 
						(int)ImageUtils2.dpToPx(this, 4)*2 + 2;
				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(textWidth, LayoutParams.WRAP_CONTENT);
				hot_theme_button2.setLayoutParams(layoutParams2);
				layoutParams2.setMargins(0, 0, (int)ImageUtils2.dpToPx(WebpageShare.this, 4), 0);
				hot_theme_button2.setPadding((int)ImageUtils2.dpToPx(this, 4), (int)ImageUtils2.dpToPx(this, 2), 
						(int)ImageUtils2.dpToPx(this, 4), (int)ImageUtils2.dpToPx(this, 2));
				hot_theme_button2.setBackgroundResource(R.drawable.tag_selector);
				hot_theme_button2.setSelected(false);
				hot_theme_button2.setTextColor(0xff6f7172);
				hot_theme_button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				hot_theme_button2.setText(hotActName);
				
				// The tag holds {aid, name}; buttonListener tells activity buttons from theme
				// buttons by this tag not being a String.
				String [] strings = {activityObj.getString("aid"),hotActName};
				hot_theme_button2.setTag(strings);
				hot_theme_button2.setOnClickListener(buttonListener);
				
				// An existing activity matches when the button name ends with its name; the first
				// match is selected and removed from selectedActivity.
				for (int j = 0; j < selectedActivity.size(); j++) {
					Activity activityBean = selectedActivity.get(j);
					if (strings[1].endsWith(activityBean.getAname())) {
						hotActivity.put(strings[1], strings);
						hot_theme_button2.setSelected(true);
						hot_theme_button2.setTextColor(0xffc11924);	
						selectedActivity.remove(j);
						break;
					}
				}
					
				// The button whose aid equals the session's activityId is selected as well.
				if (activityId != null && activityId.equals(strings[0])) {
					hotActivity.put(strings[1], strings);
					hot_theme_button2.setSelected(true);
					hot_theme_button2.setTextColor(0xffc11924);	
					hot_theme_button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				}
				
				buttonCurWidth += textWidth + (int)ImageUtils2.dpToPx(this, 4);
				if (buttonCurWidth <= mlayWidth) {
					hot_activity_lay.addView(hot_theme_button2);
				}
			}
			
		} catch (JSONException e) {
			// A JSON error stops building at that point; buttons already added stay in place.
			e.printStackTrace();
		}
    } 
	
	/**
	 * Reads the magazine from the intent, picks the layout, wires every view, starts the hot tag
	 * load and sets up the custom tag dialog. The layout has to be set before any findViewById
	 * below.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Bundle extras = getIntent().getExtras();
		String from;
		if (getIntent() != null) {
			// Without extras, or with a "from" other than "1" or "2", the screen closes at once,
			// before any view is looked up.
			if (extras == null) {
				DialogUtils.showShortToast(this, "未传递必须参数");
				finish();
				return;
			}
			from = extras.getString("from");
			
			// "1" is a classic magazine, which supplies title and cover here; "2" is a dynamic
			// magazine, which supplies them only when "re-edit" is true.
			if ("1".equalsIgnoreCase(from)) {
				activityId = EZApplication.sessionId;
				magazineClassic = (MagazineClassic) extras.get("magazine");
				title = magazineClassic.getTitle();
				cover = magazineClassic.getCover().getImg().getUrl();
				selectedTags = magazineClassic.getTag();
				selectedActivity = magazineClassic.getActivity();
				setContentView(R.layout.share_classic);
			} else if ("2".equalsIgnoreCase(from)) {
				activityId = EZApplication.sessionId;
				magazineDynamic = (Magazine) extras.get("magazine");
				if(extras.getBoolean("re-edit", false)){
					title = magazineDynamic.getTitle();
					cover = magazineDynamic.getCover();
				}
				selectedTags = magazineDynamic.getTag();
				selectedActivity = magazineDynamic.getActivity();
				setContentView(R.layout.share_dynamic);
			} else {
				DialogUtils.showShortToast(this, "未传递必须参数");
				finish();
				return;
			}
		} else {
			from = "";
		}
		
		// Display options for the cover chosen through selectPicture: memory and disk caching and
		// RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Screen width in pixels sets the tag row limits and the width of the dialog rows.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		layout_cover = (LinearLayout)findViewById(R.id.layout_cover);
		
		magazine_cover = (RoundAngleImageView) findViewById(R.id.magazine_cover);
		
		btn_back = (GobackView) findViewById(R.id.btn_share_back);
		btn_send = (GobackView) findViewById(R.id.btn_share_send);
		// The send button's text id matters: resultBack compares it with R.string.exif_flash_0,
		// which the circle share step sets after publishing.
		btn_send.setBtnIds(R.drawable.share_unclick, R.drawable.share_click, R.string.send);
		
		btn_agree = (CheckBox) findViewById(R.id.btn_agree);
		text_agree = (TextView) findViewById(R.id.text_agree);
		titleView = (TextView)findViewById(R.id.webpage_center_title);
		titleView.setText(R.string.share_webpage_share);
		
		titleEdit = (EditText) findViewById(R.id.magazine_title);
		
		sina_icon = (ImageView) findViewById(R.id.share2sina_icon);
		circle_icon = (ImageView) findViewById(R.id.share2circle_icon);
		qzone_icon = (ImageView) findViewById(R.id.share2qzone_icon);
		tencent_icon = (ImageView) findViewById(R.id.share2tencent_icon);
		weixin_icon = (ImageView) findViewById(R.id.share2weixin_icon);
		qq_icon = (ImageView) findViewById(R.id.share2qq_icon);
		
		btn_back.setOnClickListener(listener);
		sina_icon.setOnClickListener(listener);
	    circle_icon.setOnClickListener(listener);
	    qzone_icon.setOnClickListener(listener);
	    tencent_icon.setOnClickListener(listener);
	    weixin_icon.setOnClickListener(listener);
	    qq_icon.setOnClickListener(listener);
	    text_agree.setOnClickListener(listener);
	    btn_send.setOnClickListener(listener);
	    
	    magazine_cover.setOnClickListener(listener);
	    
	    // 处理标签
	    wei_share_tag_hotchannel = (TextView)findViewById(R.id.wei_share_tag_hotchannel);
	    tag_define_button = (Button)findViewById(R.id.tag_define_button);
	    tag_define_button.setOnClickListener(buttonListener);
	    
	    more_theme_tv = (TextView)findViewById(R.id.more_theme_tv);
	    more_theme_tv.setOnClickListener(buttonListener);
	    more_theme_tv.setTag("theme");
	    
	    more_activity_tv = (TextView)findViewById(R.id.more_activity_tv);
	    more_activity_tv.setOnClickListener(buttonListener);
	    more_activity_tv.setTag("activity");
	    
	    hotTheme = new HashMap<String, String>();
	    hotActivity = new HashMap<String, String[]>();
	    
	    // Only dynamic mode fills in the cover image and title box here; classic mode leaves the
	    // box empty.
	    if ("2".equalsIgnoreCase(from)) {
	    	if (!ImageUtils2.isEmpty(cover)) {
	    		ImageLoader.getInstance().displayImage(cover, magazine_cover);
	    	}
	    	
	    	if (!ImageUtils2.isEmpty(title)) {
	    		titleEdit.setText(title);
	    	}
	    }
	    
	    // 获取热门标签数据
	    if (tagInfo == null) {			
			// tagInfo starts null in a new instance, so the tags load on a worker thread and
			// initTagLay runs later through EVT_HOT_TAG. Without a network, no tags are loaded.
			if (HttpUtil.getInstance().checkInternet(this)) {
				new Thread(new Runnable() {
					public void run() {
						tagInfo = HttpUtil.getInstance().magazineGetInfo("tag/hot.json", null, WebpageShare.this);
						if (tagInfo != null) {
							getHandler().sendEmptyMessage(EVT_HOT_TAG);
						}
					}
				}).start();
			}
	    } else {
	    	initTagLay();
	    }	
	   
	    setUserDefineTag();
	    
	    // The circle target starts ticked when getWechatApi reports its app installed.
	    if (ShareManager.getInstance().getWechatApi(this).isWXAppInstalled()) {
			setWeixinCircle(true);
	    }
	   
	    defineTagDialog = new AddDifineTagDialog(WebpageShare.this, tagDefineName);
		// When the custom tag dialog closes with its define state set, the name is taken from the
		// dialog. setUserDefineTag then reads the name from preferences again, replacing that
		// value.
		defineTagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (defineTagDialog.getDefineState()) {
					tagDefineName = defineTagDialog.getDefingTagName();
					setUserDefineTag();
				}
			}
		});
	}
	
	
	/**
	 * Click handler for the page controls. Each share icon toggles its tag between "checked" and
	 * null, and only does so when the network is usable.
	 */
	OnClickListener listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.btn_share_back:			// 返回
				hideKeyboard();
				
				resultBack();
				break;
				
			case R.id.share2sina_icon:
				hideKeyboard();
				
				if (checkInternet()) {
					if (sina_icon.getTag() == null) {
						setSinaState(true);
					} else {
						setSinaState(false);
					}
				}
				break;
			case R.id.share2weixin_icon:
				hideKeyboard();
				
				if (checkInternet()) {
					if (weixin_icon.getTag() == null) {
						// weixin and circle can only be ticked when the app is installed and
						// supports the API; unticking needs no check.
						if (ShareManager.getInstance().getWechatApi(WebpageShare.this).isWXAppInstalled() && ShareManager
								.getInstance().getWechatApi(WebpageShare.this).isWXAppSupportAPI()) {
							setWeixinState(true);
						} else {
						DialogUtils.showShortToast(WebpageShare.this, getText(R.string.share_wechat_not_supported).toString());	
						}
					} else {
						setWeixinState(false);
					}
				}
				break;
			case R.id.share2qzone_icon:
				hideKeyboard();
				
				if (checkInternet()) {
					if (qzone_icon.getTag() == null) {
						setQzoneState(true);
					} else {
						setQzoneState(false);
					}
				}
				break;
			case R.id.share2circle_icon:
				hideKeyboard();
				
				if (checkInternet()) {
					if (circle_icon.getTag() == null) {
						if (ShareManager.getInstance().getWechatApi(WebpageShare.this).isWXAppInstalled() && ShareManager
								.getInstance().getWechatApi(WebpageShare.this).isWXAppSupportAPI()) {
							setWeixinCircle(true);
						} else {
							DialogUtils.showShortToast(WebpageShare.this, getText(R.string.share_wechat_not_supported).toString());
						}
					} else {
						setWeixinCircle(false);
					}
				}
				break;
			case R.id.share2tencent_icon:
				hideKeyboard();
				
				if (checkInternet()) {
					if (tencent_icon.getTag() == null) {
						setTencentState(true);
					} else {
						setTencentState(false);
					}
				}
				break;
			case R.id.share2qq_icon:
				hideKeyboard();
				
				if (checkInternet()) {
					if (qq_icon.getTag() == null) {
						setQQState(true);
					} else {
						setQQState(false);
					}
				}
				break;
			case R.id.text_agree:				// 阅读发布协议
				showAgreements();
				break;
			case R.id.btn_share_send:			// 提交发布微杂志
				publishMagazine();
				break;
			case R.id.magazine_cover:			// 选择封面图片
				// The cover is cropped to 640 by 360.
				selectPicture(magazine_cover, 640, 360);
				break;
			}
		}
	};
	
	/*
	 * 动态标签事件处理
	 */
	OnClickListener buttonListener = new OnClickListener() {
		// Handles tag buttons and the two "more" links. Button is tested first because Button is a
		// subclass of TextView, so the "more" links reach the second branch only.
		public void onClick(View v) {
			if (v instanceof Button) {
				boolean btSelect = false;
				if (!((Button) v).isSelected()) {
					btSelect = true;
					if (btSelect) {
						// The limit of 5 is checked on hotTheme before the button type, so with 5
						// themes selected an activity cannot be selected either.
						if (hotTheme.size() >= 5) {
							DialogUtils.showShortToast(WebpageShare.this, "您最多只能同时添加5个标签");
							return;
						} else 
							if (v.getTag() instanceof String) {
								String hotTagName = ((Button) v).getText().toString();
								if (!hotTheme.containsKey(hotTagName)) {
									hotTheme.put(hotTagName, (String) v.getTag());
									((Button) v).setSelected(btSelect);
									((Button) v).setTextColor(0xffc11924);	
								}
							} else {
								// Only one activity can be selected; the current one has to be
								// deselected first.
								if (hotActivity.size() >= 1) {
									DialogUtils.showShortToast(WebpageShare.this, "每篇微杂志只能添加一个活动标签");
									return;
								}	else {
									String hotActivityName = ((Button) v).getText().toString();
									if (!hotActivity.containsKey(hotActivityName)) {
										hotActivity.put(hotActivityName,(String[])v.getTag());
										((Button) v).setSelected(btSelect);
										((Button) v).setTextColor(0xffc11924);	
								}
							}
						}	
					}
				} else {
					((Button) v).setSelected(btSelect);
					((Button) v).setTextColor(0xff6f7172);	
					//处理删除
					if (v.getTag() instanceof String){ 
						// Deselecting removes the entry by button text, the same key used when it
						// was added.
						String hotTagName = ((Button) v).getText().toString();
						if (hotTheme.containsKey(hotTagName)) {
							hotTheme.remove(hotTagName);
						}
					} else {
						String hotActivityName = ((Button) v).getText().toString();
						if (hotActivity.containsKey(hotActivityName)) {
							hotActivity.remove(hotActivityName);
						}
					}
				}
				
			} else if (v instanceof TextView) {
				// The "more" links carry the tags "theme" or "activity" set in onCreate. Each
				// loads its full list on a worker thread and posts it to handlerMessage; nothing
				// happens when the request returns null.
				String type = (String)v.getTag();
				if (type.equalsIgnoreCase("theme")) {
					//热门标签
					new Thread(new Runnable() {
						public void run() {
							String startData = HttpUtil.getInstance().magazineGetInfo("tag/theme.json", "", WebpageShare.this);
							if (startData != null && getHandler() != null) {
								Message message = new Message();
								message.what = EVT_THEME_TAG;
								message.obj = startData;
								getHandler().sendMessage(message);
							}
						}
					}).start();
				} else if (type.equalsIgnoreCase("activity")) {
					//活动标签
					new Thread(new Runnable() {
						public void run() {
							String startData = HttpUtil.getInstance().magazineGetInfo("tag/activity.json", "", WebpageShare.this);
							if (startData != null && getHandler() != null) {
								Message message = new Message();
								message.what = EVT_ACTIVITY_TAG;
								message.obj = startData;
								getHandler().sendMessage(message);
							}
						}
					}).start();
				}
			}
		}	
	};
	
	/**
	 * Routes results by request code: 1 camera, 2 gallery, 0 crop followed by upload, 20000
	 * publish again. Any exception goes to the callback's onFailed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		PictureCallback callback = null;
		// An existing popup supplies the picture callback. The result also goes to the share
		// library's SSO handler for its authorization callback.
		if (mPopup != null) {
			callback = (PictureCallback) mPopup.getCallback();
		}
		if (ShareManager.getInstance().getController() != null) {
			UMSsoHandler ssoHandler = ShareManager.getInstance().getController().getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);		// 分享回调
			}
		}
		
		// Without a popup a fallback callback is used; it writes the URL to the dynamic magazine's
		// cover and supplies the 640 by 360 crop size for the steps below.
		if (callback == null) {
			callback = new PictureCallback(640, 360) {
				public void onFailed(String sError) {
					DialogUtils.showShortToast(WebpageShare.this, sError);
				}

				public void onSuccess(String sPicUrl) {
					if (!StringUtils.isEmpty(sPicUrl)) {
						magazineDynamic.setCover(sPicUrl);
						ImageLoader.getInstance().displayImage(sPicUrl, magazine_cover);
					}
				}
			};
		}
		
		try {
			switch (requestCode) {
			case 1:		// 拍照返回
				if (resultCode == RESULT_OK) {
					// The crop uri from ImageUtils is preferred and the intent data is the
					// fallback; the picture goes to crop with request code 0, and the crop result
					// is uploaded.
					Uri uri = ImageUtils.getCropUri();
					if (uri == null && data != null) {
						uri = data.getData();
					}
					if (uri != null) {
						ImageUtils.startActionCrop(this, 0, uri, 
								callback.width, callback.height, callback.width, callback.height);
					} else {
						callback.onFailed("图片获取失败2");
					}
				}
				
				break;
			case 2:		// 相册选择返回
				if (resultCode == RESULT_OK) {
					if (data.getExtras() != null && data.getExtras().getSerializable("share_list") != null) {
						ArrayList<String> list = (ArrayList<String>) data.getExtras().getSerializable("share_list");
						File file = new File(list.get(0));
						
						if (callback == null) {
							DialogUtils.showShortToast(this, "回调处理不能为空");
							return;
						}
						
						ImageUtils.startActionCrop(this, 0, Uri.fromFile(file), 
								callback.width, callback.height, callback.width, callback.height);
					} else {
						DialogUtils.showShortToast(this, "图片获取失败");
					}
				}
				break;
			case 0:		// 裁剪完成后上传
				if (data != null) {
					// Before Honeycomb the cropped bitmap comes back in the "data" extra. From
					// Honeycomb on it is decoded from the portrait path file after a media scan.
					if (!VersionUtils.hasHoneycomb()) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							// The file name is a random UUID in lower case with hyphens removed,
							// so 32 hex digits followed by ".jpg".
							String fileName = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "") + ".jpg";
							Bitmap photo = extras.getParcelable("data");
							
							uploadPicture(fileName, photo);
						}
						return;
					}
					
					ImageUtils.scanPhoto(WebpageShare.this, ImageUtils.getProtraitPath());
					new File(ImageUtils.getProtraitPath()).exists();
					String fileName = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "") + ".jpg";
					Bitmap photo = BitmapFactory.decodeFile(ImageUtils.getProtraitPath());
					
					uploadPicture(fileName, photo);
				}
				break;
			case 20000:
				// Request code 20000 runs publishMagazine again.
				publishMagazine();
				break;
			}
		} catch (Exception e) {
			if (callback != null && e != null) {
				callback.onFailed("处理失败(" + e.getMessage() + ")");
				LogUtils.e(null, "处理失败", e);
			}
		}
	}

	/**
	 * Gets an upload token for "picture" and sends the bitmap bytes under fileName. The result is
	 * reported to the popup's callback. A missing token stops with a toast before any upload.
	 */
	private void uploadPicture(final String fileName, final Bitmap mBitmap) throws Exception {
		upload_token = UploadUtils.getUploadToken(WebpageShare.this, "picture");
		if (upload_token == null) {
			DialogUtils.showShortToast(WebpageShare.this, "获取文件上传令牌失败");
			return;
		}

		UploadManager mUpManager = new UploadManager();

		mUpManager.put(ImageUtils.bitmap2Bytes(mBitmap), fileName, upload_token.getToken(), new UpCompletionHandler() {
			public void complete(String key, ResponseInfo info, JSONObject response) {

				// On success the picture URL is the token base followed by the file name. On
				// failure the error goes to onFailed and, as a REQUEST_CAMERA message, to the
				// handler.
				if (!info.isOK()) {
					((PictureCallback) mPopup.getCallback()).onFailed(info.error);
					getHandler().sendMessage(getHandler().obtainMessage(REQUEST_CAMERA, "图片上传失败(" + info.error + ")"));
				} else {
					((PictureCallback) mPopup.getCallback()).onSuccess(upload_token.getBase() + fileName);
					LogUtils.d(null, "upload success(" + fileName + ")");
				}
			}
		}, null);
	}
	
	/**
	 * Makes a callback that stores the uploaded URL as the dynamic magazine's cover, when there is
	 * one, and shows it in view, then opens the choice popup; width and height become the crop
	 * size.
	 */
	public void selectPicture(final ImageView view, final int width, final int height) {
		PictureCallback callback = new PictureCallback(width, height) {
			public void onFailed(String sError) {
				DialogUtils.showShortToast(WebpageShare.this, sError);
			}

			public void onSuccess(String sPicUrl) {
				if (!StringUtils.isEmpty(sPicUrl)) {
					if (magazineDynamic != null) {
						magazineDynamic.setCover(sPicUrl);
					}
					ImageLoader.getInstance().displayImage(sPicUrl, view, options);
				}
			}
		};
		
		imageChooseItem(view, new String[] { "相册图片", "直接拍照" }, callback);
	}
	
	/**
	 *	热门标签列表处理
	 * @param type
	 * @param startData
	 * @return
	 * @throws JSONException 
	 */
	public 	 LinearLayout setMoreTag(String type, String startData) throws JSONException {
		// Builds a vertical layout of horizontal rows holding every button from the JSON array
		// text, starting a new row when the next button would pass the row width. Selection state
		// comes from hotTheme or hotActivity and taps go to buttonListener, so the dialog and the
		// page share one selection.
		LinearLayout setDataLinearLayout = new LinearLayout(this);
		setDataLinearLayout.setLayoutParams(new LayoutParams(
				screenWidth, LayoutParams.WRAP_CONTENT));
		setDataLinearLayout.setBackgroundColor(Color.WHITE);
		setDataLinearLayout.setOrientation(LinearLayout.VERTICAL);
		int mlayWidth;
		mlayWidth = screenWidth - (int) ImageUtils2.dpToPx(this, 20) * 2; 
	    
		if(type.equalsIgnoreCase("theme")){
			JSONArray theme = new JSONArray(startData);
			// In theme mode the custom tag, when its button is shown, joins the list as a plain
			// theme.
			if (tag_define_button.getVisibility() == View.VISIBLE) {
				theme.put(tag_define_button.getText().toString());
			}
			Button[] button = new Button[theme.length()];
			int[] buttonWidth = new int[theme.length()];
			for (int i = 0; i < theme.length(); i++) {
				button[i] = new Button(this);
				button[i].setText((String)theme.get(i));
				int textWidth = (int) button[i].getPaint().measureText(
						(String)theme.get(i))
						+ (int) ImageUtils2.dpToPx(this, 4)
						* 2 + 2;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						textWidth, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0,(int) ImageUtils2.dpToPx(WebpageShare.this, 4), 0);
				button[i].setLayoutParams(layoutParams);
				button[i].setPadding((int) ImageUtils2.dpToPx(this, 4),
						(int) ImageUtils2.dpToPx(this, 2),
						(int) ImageUtils2.dpToPx(this, 4),
						(int) ImageUtils2.dpToPx(this, 2));
				button[i].setBackgroundResource(R.drawable.tag_selector);
				if (hotTheme.containsKey((String)theme.get(i))) {
					button[i].setSelected(true);
					button[i].setTextColor(0xffc11924);
					button[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				} else {
					button[i].setSelected(false);
					button[i].setTextColor(0xff6f7172);
					button[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				}
				button[i].setTag((String)theme.get(i));
				button[i].setOnClickListener(buttonListener);
				// Each stored width includes the 4 dp right margin, so rows fill by the space a
				// button really takes.
				buttonWidth[i] =  textWidth
						+ (int) ImageUtils2.dpToPx(this, 4);

			}
			 
			int layCount = 1;
			int buttonCurWidth = 0;
			// wordBreak holds the index of the last button of each row, starting with -1; row i
			// covers indexes wordBreak[i]+1 to wordBreak[i+1]. With row width 680 and widths 300,
			// 300, 200, 150 the sums are 300, 600, then 800, which passes 680, so break 1 is added
			// and the sum restarts at 200, then 350. The final entry 3 gives -1, 1, 3: rows 0-1
			// and 2-3.
			Vector<String> wordBreak = new Vector<String>();
			wordBreak.add("-1");
			for (int i = 0; i < buttonWidth.length; i++) {
				buttonCurWidth += buttonWidth[i];
				// A first button wider than the row adds break -1, which leaves the first row
				// empty. An empty list gives -1, -1 and one empty row.
				if (buttonCurWidth > mlayWidth) {
					layCount++;
					buttonCurWidth = buttonWidth[i];
					wordBreak.add("" + (i - 1));
				}
			}
			//还要加上最后一个的处理
			wordBreak.add("" + (buttonWidth.length - 1));
			LinearLayout[] linearlayout = new LinearLayout[layCount];
			for (int i = 0; i < layCount; i++) {
				linearlayout[i] = new LinearLayout(this);
				linearlayout[i].setLayoutParams(new LayoutParams(
						screenWidth, LayoutParams.WRAP_CONTENT));
				linearlayout[i].setOrientation(LinearLayout.HORIZONTAL);
				linearlayout[i].setPadding(
						(int) ImageUtils2.dpToPx(this, 20),
						(int) ImageUtils2.dpToPx(this, 4),
						(int) ImageUtils2.dpToPx(this, 20),
						(int) ImageUtils2.dpToPx(this, 4));
			}
			
			// 布局里的按钮根据显示的宽度自动调整位置，尽量显示完全
			for (int i = 0; i < layCount; i++) {
				for (int j = Integer.parseInt(wordBreak.get(i))+1; j <= Integer
						.parseInt(wordBreak.get(i + 1)); j++) {
					linearlayout[i].addView(button[j]);
				}
				setDataLinearLayout.addView(linearlayout[i]);
			}
			
			
		} else {
			JSONArray actList = new JSONArray(startData);
			Button[] button = new Button[actList.length()];
			int[] buttonWidth = new int[actList.length()];
			for(int i=0;i<actList.length();i++){
				JSONObject actDetail = actList.getJSONObject(i);
				String actName = actDetail.getString("name");
				String actId = actDetail.getString("aid");
				
				button[i] = new Button(this);
				button[i].setText(actName);
				int textWidth = (int) button[i].getPaint().measureText(
						actName)
						+ (int) ImageUtils2.dpToPx(this, 4)
						* 2 + 2;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						textWidth, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0,(int) ImageUtils2.dpToPx(WebpageShare.this, 4), 0);
				button[i].setLayoutParams(layoutParams);
				button[i].setPadding((int) ImageUtils2.dpToPx(this, 4),
						(int) ImageUtils2.dpToPx(this, 2),
						(int) ImageUtils2.dpToPx(this, 4),
						(int) ImageUtils2.dpToPx(this, 2));
				button[i].setBackgroundResource(R.drawable.tag_selector);
				if (hotActivity.containsKey(actName)) {
					button[i].setSelected(true);
					button[i].setTextColor(0xffc11924);	
					button[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				} else {
					button[i].setSelected(false);
					button[i].setTextColor(0xff6f7172);
					button[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				}
				
				// Same {aid, name} tag as the activity buttons in initTagLay, so buttonListener
				// treats both alike.
				String [] strings = {actId,actName};
				button[i].setTag(strings);
				button[i].setOnClickListener(buttonListener);
				buttonWidth[i] =  textWidth
						+ (int) ImageUtils2.dpToPx(this, 4);

			}
			
			int layCount = 1;
			int buttonCurWidth = 0;
			Vector<String> wordBreak = new Vector<String>();
			wordBreak.add("-1");
			for (int i = 0; i < buttonWidth.length; i++) {
				buttonCurWidth += buttonWidth[i];
				if (buttonCurWidth > mlayWidth) {
					layCount++;
					buttonCurWidth = buttonWidth[i];
					wordBreak.add(""+(i - 1));
				}
			}
			
			wordBreak.add("" + (buttonWidth.length - 1));
			LinearLayout[] linearlayout = new LinearLayout[layCount];
			for (int i = 0; i < layCount; i++) {
				linearlayout[i] = new LinearLayout(this);
				linearlayout[i].setLayoutParams(new LayoutParams(
						screenWidth, LayoutParams.WRAP_CONTENT));
				linearlayout[i].setOrientation(LinearLayout.HORIZONTAL);
				linearlayout[i].setPadding(
						(int) ImageUtils2.dpToPx(this, 20),
						(int) ImageUtils2.dpToPx(this, 4),
						(int) ImageUtils2.dpToPx(this, 20),
						(int) ImageUtils2.dpToPx(this, 4));
			}
			
		for (int i = 0; i < layCount; i++) {
				for (int j = Integer.parseInt(wordBreak.get(i))+1; j <= Integer
						.parseInt(wordBreak.get(i + 1)); j++) {
					linearlayout[i].addView(button[j]);
				}
				setDataLinearLayout.addView(linearlayout[i]);
			}
		}
		return setDataLinearLayout;
	}
	
	/**
	 * 微杂志发布
	 */
	private void publishMagazine() {
		// Checks network, login and the agreement box in that order; without login the user is
		// sent to log in. Dynamic mode is chosen when the dynamic magazine is set.
		hideKeyboard();
		
		if (checkInternet()) {
			if (!HttpUtil.getInstance().ISLOGIN) {
				DialogUtils.showShortToast(WebpageShare.this, "请登录后发表微杂志");
				moveToLogin();
			} else {
				if (!btn_agree.isChecked()) {
					DialogUtils.showShortToast(WebpageShare.this, "请先确认并勾选发布协议");
					return;
				}
				
				
				if (magazineDynamic != null) {
					publishDynamic();
				} else if (magazineClassic != null) {
					publishClassic();
				}
			}
		}
	}
	
	/**
	 * The title box overrides the magazine title only when it holds non-blank text, so an existing
	 * title survives an empty box.
	 */
	private void publishDynamic() {
		if (titleEdit.getText().toString().trim().length() > 0) {
			magazineDynamic.setTitle(titleEdit.getText().toString().trim());
		}
		
		// A missing title focuses the title box and a missing cover opens the picture chooser;
		// either case stops the publish.
		if (StringUtils.isEmpty(magazineDynamic.getTitle())) {
			DialogUtils.showShortToast(WebpageShare.this, "请设置微杂志标题");
			
			titleEdit.setFocusable(true);
			titleEdit.setFocusableInTouchMode(true);
			titleEdit.requestFocus();
			titleEdit.requestFocusFromTouch();
			
			return;
		} else if (StringUtils.isEmpty(magazineDynamic.getCover())) {
			DialogUtils.showShortToast(WebpageShare.this, "请设置微杂志分享封面");
			
			selectPicture(magazine_cover, 640, 360);
			
			return;
		}
		
		// 标签
		List<String> tags = magazineDynamic.getTag();
		// Selected theme values are appended to the magazine's tag list, skipping any value
		// already in selectedTags.
		if (hotTheme != null && hotTheme.size() > 0) {
			for (String s: hotTheme.keySet()) {
				String tag = hotTheme.get(s);
				if (tag != null && !selectedTags.contains(tag)) {
					tags.add(tag);
				}
			}
		}
		magazineDynamic.setTag(tags);
		
		// 活动
		List<Activity> activities = new ArrayList<Activity>();
		// The activity list is rebuilt from hotActivity, replacing what the magazine had.
		if (hotActivity != null && hotActivity.size() > 0) {
			for (String s : hotActivity.keySet()) {
				String[] activity = hotActivity.get(s);
				
				Activity theActivity = new Activity();
				theActivity.setAid(activity[0]);
				theActivity.setAname(activity[1]);
	        	activities.add(theActivity);
			}
		}
		magazineDynamic.setActivity(activities);
		
		DialogUtils.showShortToast(WebpageShare.this, "微杂志上传中请稍候...");
		
		final PublishDynamicHandler dmHandler = new PublishDynamicHandler();
		Bundle bundle = new Bundle();
		// mid is sent only when the magazine already has one; the whole magazine travels as Gson
		// JSON.
		if (!StringUtils.isEmpty(magazineDynamic.getMid())) {
			bundle.putString("mid", magazineDynamic.getMid());
		}
		bundle.putString("flag", "1");
		bundle.putString("magazine", new Gson().toJson(magazineDynamic));
		// The request callback posts the handler to the UI thread as REQUEST_DYNAMIC, where its
		// URL or error is read.
		dmHandler.request(WebpageShare.this, bundle, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_DYNAMIC, dmHandler));
			}
		});
	}
	
	/**
	 * The default title changes only the title field used by the share texts; the classic magazine
	 * is serialized with its own title.
	 */
	private void publishClassic() {
		if (StringUtils.isEmpty(title)) {
			title = "无标题";
		}
		
		// 标签
		List<String> tags = magazineClassic.getTag();
		// The classic magazine may have no tag list, so a new list is used in that case.
		if (tags == null) {
			tags = new ArrayList<String>();
		}
		if (hotTheme != null && hotTheme.size() > 0) {
			for (String s : hotTheme.keySet()) {
				String tag = hotTheme.get(s);
				if (tag != null && !selectedTags.contains(tag)) {
					tags.add(tag);
				}
			}
		}
		magazineClassic.setTag(tags);
		
		// 活动
		List<Activity> activities = new ArrayList<Activity>();
		if (hotActivity != null && hotActivity.size() > 0) {
			for (String s : hotActivity.keySet()) {
				String[] activity = hotActivity.get(s);
				
				Activity theActivity = new Activity();
				theActivity.setAid(activity[0]);
				theActivity.setAname(activity[1]);
				activities.add(theActivity);
			}
		}
		magazineClassic.setActivity(activities);

		
		DialogUtils.showShortToast(WebpageShare.this, "微杂志上传中请稍候...");
		
		final PublishClassicHandler cfHandler = new PublishClassicHandler();
		Bundle bundle = new Bundle();
		if (!StringUtils.isEmpty(magazineClassic.getMid())) {
			bundle.putString("mid", magazineClassic.getMid());
		}
		bundle.putString("flag", "1");
		bundle.putString("magazine", new Gson().toJson(magazineClassic));
		cfHandler.request(WebpageShare.this, bundle, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				getHandler().sendMessage(getHandler().obtainMessage(REQUEST_CLASSIC, cfHandler));
			}
		});
	}
	
	/**
	 * 检测网络设置
	 * 
	 * @return 返回 true 为网络可用状态，false 为不可用
	 */
	private boolean checkInternet() {
		// Returns false and opens the network dialog when NetworkHelper reports no usable network;
		// callers then do nothing.
		boolean isNetAvailable = true;
		if (!NetworkHelper.getInstance(getApplicationContext()).isNetworkUsable()) {
			isNetAvailable = false;
			showWifiDialog();
		}
		return isNetAvailable;
	}

	private void showAgreements() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The agreement page loads in a WebView inside a dialog that the OK text closes.
		LinearLayout agreeLayout = (LinearLayout) inflater.inflate(R.layout.view_agreements, null);
		WebView webView = (WebView) agreeLayout.findViewById(R.id.webview);
		TextView ok = (TextView) agreeLayout.findViewById(R.id.btn_ok);
		
		webView.loadUrl("http://api.webzine.example:6060/pages/system/agreements.html");
		
		final Dialog dialog = DialogUtils.showViewDialog(WebpageShare.this, agreeLayout);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 开关wifi
	 */
	private void showWifiDialog() {
		// The positive button switches wifi off through NetworkHelper and opens system settings;
		// the neutral button switches it on and opens wifi settings.
		new AlertDialog.Builder(WebpageShare.this)
				.setMessage(R.string.setting_share_wifi_connection)
				.setPositiveButton(getResources().getString(R.string.setting_gprs), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkHelper.getInstance(getApplicationContext()).switchWifi(false);
						Intent intent = new Intent("android.settings.SETTINGS");
						startActivity(intent);
					}
				})
				.setNeutralButton(getResources().getString(R.string.setting_wifi), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkHelper.getInstance(getApplicationContext()).switchWifi(true);
						Intent intent = new Intent("android.settings.WIFI_SETTINGS");
						startActivity(intent);
					}
				}).create().show();
	}
	
	/**
	 * The custom tag name is kept in private preferences "defingTag" under "defineTagName"; an
	 * empty name hides the button. The button's tag is the name itself, so buttonListener treats
	 * it as a theme whose value is that name.
	 */
	private void setUserDefineTag() {
		SharedPreferences preferences = getSharedPreferences("defingTag", MODE_PRIVATE);
		tagDefineName = preferences.getString("defineTagName","");
		if (!tagDefineName.equalsIgnoreCase("")) {
			tag_define_button.setText(tagDefineName);
			tag_define_button.setTag(tagDefineName);
			tag_define_button.setVisibility(View.VISIBLE);
		} else {
			tag_define_button.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Each of these setters shows the selected or unselected image and sets the tag to "checked"
	 * or null; that tag is the only selection state read by the click toggles and the share chain.
	 */
	private void setQQState(boolean isShare) {
		if (isShare) {
			qq_icon.setImageResource(R.drawable.qq_selected);
			qq_icon.setTag("checked");
		} else {
			qq_icon.setImageResource(R.drawable.qq_unselect);
			qq_icon.setTag(null);
		}
	}
	
	private void setQzoneState(boolean isShare) {
		if (isShare) {
			qzone_icon.setImageResource(R.drawable.qzone_selected);
			qzone_icon.setTag("checked");
		} else {
			qzone_icon.setImageResource(R.drawable.qzone_unselect);
			qzone_icon.setTag(null);
		}
	}
	
	private void setSinaState(boolean isShare) {
		if (isShare) {
			sina_icon.setImageResource(R.drawable.sweibo_selected);
			sina_icon.setTag("checked");
		} else {
			sina_icon.setImageResource(R.drawable.sweibo_unselect);
			sina_icon.setTag(null);
		}
	}
	
	private void setTencentState(boolean isShare) {
		if (isShare) {
			tencent_icon.setImageResource(R.drawable.tweibo_selected);
			tencent_icon.setTag("checked");
		} else {
			tencent_icon.setImageResource(R.drawable.tweibo_unselect);
			tencent_icon.setTag(null);
		}
	}
	
	private void setWeixinState(boolean isShare) {
		if (isShare) {
			weixin_icon.setImageResource(R.drawable.weixin_selected);
			weixin_icon.setTag("checked");
		} else {
			weixin_icon.setImageResource(R.drawable.weixin_unselect);
			weixin_icon.setTag(null);
		}
	}
	
	private void setWeixinCircle(boolean isShare) {
		if (isShare) {
			circle_icon.setImageResource(R.drawable.circle_selected);
			circle_icon.setTag("checked");
		} else {
			circle_icon.setImageResource(R.drawable.circle_unselect);
			circle_icon.setTag(null);
		}
	}
	
	/**
	 * Back press handling. With sharing set, the first press only shows a toast: exit_counts goes
	 * from 0 to 1, and the next press, at 2, proceeds. After publishing, recognized by the send
	 * button's text id, it closes through finishPub; otherwise it only finishes this screen with a
	 * slide animation.
	 */
	private void resultBack() {
		exit_counts++;
		
		if (sharing && exit_counts <= 1) {
			DialogUtils.showShortToast(WebpageShare.this, "确认分享完毕后，再按一次返回");
		} else {
			
			if (btn_send.textId == R.string.exif_flash_0) {
				finishPub();
			} else {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);	
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through resultBack and is consumed.
        if(KeyEvent.KEYCODE_BACK == keyCode){
        	resultBack();
        	
            return true;
        }else{
        	
            return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * Uses the same guard and counter as resultBack, so a press already counted there also counts
	 * here. Closes the editing and preview screens, flags the magazine list for refresh, finishes,
	 * switches the main screen to the center tab and clears the static screen references.
	 */
	private void finishPub() {
		exit_counts++;
		
		if (sharing && exit_counts <= 1) {
			DialogUtils.showShortToast(WebpageShare.this, "确认分享完毕后，再按一次关闭");
		} else {
			if (WebpageEditActivity.instance != null) {
				WebpageEditActivity.instance.finish();
			}
			if (MagazineEditActivity.instance != null) {
				MagazineEditActivity.instance.finish();
			}
			if (WebpagePreview.instance != null) {
				WebpagePreview.instance.finish();
			}
			
			MagazineFragment.refreshData = true;
			
			finish();
			
			// MainActivity.instance must exist here.
			Message msg = MainActivity.instance.getHandler().obtainMessage(MainActivity.SET_TO_TAB);
			msg.arg1 = MainActivity.INDEX_CENTER;
			MainActivity.instance.getHandler().sendMessage(msg);
			
			WebpageEditActivity.instance = null;
			MagazineEditActivity.instance = null;
			WebpagePreview.instance = null;
		}
	}
	
	/**
	 * An empty title box falls back to the title, so for title "Spring" and an empty box the
	 * description is "Spring".
	 */
	private String getDescription1(String desc) {
		return StringUtils.isEmpty(desc) ? title : desc;
	}
	
	/**
	 * An empty title box gives a fixed sentence with the title inside the quote marks; any text in
	 * the box is used unchanged.
	 */
	private String getDescription2(String desc) {
		return StringUtils.isEmpty(desc) ? 
				"我分享了一篇微杂志《" + title + "》，请点开链接查看 "
				 : desc;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    // Hides the keyboard each time the screen returns, for example from the picture picker.
	    hideKeyboard();
	}
	
	/**
	 * Carries the crop size together with the result handlers. The field initializers 640 and 360
	 * run before the constructor body, so the constructor arguments always replace them.
	 */
	public abstract class PictureCallback {
		
		/**
		 * 默认大小
		 * 
		 * @param width
		 * @param height
		 */
		PictureCallback(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		/** 图片宽度 **/
		public int width = 640;
		/** 图片高度 **/
		public int height = 360;
		
		/**
		 * 失败回调
		 * 
		 * @param sError
		 */
		public abstract void onFailed(String sError);

		/**
		 * 成功回调
		 * 
		 * @param sPicUrl
		 */
		public abstract void onSuccess(String sPicUrl);
	}
}
