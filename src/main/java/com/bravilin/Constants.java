/*
 * Shared constant values used across the app: server and CDN base addresses, codes passed between
 * screens, sign-in channels, push commands, file-name prefixes and a bitmap config. Classes that
 * implement the interface can use these values without qualifying them. Several groups reuse the
 * same numbers or strings, so a value has meaning only together with the key or field it is read
 * from.
 */
package com.bravilin;

import android.graphics.Bitmap;

public interface Constants {
	
	/**
	 * Fields in an interface are implicitly public static final. The other API addresses below
	 * repeat this host and port as full literals, so changing the server means editing each of
	 * them.
	 */
	public final String SERVICE_URL = "http://api.app.example:6060/";
	public final String WEB_URL = "weburl";

	public static final String MAGAZINE_DYNAMIC = "dynamic";
	public static final String MAGAZINE_CLASSIC = "classic";

	public static final String MAGAZINE_FROM_MINE = "mine";
	public static final String MAGAZINE_FROM_DRAFT = "draft";
	public static final String MAGAZINE_FROM_SINGLEPAGE = "singlepage";
	public static final String MAGAZINE_FROM_MULTIPAGE = "multipage";
	
	/**
	 * These four are the 'type' codes that JumpMaintainService reads from a local request to pick
	 * the target screen, e.g. type=2 opens a theme.
	 */
	public static final int TYPE_GUEST = 1;
	public static final int TYPE_THEME = 2;
	public static final int TYPE_EDIT = 3;
	public static final int TYPE_ACTIVITY = 4;
	
	/** 0:从浏览界面进入预览界面 */
	public static final String PREVIEW_FROM_BROWSE = "0";
	/** 1:从经典界面进入预览界面 */
	public static final String PREVIEW_FROM_CLASSIC = "1";
	/** 2:从动态界面进入预览界面 */
	public static final String PREVIEW_FROM_DYNAMIC = "2";
	/** 3:从多页界面进入预览界面 */
	public static final String PREVIEW_FROM_MULTIPAGE = "3";
	/** 4:从我的界面进入预览界面 */
	public static final String PREVIEW_FROM_MINE = "4";

	/** 一键分享登录选择界面相关常量，从preview批量上传图片用  */
	public static final int STATUS_BIND_NONE = 0;
	public static final int STATUS_BIND_MAIN = -1;
	public static final int STATUS_BIND_SUB  = 1;
	
	/** 从preview批量上传图片用  */
	public static final int PICKSOURCE_CLASSIC = 10;
	public static final int PICKSOURCE_MULTIPAGE = 20;
	public static final int PICKSOURCE_DYNAMIC = 30;
	public static final int PICKSOURCE_COVER = 40;
	public static final int PICKSOURCE_MULTPIC = 50;
	
	/** 从A跳转到B传递Bundle时使用的Key */
	public static final String FROM_OBJ = "from_object";
	
	/**
	 * Has the same value, "40", as CHANNEL_WEIXIN, so the value alone cannot tell the two apart.
	 */
	public static final String APP_CLIENT =  "40";
	
	/** 客户端授权  */
	public static final String CHANNEL_SINA =  "10";
	/** 客户端授权  */
	public static final String CHANNEL_TENCENT =  "20";
	/** 客户端授权  */
	public static final String CHANNEL_WEIXIN =  "40";
	/** 客户端授权 */
	public static final String CHANNEL_CIRCLE =  "30";
	/** 客户端授权 */
	public static final String CHANNEL_QQ =  "60";
	/** 客户端授权 */
	public static final String CHANNEL_QZONE =  "50";
	/** 客户端授权 */
	public static final String CHANNEL_RENREN =  "70";
	/** 客户端授权 */
	public static final String CHANNEL_DOUBAN =  "80";
	/** 客户端授权 */
	public static final String CHANNEL_APP =  "90";

	/** WEB页面跳转APP相关 */
	public static final int JUMP_TO_GUEST = 1;
	/**
	 * JumpMaintainService puts these under 'jumpstatus' when it has to launch the app.
	 * JUMP_TO_ACTIVITY is 3 while TYPE_ACTIVITY is 4, so request types and launch codes are
	 * separate numbering sets.
	 */
	public static final int JUMP_TO_THEME = 2;
	public static final int JUMP_TO_ACTIVITY = 3;

	public static final String MAGAZEINE_DEFAULT = "http://cdn.app.example/app_magazine_default.png";
	/** 邀请好友默认栏目中央图 */
	public static final String RECOMMEND_DEFAULT = "http://cdn.app.example/app_invitefriend.png";
	/**
	 * Uses the same host and port as SERVICE_URL, but is written out in full rather than built
	 * from it.
	 */
	public static final String RECOMMEND_URL = "http://api.app.example:6060/system/recommend.action?os=android";
	public static final String HELP_URL = "http://api.app.example:6060/system/help.action?os=android";
	public static final String EZHELP_URL = "http://api.app.example:6060/system/ezhelp.action";
	public static final String AGREEMENTS_URL = "http://api.app.example:6060/pages/system/agreements.html";
	
	/**
	 * MAGAZEINE_DEFAULT and RECOMMEND_DEFAULT above start with this same CDN base.
	 */
	public static final String QINIU_URL = "http://cdn.app.example/";
		
	public static final String IMG_SUFIX = ".jpg";
	public static final String ANON_PREFIX = "anon_";
	public static final String CUSTOMER_HEADER_PREFIX = "avatar_";
	public static final String CUSTOMER_BACKGROUND_PREFIX = "userbg_";
	public static final String MSG_TYPE_SEND = "send";
	
	/** 杂志分页类型 单封面  */
	public static final int PAGETYPE_MULT_A = 2;
	/** 杂志分页类型  封面+底图*/
	public static final int PAGETYPE_MULT_B = 3;
	/** 杂志分页类型  封面+底图+文字*/
	public static final int PAGETYPE_MULT_C = 4;
	
	/** 加V类型 微博子账户 */
	public static final int TYPE_SNS_WEIBO = 20;
	/** 加V类型 微信子账户 */
	public static final int TYPE_SNS_WEIXIN = 10;
	/** 加V类型 QQ子账户 */
	public static final int TYPE_SNS_QQ = 30;
	/** 加V类型 手机号子账户 */
	public static final int TYPE_SNS_MOBILE = 40;
	/** 绑定操作 */
	public static final int ACTION_BIND_SNS = 0;
	/** 取消绑定操作 */
	public static final int ACTION_UNBIND_SNS = 1;
	public static final int HEIGHT_KEY = 99;
	/** 请求App版本号 */ 
	public static final int REQ_VERSION = 4200;
	
	//Notification更新
	public static final String BROADCASTRECEIVER_NOTIFY = "com.bravilin.ui.MainActivity.NumNotification";
	
	//Push alise
	public static final String PUSH_ALISE = "BRAVILIN";
	//Push command(跳转指定Activity)
	public static final String PUSH_CMD_ACTIVITY = "10001";
	//Push command(跳转指定Magazine)
	public static final String PUSH_CMD_MAGAZINE = "10002";
	//Push command(跳转消息界面)
	public static final String PUSH_CMD_MESSAGE = "10003";
	//前缀
	public static final String PUSH_PREFIX = "bravilin_";
	//官方ID
	public static final String OFFICAL_UID = "1000000";
	
	/**
	 * ARGB_8888 stores 4 bytes per pixel. For example, a 1080×1920 bitmap takes 1080 × 1920 × 4 =
	 * 8,294,400 bytes, about 8.3 MB.
	 */
	public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	
	
	/**   性别常量  */
	public static final String SEX_FEMALE = "20";
	/**
	 * Gender codes are strings, not ints, so they must be compared with equals.
	 */
	public static final String SEX_MALE = "10";
	public static final String SEX_NONE = "30";

}
