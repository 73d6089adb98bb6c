/*
 * Shows a paged list of users who liked a magazine, identified by the "mid" extra, and lets the
 * viewer follow or unfollow each of them. Each page is fetched on a background thread.
 * requestLikeList stores the raw JSON in likeInfo and posts message 0 for the first page, 1 for a
 * later page or 2 on failure. LikeHandler runs on the UI thread and calls initView or addMoreLike;
 * both append the new entries to likeVector, inflate one row per entry and advance pageNum. The
 * reusable "显示更多" footer and the isNeedRefesh flag control further loading: onBottom requests the
 * next page only while the flag is set, and clears it first so repeated bottom events do not start
 * overlapping requests. Tapping a row's button posts a follow or unfollow request and, on success,
 * flips the button's selected state and label.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.alvetia.CrashHandler;
import com.lz.imageview.ImageUtils2;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StorageUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.GobackView;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂志点赞用户列表界面，可关注或取消关注列表中的用户。
 */
public class WebpageFavor extends BaseActivity implements View.OnClickListener {

    /**
     * An entry whose "focused" string equals FOCUSED is shown as followed; any other value, not
     * only NOT_FOCUSED, is shown as not followed.
     */
    private static final String FOCUSED = "1"; //已关注
    private static final String NOT_FOCUSED = "0"; //没关注
    private GobackView btn_favor_back;
    private Bundle bundle;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private LikeHandler likeHandler;
    private String moreLikes;
    /**
     * Collects every avatar view added so far, across all pages.
     */
    private Vector<CircularImage> likeImageView;
    private File iconFolder;
    private BorderScrollView like_scroll;
    private LinearLayout like_layout;
    /**
     * Raw JSON of the most recent page response. It is written by the worker thread in
     * requestLikeList and read on the UI thread after the handler message arrives.
     */
    private String likeInfo;
    /**
     * Page number sent with the next request. It starts at 1 and is incremented after each
     * rendered page, so the next onBottom request asks for the following page.
     */
    private int pageNum = 1;
    private String mid;
    /**
     * Avatar side in pixels, one tenth of MainUtils.wWidth truncated to int; e.g. a width of 1080
     * gives 108.
     */
    private int iconWidth;
    private ProgressDialog addTaskDialog;
    private Vector<JSONObject> likeVector; //存放点赞列表的信息
    private TextView addMore; //显示更多
    /**
     * True only while the footer is attached and no page request is pending; onBottom checks it
     * and clears it before starting a request.
     */
    private boolean isNeedRefesh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magazine_favor_layout);
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder =
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default2_loadimg)
                        .showImageForEmptyUri(R.drawable.default2_loadimg)
                        .showImageOnFail(R.drawable.default2_loadimg)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565);

        options = builder.build();
        iconWidth = (int) (MainUtils.wWidth / 10.0f);
        bundle = this.getIntent().getExtras();
        
        // mkdir creates only this last folder level, so the cache directory returned by
        // StorageUtils must already exist for the folder to be created.
        iconFolder =
                new File(StorageUtils.getCacheDirectory(this).getAbsolutePath()
                        + File.separator + "userIconCahch");
        if (!iconFolder.exists() || !iconFolder.isDirectory())
            iconFolder.mkdir();
        likeImageView = new Vector<CircularImage>();
        // getExtras() is dereferenced directly, so callers must start this activity with extras
        // that carry "mid".
        mid = bundle.getString("mid");
        btn_favor_back = (GobackView) findViewById(R.id.btn_favor_back);
        btn_favor_back.setOnClickListener(this);
        // The footer must exist before any response arrives, because case 2 of the handler reads
        // addMore.
        initAddMore();
        like_scroll = (BorderScrollView) findViewById(R.id.like_scroll);
        like_scroll.setOnBorderListener(new BorderScrollView.OnBorderListener() {

            @Override
            public void onTop() {
            }

            @Override
            public void onBottom() {
                // 滚动到底部时加载下一页
                if(isNeedRefesh){
                    isNeedRefesh = false;
                    addMore.setText("正在加载...");
                    new Thread(new Runnable() {
                        public void run() {
                            // Message 1 routes the response to addMoreLike, which appends rows
                            // instead of building the first page.
                            requestLikeList(1);
                        }
                    }).start();
                }
            }
        });

        like_layout = (LinearLayout) findViewById(R.id.like_layout);
        likeHandler = new LikeHandler();
        // The dialog covers only the first load; the handler dismisses it on message 0 or 2.
        addTaskDialog = new ProgressDialog(this);
        addTaskDialog.setMessage("请稍后，正在加载送花列表...");
        addTaskDialog.show();
        new Thread(new Runnable() {
            public void run() {
                // The first page is requested with pageNum 1 and message 0, so the handler calls
                // initView.
                requestLikeList(0);
            }
        }).start();

    }

    /**
     * Created in onCreate on the UI thread, so it is bound to the main looper and handleMessage
     * may touch views. Message 0 renders the first page, 1 appends a page and 2 reports a failed
     * request.
     */
    class LikeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (addTaskDialog.isShowing())
                    addTaskDialog.dismiss();
                initView();
                break;
            case 1:
                //动态添加
                addMoreLike();
                break;
            case 2:
                if (addTaskDialog.isShowing())
                    addTaskDialog.dismiss();
                // On failure, the footer text is restored and loading re-enabled only when the
                // footer is still attached to like_layout.
                if (addMore.getParent() != null) {
                    isNeedRefesh = true;
                    addMore.setText("显示更多");
                }
                break;
            }
        }
    }

    /**
     * 滚动到底部时追加下一页点赞列表
     */
    private void addMoreLike() {
        try {
            // Index of the first new entry; the render loop below starts here so rows from earlier
            // pages are not added again.
            int size = likeVector.size();
            JSONObject likeNum = new JSONObject(likeInfo);
            // The returned value is discarded; getString throws a JSONException when "page" is
            // missing, and the catch below logs it.
            likeNum.getString("page");
            JSONArray likelist = likeNum.getJSONArray("list");
            // An empty page ends paging: the flag stays false and the last child is removed. That
            // child is the footer, which the previous render appended, because onBottom only
            // reaches here while the flag was set.
            if (likelist == null || likelist.length() == 0) {
                // 没有更多数据，移除“显示更多”
                isNeedRefesh = false ;
                like_layout.removeViewAt(like_layout.getChildCount() - 1);
                return;
            }
            // The footer is taken off before new rows are appended, so that it can be re-added
            // after them.
            like_layout.removeViewAt(like_layout.getChildCount() - 1);
            for (int i = 0; i < likelist.length(); i++) {
                JSONObject object = likelist.getJSONObject(i);
                likeVector.add(object);
            }

            /*重新绘制界面*/

            for (; size < likeVector.size(); size++) {
                JSONObject likeJSON = likeVector.get(size);
                String uid = likeJSON.getString("uid");
                String nick = likeJSON.getString("nick");
                String avatar = likeJSON.getString("avatar");
                String focused = likeJSON.getString("focused");

                RelativeLayout likeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.magazine_favor_unit, null);
                Button addAttentionBtn = (Button) likeLayout.findViewById(R.id.btn_attention);
                if (focused.equals(FOCUSED)) {
                    addAttentionBtn.setText("已关注");
                    addAttentionBtn.setSelected(true);
                } else {
                    addAttentionBtn.setText("关注");
                    addAttentionBtn.setSelected(false);
                }
                addAttentionBtn.setTag(uid);
                addAttentionBtn.setOnClickListener(this);
                // The follow button is hidden on the logged-in user's own row.
                if(HttpUtil.getInstance().isUserLoginId(uid)){
                    addAttentionBtn.setVisibility(View.GONE);
                }else {
                    addAttentionBtn.setVisibility(View.VISIBLE);
                }
                
                CircularImage authorIcon = (CircularImage) likeLayout.findViewById(R.id.author_icon);
                authorIcon.getLayoutParams().width = iconWidth;
                authorIcon.getLayoutParams().height = iconWidth;
                // For example, an iconWidth of 108 gives a padding of 27, so the call becomes
                // layout(13, 54, 13, 54).
                int padding = iconWidth / 4;
                authorIcon.layout(padding / 2, padding * 2, padding / 2, padding * 2);
                authorIcon.setTag(uid);
                authorIcon.setOnClickListener(this);
                likeImageView.add(authorIcon);
                TextView authorName = (TextView) likeLayout.findViewById(R.id.author_name);
                authorName.setText(nick);
                like_layout.addView(likeLayout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int) ImageUtils2.dip2px(this, 50)));
                imageLoader.displayImage(avatar, authorIcon, options);
            }
            
            int addMoreHeight = (int) ImageUtils2.dip2px(this, 50);
            // The footer is re-added only when the total row height exceeds the scroll container's
            // height. For example, with addMoreHeight at 150 px, 20 rows give 3000 px, which
            // exceeds a 1920 px container. Otherwise isNeedRefesh stays false and no further page
            // is loaded.
            if (likeVector.size() * addMoreHeight > ((View) like_layout.getParent())
                    .getHeight()) {
                addMore.setText("显示更多");
                isNeedRefesh = true;
                like_layout.addView(addMore);
            }
            // Skipped when an exception is caught above, so pageNum then still names the page just
            // fetched.
            pageNum++;
        } catch (Exception e) {
            e.printStackTrace();
            CrashHandler.writeCrashLog(e);
        }
    }

    /**
     * 初始化显示更多的控件
     */
    private void initAddMore() {
        // Built once. The render methods remove and re-add this same TextView instance, so it must
        // have no parent whenever addView is called with it.
        addMore = new TextView(this);
        addMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ImageUtils2
                .dip2px(this, 50)));
        addMore.setBackgroundColor(0XFFF5F5F5);
        addMore.setGravity(Gravity.CENTER);
        addMore.setText("显示更多");
    }

    /**
     * Renders the first response and creates likeVector on first use. It builds each row the same
     * way as addMoreLike. Unlike addMoreLike, an empty list only skips the rows and still advances
     * pageNum, and only a JSONException is caught.
     */
    private void initView() {
        if (likeVector == null) {
            likeVector = new Vector<JSONObject>();
        }

        try {
            JSONObject likeNum = new JSONObject(likeInfo);
            String page = likeNum.getString("page");
            Integer.parseInt(page);

            JSONArray likelist = likeNum.getJSONArray("list");
            int size = likeVector.size();
            if (likelist != null && likelist.length() > 0) {
                for (int i = 0; i < likelist.length(); i++) {
                    JSONObject object = likelist.getJSONObject(i);
                    likeVector.add(object);
                }

                /*添加到界面*/
                for (; size < likeVector.size(); size++) {
                    JSONObject likeJSON = likeVector.get(size);
                    String uid = likeJSON.getString("uid");
                    String nick = likeJSON.getString("nick");
                    String avatar = likeJSON.getString("avatar");
                    String focused = likeJSON.getString("focused");

                    RelativeLayout likeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.magazine_favor_unit, null);
                    Button addAttentionBtn = (Button) likeLayout.findViewById(R.id.btn_attention);
                    if (focused.equals(FOCUSED)) {
                        addAttentionBtn.setText("已关注");
                        addAttentionBtn.setSelected(true);
                    } else {
                        addAttentionBtn.setText("关注");
                        addAttentionBtn.setSelected(false);
                    }
                    
                    addAttentionBtn.setTag(uid);
                    addAttentionBtn.setOnClickListener(this);
                    if(HttpUtil.getInstance().isUserLoginId(uid)){
                        addAttentionBtn.setVisibility(View.GONE);
                    }else {
                        addAttentionBtn.setVisibility(View.VISIBLE);
                    }
                    
                    
                    CircularImage authorIcon = (CircularImage) likeLayout.findViewById(R.id.author_icon);
                    authorIcon.getLayoutParams().width = iconWidth;
                    authorIcon.getLayoutParams().height = iconWidth;
                    int padding = iconWidth / 4;
                    authorIcon.layout(padding / 2, padding * 2, padding / 2, padding * 2);
                    authorIcon.setTag(uid);
                    authorIcon.setOnClickListener(this);
                    likeImageView.add(authorIcon);
                    TextView authorName = (TextView) likeLayout.findViewById(R.id.author_name);
                    authorName.setText(nick);
                    like_layout.addView(likeLayout, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, (int) ImageUtils2.dip2px(this, 50)));
                    imageLoader.displayImage(avatar, authorIcon, options);
                }
            }

            // The same height threshold as in addMoreLike applies. A first page shorter than the
            // container gets no footer, so onBottom never loads more.
            int addMoreHeight = (int) ImageUtils2.dip2px(this, 50);
            if (likeVector.size() * addMoreHeight > ((View) like_layout.getParent())
                    .getHeight()) {
                isNeedRefesh = true ;
                like_layout.addView(addMore);
            }
            pageNum++;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求点赞列表，成功后向 likeHandler 发送 what 消息
     */
    private void requestLikeList(int what) {
        // Runs on a worker thread and reads pageNum and mid. pageNum must already have been
        // advanced by the previous render for the next page to be requested.
        String params = "mid=" + mid + "&page=" + pageNum;
        // A null result counts as failure and sends message 2 instead of what.
        likeInfo = HttpUtil.getInstance().magazineGetInfo("like/more.json", params, this);
        if (likeInfo != null) {
            likeHandler.sendEmptyMessage(what);
        } else {
            likeHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof CircularImage) {
            final String userid = (String) v.getTag();
            // Tapping your own avatar does nothing; any other avatar opens GuestActivity with that
            // uid passed as "attentionUid".
            if(!HttpUtil.getInstance().USERINFO.get("uid").equals(userid)){
                Intent intent = new Intent();
                intent.setClass(this, GuestActivity.class);
                intent.putExtra("attentionUid", userid);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            
        }
        if (v instanceof Button) {

            final String userid = (String) v.getTag();
            final Button attentionButton = (Button) v;
            // The selected state means followed: selected buttons send focus/delete.json and the
            // others send focus/add.json.
            final boolean isAttention = attentionButton.isSelected();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String request = isAttention ? "focus/delete.json" : "focus/add.json";

                    String params = "userids=" + userid;
                    String result =
                            HttpUtil.getInstance().magazinePost(request, params, WebpageFavor.this);
                    // Any reply other than the string "false" (case-insensitive) counts as
                    // success; on failure nothing visible changes.
                    boolean isSuccess = !result.equalsIgnoreCase("false");
                    if (isSuccess)
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String prompt = !isAttention ? "关注成功" : "取消关注成功";
                                Toast.makeText(WebpageFavor.this, prompt, Toast.LENGTH_SHORT).show();
                                // The selected state and its matching label are flipped inside
                                // runOnUiThread, because the request ran on a worker thread.
                                attentionButton.setSelected(!isAttention);
                                if (attentionButton.isSelected())
                                    attentionButton.setText("已关注");
                                else
                                    attentionButton.setText("关注");
                            }
                        });
                }
            }).start();
            // The return keeps button clicks from falling through to the back-button check below.
            return;

        }
        if (v.getId() == R.id.btn_favor_back) {
            finish();
        }
    }
}
