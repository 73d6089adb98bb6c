/*
 * Lets the user build a multi-page web page from a list of pictures and save it as a draft. The
 * cover page is composed from a numbered template with editable title and author fields. Each
 * further picture gets its own pager page with a styled text box, and a trailing add page is kept
 * while there are fewer than 30 pictures. filelist and views stay index-aligned, and pictures are
 * loaded lazily through ImageLoader and Myhandle and recycled once they are two pages away, which
 * bounds memory. A preview renders the cover and pages to JPEGs in a per-session cache directory,
 * converts the span-styled text to HTML, fills HTML templates through WebpageUtil and opens
 * WebpagePreview; other activities hand back pictures, edited pictures, a template choice or music
 * through onActivityResult.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.common.utils.StringUtils;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.Constant;
import com.lz.beauty.MeituFolderSelectActivity;
import com.lz.communityshare.WebpageDraft.DraftItem;
import com.lz.communityshare.WebpageUtil.WContentItem;
import com.lz.communityshare.opengl.TemplateGalleryActivity;
import com.lz.alvetia.MainActivity;
import com.lz.imageview.AppUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilin.util.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebpageTemplateEditActivity extends Activity {

    /**
     * Public and static, so it can be reached without a reference to an activity instance;
     * onCreate replaces it for each new instance. Message 2 ends the session (deleting the draft
     * if editing one), 3 is a delayed fallback load and 4 balances loaded and recycled pictures
     * around the current page.
     */
    public static Myhandle myhandle;//页面切换时图片的加载与回收。
    ViewPager viewpage;
    /**
     * Pictures in page order: index 0 is the cover picture and index i (i ≥ 1) is shown by
     * views.get(i). Every insert or removal must touch this list and views at the same index, or
     * later lookups by position will read the wrong page. The add actions cap it at 30 entries.
     */
    ArrayList<File> filelist = new ArrayList<File>();
    /**
     * Pager pages: view1 (the cover) at 0, one show2 page per further picture, and view3 (the add
     * page) last whenever filelist has fewer than 30 entries. So views.size() is filelist.size() +
     * 1 below the cap and equals filelist.size() at the cap, which getdata relies on when it
     * counts pages.
     */
    ArrayList<View> views;
    /**
     * Index of the adapter's primary item, written by setPosition from setPrimaryItem. Delete,
     * insert, replace, bold and the size buttons act on this index, and imgEdit passes it to the
     * photo editor.
     */
    int currposotion = 0;
    /**
     * Request code for a picture chosen from the add page; onActivityResult appends it as a new
     * last page.
     */
    int ADD_PIC_BACK = 1;
    /**
     * Subtracted from the screen height when disheight is computed in onCreate.
     */
    int contentTop = MainActivity.contentTop;//最上面边框的宽度。
    EditText zuozhe;
    /**
     * Front-layer fields of the cover: et holds the author and view-count EditTexts, er and el
     * their two rectangles, sr the single 1080×1920 source rect, and color and g their text colors
     * and gravities. er/el always copy slots 1 and 3 of editRect/editLayoutRect, so the front
     * fields cover those two content slots.
     */
    EditText[] et;
    Rect[] er, sr, el;
    int[] color;
    int[] g;
    int count;
    /**
     * Today's date as zero-padded strings, filled in onCreate and used as the date text on the
     * cover.
     */
    String smonth, sdate, syear;
    TextView liulan;
    String[] textcontent;
    /**
     * Cover page containers taken from view1: contentLayout holds the FirstView and is what
     * CompleteContent captures as the cover image; frontLayout holds the FrontView. Template
     * changes clear both before initView rebuilds them.
     */
    LinearLayout contentLayout, frontLayout, linear2, linear3, linear4;//主体显示，封面显示,底部选项，底部选项中的无键盘选项和有键盘选项
    View view1, view2, view3;
    MyViewPagerAdapter adapter;
    /**
     * Most of these buttons sit in the bottom bars linear2 (cover), linear3 (content page) and
     * linear4 (while editing text). onPageSelected and the edit buttons switch between those bars.
     */
    ImageButton addpic, addmu, review, changetemp, textedit, bold, bigsize, smallsize, finishedit, changepic, beautypic, review1, changepic1, beautypic1, deletepic;
    ImageView add_pic;
    File webpageFile, cacheFile;
    LayoutInflater inflater;
    TableLayout tableLayout;
    private FirstView absoluteLayout;
    private FrontView absoluteLayout1;
    DrawEditView date;
    String bgMusic = "";
    long currentTime = 0;
    /**
     * Template coordinate space; every Rect used to lay out the cover is given in these 1080×1920
     * units, matching sourceRect and sr.
     */
    public static int BITMAPWIDTH = 1080, BITMAPHEIGHT = 1920;
    /**
     * Template number chosen from the intent (default 1), the draft or the template gallery. It
     * selects the layout in initView and the pair of HTML resources in CompleteContent; only 1 to
     * 4 are handled, and any other value builds no cover.
     */
    int position;//主题
    /**
     * Full screen width and the height left after contentTop, both set in onCreate. loadbitmap
     * skips downsampling below 1000 px only when a picture fits inside this size.
     */
    public static int diswidth = 0, disheight = 0;
    DrawEditView yuedu;
    /**
     * Draft content parsed in onCreate: entry i has the "path" and "content" of page i, with entry
     * 0 being the cover. addview2 reads the text of each page from it.
     */
    JSONArray jsonArray;
    /**
     * Written into each saved draft as a string; nothing shown here changes it from 0.
     */
    int index = 0;
    /**
     * Declared heights of the top bar and the divider line, subtracted to get displayheight.
     */
    int lineHeight, topHeight;
    FrameLayout linear1;
    /**
     * Screen area left for a page: width is diswidth, and height is disheight minus the top bar
     * and the divider. Each page's text box may grow to 40% of this height.
     */
    public static int displaywidth, displayheight;
    /**
     * Positions of the two front-layer cover text lines, written as template pixel over template
     * size (for example 839 / 1920 for the line whose rect starts at y 839). It is passed
     * unchanged to WebpageUtil.general when the HTML is generated.
     */
    String coverLoc = "";
    /**
     * The draft being edited, or after a save the draft just written. getdata compares against it
     * to decide whether anything changed.
     */
    WebpageDraft.DraftItem draftItem = null;
    boolean isDraft = false;
    String title = "";
    String auther = "";
    ProgressDialog progress;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Page index from onPageSelected, -1 until the first selection. Myhandle clamps it into
     * 1..filelist.size()-1 before using it. It can briefly differ from currposotion, which follows
     * setPrimaryItem instead.
     */
    int currentpos = -1;
    /**
     * Set when the add page starts the picker. While it is set, message 3 does not decode the
     * current page itself; message 3 then clears it.
     */
    boolean picadd = false;
    /**
     * Content layer of the cover: four EditTexts (0 the title, 2 the date, 1 and 3 empty under the
     * front layer's author and view count) with their colors, gravities and rectangles in template
     * units. editRect and editLayoutRect differ only at slot 1, where the layout rect is wider.
     */
    private int[] textColor;
    private String[] text;
    private int[] gravity;
    private int editCounts;
    private EditText[] editTexts;
    private Rect[] editRect;
    private Rect[] editLayoutRect;
    private Rect[] sourceRect;
    /**
     * Set by initView only when the author came from the stored nickname on the first build. It
     * makes the author field read-only and is cleared at once.
     */
    boolean getfromsp = false;

    /**
     * Unused by the code shown; the editor output folder comes from AppUtil.getEditFolder instead.
     */
    private static final String FOLDER_NAME = "aviary";

    /**
     * Secret paired with the Aviary API key.
     */
    private static final String API_SECRET = "YOUR_AVIARY_API_SECRET";

    /**
     * Dialog id passed to showDialog when imgEdit finds external storage not mounted.
     */
    private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
    /**
     * Request code for the template gallery; the result rebuilds the cover with the chosen
     * template.
     */
    private static final int CHANGE_TEMPLATE = 2;
    /**
     * Folder that receives the photo editor's output files; onCreate creates it if it is missing.
     */
    private File mGalleryFolder;
    /**
     * Login state read from preferences; only the value "1" makes the author default to the stored
     * nickname.
     */
    String statusvalue;
    private String mApiKey;
    /**
     * Session id sent with the last editor launch: a SHA-256 of the launch time joined with the
     * API key.
     */
    public static String mSessionId;
    /**
     * Absolute path of the file the photo editor was last asked to write.
     */
    String mOutputFilePath;

    /**
     * Builds the whole editor. It reads either a fresh picture list or a draft, builds the cover,
     * one page per further picture and the add page, then wires the pager and the buttons. The
     * order matters: filelist must be complete before the cover and pages are built, and views
     * must be complete before the adapter is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webpagetempedit);
        // Display options for ImageLoader
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // The spinner stays up while CompleteContent runs on its background thread and is
        // dismissed from the UI thread when the preview opens.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress
                .setMessage(getResources().getString(
                        R.string.save_setting_waiting));
        // Created before any page can be selected, because the page listener and onActivityResult
        // post messages to it.
        myhandle = new Myhandle();
        SharedPreferences statsu = getSharedPreferences(
                "alvetia_sdk_setting_login", Context.MODE_PRIVATE);
        // A missing value reads as "2", which counts as not logged in.
        statusvalue = statsu.getString("status_data", "2");// 获取登陆状态
        diswidth = getWindowManager().getDefaultDisplay().getWidth();
        // The height excludes contentTop, so the page area computed later starts below that
        // border.
        disheight = getWindowManager().getDefaultDisplay().getHeight() - contentTop;
        views = new ArrayList<View>();
        filelist = new ArrayList<File>();
        // The "isdraft" extra selects the source. Without extras, filelist stays empty and
        // position stays 0, so no cover is built and only the cover and add pages exist.
        if (this.getIntent().getExtras() != null) {//通过这个用来判断是直接从新建过来的还，还是从草稿那边传过来的，还要判断里面是从哪个点进来的
            isDraft = getIntent().getExtras().getBoolean("isdraft", false);
            if (!isDraft) {
                // A list of path strings; its first path becomes the cover picture, and the rest
                // become pages 1 onward.
                ArrayList<String> filepathlist = (ArrayList<String>) getIntent()
                        .getSerializableExtra("share_list");
                for (int i = 0; i < filepathlist.size(); i++) {
                    filelist.add(new File(filepathlist.get(i)));
                }
                position = getIntent().getIntExtra("position", 1);
            } else {
                draftItem = (DraftItem) getIntent().getSerializableExtra(
                        "draft_item");
                // The draft stores its template number as a string; the switch below matches the
                // same string directly.
                position = Integer.valueOf(draftItem.position);
                bgMusic = draftItem.bgmusic;
            }
        }
        // Each session gets a fresh directory under the webpage cache, named by the creation time
        // in millis. CompleteContent renames it on every preview, and onDestroy clears its parent.
        currentTime = System.currentTimeMillis();
        cacheFile = new File(
                StorageUtils.getWebpageCacheDirectory(this),
                currentTime + "");
        cacheFile.mkdirs();

        viewpage = (ViewPager) findViewById(R.id.viewpage);
        Calendar c = Calendar.getInstance();
        syear = c.get(Calendar.YEAR) + "";// 获取年
        // Calendar months start at 0, so 1 is added; March gives 3.
        int month = c.get(Calendar.MONTH) + 1;// 获取月 从0开始的
        int date = c.get(Calendar.DAY_OF_MONTH);// 获取日期
        // Zero-padded to two digits: month 3 gives "03" and month 11 gives "11"; the day is
        // handled the same way.
        smonth = month < 10 ? "0" + month : month + "";// 月转换为字符串
        sdate = date < 10 ? "0" + date : date + "";// 日期转换为字符串
        inflater = this.getLayoutInflater();
        view1 = inflater.inflate(R.layout.show1, null);
        view3 = inflater.inflate(R.layout.showadd, null);
        // Read from the layout params rather than measured, because nothing has been laid out yet
        // in onCreate.
        topHeight = ((FrameLayout) findViewById(R.id.linear1)).getLayoutParams().height;
        lineHeight = findViewById(R.id.line).getLayoutParams().height;
        displaywidth = diswidth;
        displayheight = disheight - topHeight - lineHeight;
        contentLayout = (LinearLayout) view1.findViewById(R.id.viewshow);
        frontLayout = (LinearLayout) view1.findViewById(R.id.frontshow);
        views.add(view1);
        linear1 = (FrameLayout) findViewById(R.id.linear1);
        // The draft path repeats initView's four template cases but takes the title and author
        // from the draft instead of from existing fields. It also locks the author field when it
        // matches the logged-in nickname.
        if (isDraft) {
            try {
                // draftItem.content is the array getdata writes. Each entry's path is inserted at
                // its own index, so page order is restored exactly.
                jsonArray = new JSONArray(draftItem.content);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    File file = new File(jsonObject.getString("path"));
                    filelist.add(i, file);
                }
                switch (draftItem.position) {
                    case "1":
                        editCounts = 4;
                        // An empty saved title becomes null so getEditTexts shows the hint instead
                        // of empty text; getdata turns null back into "" before comparing.
                        if (draftItem.title.equals(""))
                            draftItem.title = null;
                        text = new String[]{
                                draftItem.title,
                                "",
                                syear + "." + smonth + "." + sdate,
                                ""};
                        textColor = new int[]{0xff800000, 0xff000000, 0xff000000, 0xffffffff};
                        gravity = new int[]{Gravity.CENTER, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER};
                        editTexts = getEditTexts(editCounts, text, textColor, gravity);
                        editRect = new Rect[editCounts];
                        editRect[0] = new Rect(200, 656, 880, 800);
                        editRect[1] = new Rect(386, 839, 704, 871);
                        editRect[2] = new Rect(450, 1062, 640, 1105);
                        editRect[3] = new Rect(436, 1006, 656, 1045);
                        editLayoutRect = new Rect[editCounts];
                        editLayoutRect[0] = new Rect(200, 656, 880, 800);
                        editLayoutRect[1] = new Rect(356, 834, 734, 877);
                        editLayoutRect[2] = new Rect(450, 1062, 640, 1105);
                        editLayoutRect[3] = new Rect(436, 1006, 656, 1045);
                        sourceRect = new Rect[1];
                        sourceRect[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout = new FirstView(this, filelist, 1, 1, R.drawable.first_view1, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                        count = 2;
                        textcontent = new String[]{
                                draftItem.author,
                                "浏览量：0"
                        };
                        color = new int[]{0xff000000, 0xffffffff};
                        g = new int[]{Gravity.CENTER, Gravity.CENTER};
                        et = getEditTexts(count, textcontent, color, g);
                        // The author field is disabled only when the user is logged in and the
                        // stored nickname equals the draft's author text exactly.
                        if (statusvalue.equals("1")) {
                            SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                    Context.MODE_PRIVATE);
                            String getnick = usepreferences.getString("usernick_data", "0");
                            if (getnick.equals(draftItem.author)) {
                                et[0].setEnabled(false);
                            }
                        }
                        er = new Rect[2];
                        er[0] = new Rect(386, 839, 704, 871);
                        er[1] = new Rect(436, 1006, 656, 1045);
                        el = new Rect[2];
                        el[0] = new Rect(356, 834, 734, 877);
                        el[1] = new Rect(436, 1006, 656, 1045);
                        sr = new Rect[1];
                        sr[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout1 = new FrontView(this, 1, 1, R.drawable.first_view1, sr, et, er, el, color, true);
                        frontLayout.addView(absoluteLayout1);
                        contentLayout.addView(absoluteLayout);
                        // Same coverLoc string as initView's case 1, so a draft and a fresh page
                        // with the same template produce the same HTML layout.
                        coverLoc = "[" +
                                "{'mtop': 839 / 1920, 'mleft': 0, 'mright': 0, 'fontsize': 32 / 1080, 'color': 'rgba(0, 0, 0, 1)'}, " +
                                "{'mtop': 996 / 1920, 'mleft': 0, 'mright': 0, 'fontsize': 30 / 1080, 'color': 'rgba(255, 255, 255, 1)'}]";
                        break;
                    case "2":
                        editCounts = 4;
                        if (draftItem.title.equals(""))
                            draftItem.title = null;
                        text = new String[]{
                                draftItem.title,
                                "",
                                syear + "." + smonth + "." + sdate,
                                ""};
                        textColor = new int[]{0xff800000, 0xff000000, 0xff000000, 0xff000000};
                        gravity = new int[]{Gravity.LEFT, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER};
                        editTexts = getEditTexts(editCounts, text, textColor, gravity);
                        editRect = new Rect[editCounts];
                        editRect[0] = new Rect(64, 325, 660, 460);
                        editRect[1] = new Rect(759, 1459, 967, 1495);
                        editRect[2] = new Rect(759, 1528, 967, 1574);
                        editRect[3] = new Rect(55, 473, 364, 519);
                        editLayoutRect = new Rect[editCounts];
                        editLayoutRect[0] = new Rect(64, 325, 660, 460);
                        editLayoutRect[1] = new Rect(714, 1454, 1007, 1498);
                        editLayoutRect[2] = new Rect(759, 1528, 967, 1574);
                        editLayoutRect[3] = new Rect(55, 473, 364, 519);
                        sourceRect = new Rect[1];
                        sourceRect[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout = new FirstView(this, filelist, 2, 1, R.drawable.first_view2, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                        count = 2;
                        textcontent = new String[]{
                                draftItem.author,
                                "浏览量：0"
                        };
                        color = new int[]{0xff000000, 0xff000000};
                        g = new int[]{Gravity.CENTER, Gravity.LEFT};
                        et = getEditTexts(count, textcontent, color, g);
                        if (statusvalue.equals("1")) {
                            SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                    Context.MODE_PRIVATE);
                            String getnick = usepreferences.getString("usernick_data", "0");
                            if (getnick.equals(draftItem.author)) {
                                et[0].setEnabled(false);
                            }
                        }
                        er = new Rect[2];
                        er[0] = new Rect(759, 1459, 967, 1495);
                        er[1] = new Rect(55, 473, 364, 519);
                        el = new Rect[2];
                        el[0] = new Rect(714, 1454, 1007, 1498);
                        el[1] = new Rect(55, 473, 364, 519);
                        sr = new Rect[1];
                        sr[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout1 = new FrontView(this, 2, 1, R.drawable.first_view2, sr, et, er, el, color, true);
                        frontLayout.addView(absoluteLayout1);
                        contentLayout.addView(absoluteLayout);
                        coverLoc = "[" +
                                "{'mtop': 1459 / 1920, 'mleft': 750 / 1080, 'mright': 0, 'fontsize': 32 / 1080, 'color': 'rgba(0, 0, 0, 1)'}, " +
                                "{'mtop': 465 / 1920, 'mleft': 60 / 1080, 'mright': 0, 'fontsize': 45 / 1080, 'color': 'rgba(0, 0, 0, 1)'}]";
                        break;
                    case "3":
                        editCounts = 4;
                        if (draftItem.title.equals(""))
                            draftItem.title = null;
                        text = new String[]{
                                draftItem.title,
                                "",
                                syear + "." + smonth + "." + sdate,
                                ""};
                        textColor = new int[]{0xffffffff, 0xffffffff, 0x88ffffff, 0xffffffff};
                        gravity = new int[]{Gravity.RIGHT, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER};
                        editTexts = getEditTexts(editCounts, text, textColor, gravity);
                        editRect = new Rect[editCounts];
                        editRect[0] = new Rect(320, 1280, 1047, 1428);
                        editRect[1] = new Rect(746, 1671, 1022, 1714);
                        editRect[2] = new Rect(622, 1460, 1038, 1600);
                        editRect[3] = new Rect(623, 1763, 1022, 1845);
                        editLayoutRect = new Rect[editCounts];
                        editLayoutRect[0] = new Rect(320, 1280, 1047, 1428);
                        editLayoutRect[1] = new Rect(550, 1671, 1022, 1714);
                        editLayoutRect[2] = new Rect(622, 1460, 1038, 1600);
                        editLayoutRect[3] = new Rect(623, 1763, 1022, 1845);
                        sourceRect = new Rect[1];
                        sourceRect[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout = new FirstView(this, filelist, 3, 1, R.drawable.first_view3, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                        count = 2;
                        textcontent = new String[]{
                                draftItem.author,
                                "浏览量：0"
                        };
                        color = new int[]{0xffffffff, 0xffffffff};
                        g = new int[]{Gravity.RIGHT, Gravity.RIGHT};
                        et = getEditTexts(count, textcontent, color, g);
                        if (statusvalue.equals("1")) {
                            SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                    Context.MODE_PRIVATE);
                            String getnick = usepreferences.getString("usernick_data", "0");
                            if (getnick.equals(draftItem.author)) {
                                et[0].setEnabled(false);
                            }
                        }
                        er = new Rect[2];
                        er[0] = new Rect(746, 1671, 1022, 1714);
                        er[1] = new Rect(623, 1763, 1022, 1845);
                        el = new Rect[2];
                        el[0] = new Rect(550, 1671, 1022, 1714);
                        el[1] = new Rect(623, 1763, 1022, 1845);
                        sr = new Rect[1];
                        sr[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout1 = new FrontView(this, 3, 1, R.drawable.first_view3, sr, et, er, el, color, true);
                        frontLayout.addView(absoluteLayout1);
                        contentLayout.addView(absoluteLayout);
                        coverLoc = "[" +
                                "{'mtop': 1671 / 1920, 'mleft': 0, 'mright': 68 / 1080, 'fontsize': 44 / 1080, 'color': 'rgba(255, 255, 255, 1)'}, " +
                                "{'mtop': 1750 / 1920, 'mleft': 0, 'mright': 68 / 1080, 'fontsize': 76 / 1080, 'color': 'rgba(255, 255, 255, 0.65)'}]";
                        break;
                    case "4":
                        editCounts = 4;
                        if (draftItem.title.equals(""))
                            draftItem.title = null;
                        text = new String[]{
                                draftItem.title,
                                "",
                                syear + "/" + smonth + "/" + sdate,
                                ""};
                        textColor = new int[]{0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
                        gravity = new int[]{Gravity.RIGHT, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER};
                        editTexts = getEditTexts(editCounts, text, textColor, gravity);
                        editRect = new Rect[editCounts];
                        editRect[0] = new Rect(395, 1073, 994, 1204);
                        editRect[1] = new Rect(700, 1387, 986, 1432);
                        editRect[2] = new Rect(731, 1461, 988, 1518);
                        editRect[3] = new Rect(630, 1217, 982, 1277);
                        editLayoutRect = new Rect[editCounts];
                        editLayoutRect[0] = new Rect(395, 1073, 994, 1204);
                        editLayoutRect[1] = new Rect(573, 1387, 986, 1432);
                        editLayoutRect[2] = new Rect(731, 1461, 988, 1518);
                        editLayoutRect[3] = new Rect(630, 1217, 982, 1277);
                        sourceRect = new Rect[1];
                        sourceRect[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout = new FirstView(this, filelist, 4, 1, R.drawable.first_view4, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                        count = 2;
                        textcontent = new String[]{
                                draftItem.author,
                                "浏览量：0"
                        };
                        color = new int[]{0xffffffff, 0xffffffff};
                        g = new int[]{Gravity.RIGHT, Gravity.RIGHT};
                        et = getEditTexts(count, textcontent, color, g);
                        if (statusvalue.equals("1")) {
                            SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                    Context.MODE_PRIVATE);
                            String getnick = usepreferences.getString("usernick_data", "0");
                            if (getnick.equals(draftItem.author)) {
                                et[0].setEnabled(false);
                            }
                        }
                        er = new Rect[2];
                        er[0] = new Rect(700, 1387, 986, 1432);
                        er[1] = new Rect(630, 1217, 982, 1277);
                        el = new Rect[2];
                        el[0] = new Rect(573, 1387, 986, 1432);
                        el[1] = new Rect(630, 1217, 982, 1277);
                        sr = new Rect[1];
                        sr[0] = new Rect(0, 0, 1080, 1920);
                        absoluteLayout1 = new FrontView(this, 4, 1, R.drawable.first_view4, sr, et, er, el, color, true);
                        frontLayout.addView(absoluteLayout1);
                        contentLayout.addView(absoluteLayout);
                        coverLoc = "[" +
                                "{'mtop': 1387 / 1920, 'mleft': 0, 'mright': 102 / 1080, 'fontsize': 44 / 1080, 'color': 'rgba(255, 255, 255, 1)'}, " +
                                "{'mtop': 1209 / 1920, 'mleft': 0, 'mright': 102 / 1080, 'fontsize': 50 / 1080, 'color': 'rgba(255, 255, 255, 1)'}]";
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A fresh page: initView builds the cover from the template number taken from the
            // intent.
            initView(position);
        }
        linear2 = (LinearLayout) findViewById(R.id.linear2);
        linear3 = (LinearLayout) findViewById(R.id.linear3);
        linear4 = (LinearLayout) findViewById(R.id.linear4);
        review1 = (ImageButton) findViewById(R.id.review1);
        review1.setOnClickListener(click);
        changepic1 = (ImageButton) findViewById(R.id.changepic1);
        // Replaces the current page's picture: the picker returns with SHARE_REPLACE_CODE, and
        // onActivityResult swaps the file at currposotion.
        changepic1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent keepintent = new Intent(WebpageTemplateEditActivity.this, MeituFolderSelectActivity.class);
                Bundle keepbundle = new Bundle();
                keepbundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                keepbundle.putInt("intentFlag", 0);
                keepintent.putExtras(keepbundle);
                startActivityForResult(keepintent, Constant.SHARE_REPLACE_CODE);
            }
        });
        beautypic1 = (ImageButton) findViewById(R.id.beautypic1);
        beautypic1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the photo editor on the current page's picture; the result returns as
                // SHARE_BEAUTY_CODE and is applied at currposotion.
                imgEdit(filelist.get(currposotion));
            }
        });
        addpic = (ImageButton) findViewById(R.id.addpic);
        addpic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // At 30 pictures only a toast is shown; below the cap the picker result (request
                // 202) is inserted before the current page.
                if (filelist.size() == 30) {
                    EZApplication.ezToast
                            .setText(R.string.webpage_edit_insert_max);
                    EZApplication.ezToast.show();
                } else {
                    Intent insetintent = new Intent(WebpageTemplateEditActivity.this, MeituFolderSelectActivity.class);
                    Bundle keepbundle = new Bundle();
                    keepbundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                    keepbundle.putInt("intentFlag", 0);
                    insetintent.putExtras(keepbundle);
                    startActivityForResult(insetintent, 202);
                }
            }
        });
        deletepic = (ImageButton) findViewById(R.id.deletepic);
        deletepic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(WebpageTemplateEditActivity.this)
                        .setTitle("删除")
                        .setMessage("确认删除当前页吗？")
                        .setPositiveButton(R.string.feather_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // The index is kept so that, after the rebuild, the pager
                                        // shows the page that moved into the deleted slot. The add
                                        // page is re-added only when the list drops from the cap
                                        // of 30 to 29, since only then was it absent. A new
                                        // adapter is set because PagerAdapter's default
                                        // getItemPosition keeps existing pages in place after a
                                        // structural change.
                                        int selectposition = currposotion;
                                        views.remove(currposotion);
                                        filelist.remove(currposotion);
                                        if (filelist.size() == 29) {
                                            views.add(view3);
                                        }
                                        viewpage.removeAllViews();
                                        adapter = new MyViewPagerAdapter(views);
                                        adapter.notifyDataSetChanged();
                                        viewpage.setAdapter(adapter);
                                        viewpage.setCurrentItem(selectposition);
                                        // With the limit at views.size() - 1, every page stays
                                        // attached, so each page's text box keeps its content
                                        // while off screen.
                                        viewpage.setOffscreenPageLimit(views.size() - 1);
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            }
        });
        // Pages 1 to n-1 are built after the cover; addview2 appends each to views, so
        // views.get(i) matches filelist.get(i).
        if (filelist.size() > 1) {
            for (int i = 1; i < filelist.size(); i++) {
                try {
                    addview2(filelist.get(i), i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The add page goes last and only below the cap, matching the check in the add button.
        if (filelist.size() < 30) {
            views.add(view3);
        }
        addmu = (ImageButton) findViewById(R.id.addmu);
        addmu.setOnClickListener(click);
        bold = (ImageButton) findViewById(R.id.bold);
        adapter = new MyViewPagerAdapter(views);
        viewpage.setAdapter(adapter);
        viewpage.setCurrentItem(0);
        // filelist.size() + 1 is at least views.size() - 1, so no page is detached; only the
        // pictures are released, by the recycling below.
        viewpage.setOffscreenPageLimit(filelist.size() + 1);
        viewpage.setOnPageChangeListener(new OnPageChangeListener() {
            // 当滑动状态改变时调用
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // State 0 is ViewPager's idle state. Once a swipe settles on a content page,
                // message 4 loads and releases pictures around it.
                if (arg0 == 0 && currentpos > 0
                        && currentpos < filelist.size()) {
                    myhandle.sendEmptyMessage(4);
                }
            }

            // 当当前页面被滑动时调用
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // 当新的页面被选中时调用
            @Override
            public void onPageSelected(int arg0) {
                // Any open keyboard is closed before the bottom bars change, so a half-finished
                // edit does not stay on screen.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The cover shows the top bar and cover bar, the add page hides every bar, and a
                // content page shows the top bar and the page bar. The bold button is reset in
                // every case because a new page starts outside editing mode.
                if (arg0 == 0) {
                    linear1.setVisibility(View.VISIBLE);
                    linear2.setVisibility(View.VISIBLE);
                    linear3.setVisibility(View.GONE);
                    linear4.setVisibility(View.GONE);
                    bold.setSelected(false);
                } else if (arg0 == filelist.size()) {
                    linear1.setVisibility(View.GONE);
                    linear2.setVisibility(View.GONE);
                    linear3.setVisibility(View.GONE);
                    linear4.setVisibility(View.GONE);
                    bold.setSelected(false);
                } else {
                    linear1.setVisibility(View.VISIBLE);
                    linear2.setVisibility(View.GONE);
                    linear3.setVisibility(View.VISIBLE);
                    linear4.setVisibility(View.GONE);
                    bold.setSelected(false);
                    // Leaving a page while editing swaps the editing box (useredit) back to the
                    // display box (drawEdit) and copies its styled text over, as finishedit does.
                    DrawEditView descri = (DrawEditView) views.get(arg0).findViewById(R.id.drawEdit);
                    DrawEditView useredit = (DrawEditView) views.get(arg0).findViewById(R.id.useredit);
                    useredit.setVisibility(View.GONE);
                    descri.setVisibility(View.VISIBLE);
                    //获取主编辑框中的内容和样式
                    if (useredit.getText().toString() == null && useredit.getText().toString().equals("")) {
                        descri.setText("");
                    } else {
                        descri.setText(useredit.getText());
                    }

                    hideSoftInput(WebpageTemplateEditActivity.this, descri);
                }
                // Set after the bar logic, so the recycling below measures distances from the page
                // just selected.
                currentpos = arg0;

                // 回收当前页之后第二页的图片
                if (currentpos + 1 < filelist.size() - 1) {
                    ImageView bitmapview3 = (ImageView) views.get(currentpos + 2).findViewById(
                            R.id.imageview1);
                    imageLoader.cancelDisplayTask(bitmapview3);
                    if (bitmapview3.getDrawable() != null
                            && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap() != null
                            && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().isRecycled() == false) {
                        // 回收相关资源
                        ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().recycle();
                        bitmapview3.setImageBitmap(null);
                    }
                }

                // 当当前位置大于2的时候对内存做出相应的释放
                if (currentpos - 1 > 1) {
                    ImageView bitmapview4 = (ImageView) views.get(currentpos - 2).findViewById(
                            R.id.imageview1);
                    imageLoader.cancelDisplayTask(bitmapview4);
                    if (bitmapview4.getDrawable() != null
                            && ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap() != null
                            && ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap().isRecycled() == false) {
                        // 回收相关资源
                        ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap().recycle();
                        bitmapview4.setImageBitmap(null);
                    }
                }
                // A content page with no live bitmap (none yet, or recycled) is queued for loading
                // from its file through ImageLoader.
                if (currentpos != 0 && currentpos < filelist.size()) {
                    ImageView bitmapview2 = (ImageView) views.get(currentpos)
                            .findViewById(R.id.imageview1);
                    if (bitmapview2.getDrawable() == null
                            || ((BitmapDrawable) bitmapview2.getDrawable()).getBitmap() == null
                            || ((BitmapDrawable) bitmapview2.getDrawable()).getBitmap()
                            .isRecycled()) {
                        System.out.println("imageloder get pos pic");
                        imageLoader.displayImage("file://"
                                        + filelist.get(currentpos),
                                bitmapview2, options, simp);
                    }
                }
            }
        });
        changetemp = (ImageButton) findViewById(R.id.changetemp);
        changetemp.setOnClickListener(click);
        review = (ImageButton) findViewById(R.id.review);
        review.setOnClickListener(click);
        changepic = (ImageButton) findViewById(R.id.changepic);
        changepic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent keepintent = new Intent(WebpageTemplateEditActivity.this, MeituFolderSelectActivity.class);
                Bundle keepbundle = new Bundle();
                keepbundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                keepbundle.putInt("intentFlag", 0);
                keepintent.putExtras(keepbundle);
                startActivityForResult(keepintent, Constant.SHARE_REPLACE_CODE);
            }
        });
        beautypic = (ImageButton) findViewById(R.id.beautypic);
        beautypic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the photo editor on the cover picture, index 0. The result is applied at
                // currposotion, which is 0 while the cover is shown.
                imgEdit(filelist.get(0));
            }
        });
        add_pic = (ImageView) view3.findViewById(R.id.add_pic);
        add_pic.setOnClickListener(click);

        textedit = (ImageButton) findViewById(R.id.textedit);
        textedit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("currposotion=====" + currposotion + "currentpos====" + currentpos);
                // Only content pages have text boxes. The display box is swapped for the editing
                // box, and the cursor is moved to the end of the existing text when that text is
                // Spannable.
                if (currentpos != 0 && currentpos != filelist.size()) {
                    DrawEditView descri = (DrawEditView) views.get(currentpos).findViewById(R.id.drawEdit);
                    DrawEditView useredit = (DrawEditView) views.get(currentpos).findViewById(R.id.useredit);
                    linear3.setVisibility(View.GONE);
                    linear4.setVisibility(View.VISIBLE);
                    //显示编辑框,光标移到文字末尾
                    useredit.setVisibility(View.VISIBLE);
                    descri.setVisibility(View.GONE);
                    if (useredit.getText().toString() == null && useredit.getText().toString().equals("")) {
                        useredit.setText("");
                    } else {
                        CharSequence cs = useredit.getText();
                        if (cs instanceof Spannable) {
                            Spannable spanText = (Spannable) cs;
                            Selection.setSelection(spanText, cs.length());
                        }
                    }
                }
            }
        });
        finishedit = (ImageButton) findViewById(R.id.finishedit);
        finishedit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ends editing on the page from onPageSelected: the page bar returns, the styled
                // text is copied back into the display box, and the keyboard is closed.
                DrawEditView descri = (DrawEditView) views.get(currentpos).findViewById(R.id.drawEdit);
                DrawEditView useredit = (DrawEditView) views.get(currentpos).findViewById(R.id.useredit);
                linear3.setVisibility(View.VISIBLE);
                linear4.setVisibility(View.GONE);
                //取消编辑，设置编辑框样式与默认一致
                useredit.setVisibility(View.GONE);
                descri.setVisibility(View.VISIBLE);
                if (useredit.getText().toString() == null && useredit.getText().toString().equals("")) {
                    descri.setText("");
                } else {
                    descri.setText(useredit.getText());
                }
                hideSoftInput(WebpageTemplateEditActivity.this, descri);
            }
        });
        bold.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's selected state is the bold switch; DrawEditView reads it through
                // setBoldToggleButton when styling text.
                if (bold.isSelected()) {
                    bold.setSelected(false);
                } else {
                    bold.setSelected(true);
                }
                DrawEditView useredit = (DrawEditView) views.get(currposotion).findViewById(R.id.useredit);
                //设置编辑区域的字体与按下加粗时保持一致
                useredit.setBoldToggleButton(bold);
            }
        });
        bigsize = (ImageButton) findViewById(R.id.bigsize);
        bigsize.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Enlarges the text size for the editing box on the primary page; smallsize below
                // shrinks it the same way. The sizes become AbsoluteSizeSpans, which
                // CompleteContent converts to CSS font sizes.
                DrawEditView useredit = (DrawEditView) views.get(currposotion).findViewById(R.id.useredit);
                useredit.addSelectTextSize();
            }
        });
        smallsize = (ImageButton) findViewById(R.id.smallsize);
        smallsize.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawEditView useredit = (DrawEditView) views.get(currposotion).findViewById(R.id.useredit);
                useredit.defSelectTextSize();
            }
        });
        // The editor output folder must exist, because getNextFileName returns null when it is
        // missing and imgEdit then shows an error.
        mGalleryFolder = AppUtil.getEditFolder();

        if (!mGalleryFolder.exists())
            mGalleryFolder.mkdirs();

        // read the api key
        new ApiKeyReader().execute();
    }

    /**
     * Builds the cover for template i into the two layouts, which must be empty (onCreate, or
     * after CHANGE_TEMPLATE cleared them). Title and author text carry over from the previous
     * build, so switching templates keeps what the user typed. The cases differ only in constants,
     * drawables and the date separator ("." for 1 to 3, "/" for 4).
     */
    private void initView(int i) {
        switch (i) {
            case 1:
                editCounts = 4;
                // On the first build there are no fields yet, so the title is null and shows the
                // hint; on a rebuild the old title is reused, and an empty one is again turned
                // into null.
                if (editTexts == null) {
                    title = null;
                } else {
                    title = editTexts[0].getText().toString();
                    if (title.equals(""))
                        title = null;
                }
                text = new String[]{
                        title,
                        "",
                        syear + "." + smonth + "." + sdate,
                        ""};
                textColor = new int[]{0xff800000, 0xff000000, 0xff000000, 0xffffffff};
                gravity = new int[]{Gravity.CENTER, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER};
                editTexts = getEditTexts(editCounts, text, textColor, gravity);
                editRect = new Rect[editCounts];
                editRect[0] = new Rect(200, 656, 880, 800);
                editRect[1] = new Rect(386, 839, 704, 871);
                editRect[2] = new Rect(450, 1062, 640, 1105);
                editRect[3] = new Rect(436, 1006, 656, 1045);
                editLayoutRect = new Rect[editCounts];
                editLayoutRect[0] = new Rect(200, 656, 880, 800);
                editLayoutRect[1] = new Rect(356, 834, 734, 877);
                editLayoutRect[2] = new Rect(450, 1062, 640, 1105);
                editLayoutRect[3] = new Rect(436, 1006, 656, 1045);
                sourceRect = new Rect[1];
                sourceRect[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout = new FirstView(this, filelist, i, 1, R.drawable.first_view1, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                count = 2;
                // First build: logged-in users get a label prefix followed by the stored nickname,
                // and others get a fixed default author label. On a rebuild, the current author
                // text is kept.
                if (et == null) {
                    if (statusvalue.equals("1")) {
                        SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                Context.MODE_PRIVATE);
                        String getnick = usepreferences.getString("usernick_data", "0");
                        // The nickname defaults to "0" when the preference is missing; an empty
                        // nickname leaves auther at its previous value and does not lock the
                        // field.
                        if (!getnick.equals("")) {
                            auther = "作者:"+getnick;
                            getfromsp = true;
                        }
                    } else {
                        auther = "作者：alvetia";
                    }
                } else {
                    auther = et[0].getText().toString();
                }
                textcontent = new String[]{
                        auther,
                        "浏览量：0"
                };
                color = new int[]{0xff000000, 0xffffffff};
                g = new int[]{Gravity.CENTER, Gravity.CENTER};
                et = getEditTexts(count, textcontent, color, g);
                // The lock applies only when the nickname came from preferences on this build, so
                // a field rebuilt after a template change is editable again.
                if (getfromsp){
                    getfromsp = false;
                    et[0].setEnabled(false);
                }
                er = new Rect[2];
                er[0] = new Rect(386, 839, 704, 871);
                er[1] = new Rect(436, 1006, 656, 1045);
                el = new Rect[2];
                el[0] = new Rect(356, 834, 734, 877);
                el[1] = new Rect(436, 1006, 656, 1045);
                sr = new Rect[1];
                sr[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout1 = new FrontView(this, i, 1, R.drawable.first_view1, sr, et, er, el, color, true);
                frontLayout.addView(absoluteLayout1);
                contentLayout.addView(absoluteLayout);
                // Template 1's coverLoc; its first mtop (839) matches the top of the author rect
                // er[0].
                coverLoc = "[" +
                        "{'mtop': 839 / 1920, 'mleft': 0, 'mright': 0, 'fontsize': 32 / 1080, 'color': 'rgba(0, 0, 0, 1)'}, " +
                        "{'mtop': 996 / 1920, 'mleft': 0, 'mright': 0, 'fontsize': 30 / 1080, 'color': 'rgba(255, 255, 255, 1)'}]";
                break;
            case 2:
                editCounts = 4;
                if (editTexts == null) {
                    title = null;
                } else {
                    title = editTexts[0].getText().toString();
                    if (title.equals(""))
                        title = null;
                }
                text = new String[]{
                        title,
                        "",
                        syear + "." + smonth + "." + sdate,
                        ""};
                textColor = new int[]{0xff800000, 0xff000000, 0xff000000, 0xff000000};
                gravity = new int[]{Gravity.LEFT, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER};
                editTexts = getEditTexts(editCounts, text, textColor, gravity);
                editRect = new Rect[editCounts];
                editRect[0] = new Rect(64, 325, 660, 460);
                editRect[1] = new Rect(759, 1459, 967, 1495);
                editRect[2] = new Rect(759, 1528, 967, 1574);
                editRect[3] = new Rect(55, 473, 364, 519);
                editLayoutRect = new Rect[editCounts];
                editLayoutRect[0] = new Rect(64, 325, 660, 460);
                editLayoutRect[1] = new Rect(714, 1454, 1007, 1498);
                editLayoutRect[2] = new Rect(759, 1528, 967, 1574);
                editLayoutRect[3] = new Rect(55, 473, 364, 519);
                sourceRect = new Rect[1];
                sourceRect[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout = new FirstView(this, filelist, i, 1, R.drawable.first_view2, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                count = 2;
                if (et == null) {
                    if (statusvalue.equals("1")) {
                        SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                Context.MODE_PRIVATE);
                        String getnick = usepreferences.getString("usernick_data", "0");
                        if (!getnick.equals("")) {
                            auther = "作者:"+getnick;
                            getfromsp = true;
                        }
                    } else {
                        auther = "作者：alvetia";
                    }
                } else {
                    auther = et[0].getText().toString();
                }
                textcontent = new String[]{
                        auther,
                        "浏览量：0"
                };
                color = new int[]{0xff000000, 0xff000000};
                g = new int[]{Gravity.CENTER, Gravity.LEFT};
                et = getEditTexts(count, textcontent, color, g);
                if (getfromsp){
                    getfromsp = false;
                    et[0].setEnabled(false);
                }
                er = new Rect[2];
                er[0] = new Rect(759, 1459, 967, 1495);
                er[1] = new Rect(55, 473, 364, 519);
                el = new Rect[2];
                el[0] = new Rect(714, 1454, 1007, 1498);
                el[1] = new Rect(55, 473, 364, 519);
                sr = new Rect[1];
                sr[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout1 = new FrontView(this, i, 1, R.drawable.first_view2, sr, et, er, el, color, true);
                frontLayout.addView(absoluteLayout1);
                contentLayout.addView(absoluteLayout);
                coverLoc = "[" +
                        "{'mtop': 1459 / 1920, 'mleft': 750 / 1080, 'mright': 0, 'fontsize': 32 / 1080, 'color': 'rgba(0, 0, 0, 1)'}, " +
                        "{'mtop': 465 / 1920, 'mleft': 60 / 1080, 'mright': 0, 'fontsize': 45 / 1080, 'color': 'rgba(0, 0, 0, 1)'}]";
                break;
            case 3:
                editCounts = 4;
                if (editTexts == null) {
                    title = null;
                } else {
                    title = editTexts[0].getText().toString();
                    if (title.equals(""))
                        title = null;
                }
                text = new String[]{
                        title,
                        "",
                        syear + "." + smonth + "." + sdate,
                        ""};
                textColor = new int[]{0xffffffff, 0xffffffff, 0x88ffffff, 0xffffffff};
                gravity = new int[]{Gravity.RIGHT, Gravity.RIGHT, Gravity.CENTER, Gravity.CENTER};
                editTexts = getEditTexts(editCounts, text, textColor, gravity);
                editRect = new Rect[editCounts];
                editRect[0] = new Rect(320, 1280, 1047, 1428);
                editRect[1] = new Rect(746, 1671, 1022, 1714);
                editRect[2] = new Rect(622, 1460, 1038, 1600);
                editRect[3] = new Rect(623, 1763, 1022, 1845);
                editLayoutRect = new Rect[editCounts];
                editLayoutRect[0] = new Rect(320, 1280, 1047, 1428);
                editLayoutRect[1] = new Rect(550, 1671, 1022, 1714);
                editLayoutRect[2] = new Rect(622, 1460, 1038, 1600);
                editLayoutRect[3] = new Rect(623, 1763, 1022, 1845);
                sourceRect = new Rect[1];
                sourceRect[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout = new FirstView(this, filelist, i, 1, R.drawable.first_view3, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                count = 2;
                if (et == null) {
                    if (statusvalue.equals("1")) {
                        SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                Context.MODE_PRIVATE);
                        String getnick = usepreferences.getString("usernick_data", "0");
                        if (!getnick.equals("")) {
                            auther = "作者:"+getnick;
                            getfromsp = true;
                        }
                    } else {
                        auther = "作者：alvetia";
                    }
                } else {
                    auther = et[0].getText().toString();
                }
                textcontent = new String[]{
                        auther,
                        "浏览量：0"
                };
                color = new int[]{0xffffffff, 0xffffffff};
                g = new int[]{Gravity.RIGHT, Gravity.RIGHT};
                et = getEditTexts(count, textcontent, color, g);
                if (getfromsp){
                    getfromsp = false;
                    et[0].setEnabled(false);
                }
                er = new Rect[2];
                er[0] = new Rect(746, 1671, 1022, 1714);
                er[1] = new Rect(623, 1763, 1022, 1845);
                el = new Rect[2];
                el[0] = new Rect(550, 1671, 1022, 1714);
                el[1] = new Rect(623, 1763, 1022, 1845);
                sr = new Rect[1];
                sr[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout1 = new FrontView(this, i, 1, R.drawable.first_view3, sr, et, er, el, color, true);
                frontLayout.addView(absoluteLayout1);
                contentLayout.addView(absoluteLayout);
                coverLoc = "[" +
                        "{'mtop': 1671 / 1920, 'mleft': 0, 'mright': 68 / 1080, 'fontsize': 44 / 1080, 'color': 'rgba(255, 255, 255, 1)'}, " +
                        "{'mtop': 1750 / 1920, 'mleft': 0, 'mright': 68 / 1080, 'fontsize': 76 / 1080, 'color': 'rgba(255, 255, 255, 0.65)'}]";
                break;
            case 4:
                editCounts = 4;
                if (editTexts == null) {
                    title = null;
                } else {
                    title = editTexts[0].getText().toString();
                    if (title.equals(""))
                        title = null;
                }
                text = new String[]{
                        title,
                        "",
                        syear + "/" + smonth + "/" + sdate,
                        ""};
                textColor = new int[]{0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
                gravity = new int[]{Gravity.RIGHT, Gravity.RIGHT, Gravity.CENTER, Gravity.CENTER};
                editTexts = getEditTexts(editCounts, text, textColor, gravity);
                editRect = new Rect[editCounts];
                editRect[0] = new Rect(385, 1073, 994, 1204);
                editRect[1] = new Rect(700, 1387, 986, 1432);
                editRect[2] = new Rect(731, 1461, 988, 1518);
                editRect[3] = new Rect(630, 1217, 982, 1277);
                editLayoutRect = new Rect[editCounts];
                editLayoutRect[0] = new Rect(385, 1073, 994, 1204);
                editLayoutRect[1] = new Rect(573, 1387, 986, 1432);
                editLayoutRect[2] = new Rect(731, 1461, 988, 1518);
                editLayoutRect[3] = new Rect(630, 1217, 982, 1277);
                sourceRect = new Rect[1];
                sourceRect[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout = new FirstView(this, filelist, i, 1, R.drawable.first_view4, sourceRect, editTexts, editRect, editLayoutRect, textColor, true);
                count = 2;
                if (et == null) {
                    if (statusvalue.equals("1")) {
                        SharedPreferences usepreferences = getSharedPreferences("alvetia_sdk_setting_UserInfor",
                                Context.MODE_PRIVATE);
                        String getnick = usepreferences.getString("usernick_data", "0");
                        if (!getnick.equals("")) {
                            auther = "作者:"+getnick;
                            getfromsp = true;
                        }
                    } else {
                        auther = "作者：alvetia";
                    }
                } else {
                    auther = et[0].getText().toString();
                }
                textcontent = new String[]{
                        auther,
                        "浏览量：0"
                };
                color = new int[]{0xffffffff, 0xffffffff};
                g = new int[]{Gravity.RIGHT, Gravity.RIGHT};
                et = getEditTexts(count, textcontent, color, g);
                if (getfromsp){
                    getfromsp = false;
                    et[0].setEnabled(false);
                }
                er = new Rect[2];
                er[0] = new Rect(700, 1387, 986, 1432);
                er[1] = new Rect(630, 1217, 982, 1277);
                el = new Rect[2];
                el[0] = new Rect(573, 1387, 986, 1432);
                el[1] = new Rect(630, 1217, 982, 1277);
                sr = new Rect[1];
                sr[0] = new Rect(0, 0, 1080, 1920);
                absoluteLayout1 = new FrontView(this, i, 1, R.drawable.first_view4, sr, et, er, el, color, true);
                frontLayout.addView(absoluteLayout1);
                contentLayout.addView(absoluteLayout);
                coverLoc = "[" +
                        "{'mtop': 1387 / 1920, 'mleft': 0, 'mright': 102 / 1080, 'fontsize': 44 / 1080, 'color': 'rgba(255, 255, 255, 1)'}, " +
                        "{'mtop': 1209 / 1920, 'mleft': 0, 'mright': 102 / 1080, 'fontsize': 50 / 1080, 'color': 'rgba(255, 255, 255, 1)'}]";
                break;
        }
    }

    /**
     * Creates counts EditTexts from parallel arrays; text and color, and style when not null, need
     * at least counts entries. A null text array returns null, and a null entry shows the hint
     * instead of text. Only field 0, the title, may wrap; the rest are single-line. Font padding
     * and padding are removed so the text sits at its rect's edges.
     */
    private EditText[] getEditTexts(int counts, String[] text, int[] color, int[] style) {
        EditText[] editText = null;
        if (text == null) {
            editText = null;
        } else {
            editText = new EditText[counts];
            for (int i = 0; i < counts; i++) {
                editText[i] = new EditText(this);
                editText[i].setIncludeFontPadding(false);
                if (text[i] == null) {
                    editText[i].setHint("内容标题");
                } else {
                    editText[i].setText(text[i]);
                }
                editText[i].setTextColor(color[i]);
                editText[i].setBackgroundColor(0xff0000);
                editText[i].setPadding(0, 0, 0, 0);
                if (style == null) {
                    editText[i].setGravity(Gravity.LEFT | Gravity.TOP);
                } else {
                    editText[i].setGravity(style[i]);
                }
                if (i == 0) {
                    editText[i].setSingleLine(false);
                } else {
                    editText[i].setSingleLine(true);
                }
            }
        }
        return editText;
    }

    /**
     * Builds the page for picture i and appends it to views. The display box may grow to 40% of
     * displayheight (for example 640 px when displayheight is 1600). For a draft, the saved text
     * fills both the display and editing boxes. Only page 1 starts loading its picture at once;
     * the others are loaded on selection or by Myhandle.
     */
    public void addview2(File file, int i) throws IOException {
        view2 = inflater.inflate(R.layout.show2, null);
        DrawEditView descri = (DrawEditView) view2.findViewById(R.id.drawEdit);
        //设置编辑框的最大高度
        descri.setMaxHeight((int) (displayheight * 0.4f));
        DrawEditView useredit = (DrawEditView) view2.findViewById(R.id.useredit);
        // The editing box's starting size is passed to DrawEditView.seteditsize, so the size
        // buttons and CompleteContent's scale share one base.
        int defaltSize = (int) useredit.getTextSize();
        useredit.seteditsize(defaltSize);

        if (isDraft) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String content = jsonObj.getString("content");
                //设置显示框中的内容
                descri.setVisibility(View.VISIBLE);
                descri.setText(content);
                useredit.setVisibility(View.GONE);
                useredit.setText(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (i == 1) {
            ImageView bitmapview1 = (ImageView) view2.findViewById(R.id.imageview1);
            imageLoader.displayImage("file://" + filelist.get(i).getPath(),
                    bitmapview1, options, simp);
        }
        views.add(view2);

    }

    /**
     * The old cache is destroyed first so the capture shows the current state rather than an
     * earlier render. The returned bitmap is the view's drawing cache, and the view must already
     * be laid out for it to hold anything.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        return bitmap;
    }


    /**
     * Serves the views list directly: instantiateItem attaches the existing View and destroyItem
     * detaches it, so a page keeps its text and picture while off screen. Structural changes are
     * applied by setting a new adapter, not by notifying this one.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);// 删除页卡
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
            ((ViewPager) container).addView(mListViews.get(position));// 添加页卡
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * The support PagerAdapter forwards its ViewGroup variant to this View variant. ViewPager
         * calls it after each layout, so currposotion follows the page in front.
         */
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            setPosition(position);
        }
    }

    public void setPosition(int position) {
        System.out.println("position==========" + position);
        currposotion = position;
    }

    //释放资源。
    public class Myhandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (isDraft) {
                        EZApplication.fileService.deleteDraftItem(draftItem.time);
                    }
                    finish();
                    break;
                case 3:
                    // Clamping to 1..filelist.size()-1 maps the cover and the add page onto the
                    // nearest content page, because only those pages have imageview1.
                    if (currentpos == 0) {
                        currentpos = 1;
                    }

                    if (currentpos == filelist.size()) {
                        currentpos = filelist.size() - 1;
                    }

                    ImageView bitmapview1 = (ImageView) views.get(currentpos)
                            .findViewById(R.id.imageview1);

                    if (bitmapview1.getDrawable() == null
                            || ((BitmapDrawable) bitmapview1.getDrawable()).getBitmap() == null) {
                        System.out.println("handler meggage when bitmap==null");

                        System.out
                                .println("handler meggage when bitmap==null currentpos=======" + currentpos);

                        imageLoader.cancelDisplayTask(bitmapview1);
                        // The picture is decoded here, bypassing ImageLoader, only when the page
                        // is still the primary one and no picture was just added from the add
                        // page.
                        if (currentpos == currposotion && picadd == false) {
                            Bitmap bmp = null;
                            try {
                                System.out.println("loadbitmap currentpos======" + currentpos);
                                bmp = loadbitmap(currentpos, filelist.get(currentpos), false);
                                bitmapview1.setImageBitmap(bmp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // With more than two pictures, the next page and (from page 2 on) the
                        // previous page are loaded if their bitmaps are missing or recycled, so a
                        // swipe shows a picture at once.
                        if (filelist.size() > 2
                                && currentpos < filelist.size() - 1) {
                            ImageView bitmapview3 = (ImageView) views.get(currentpos + 1).findViewById(
                                    R.id.imageview1);
                            if (bitmapview3.getDrawable() == null
                                    || ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap() == null
                                    || ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().isRecycled()) {
                                imageLoader.displayImage(
                                        "file://" + filelist.get(currentpos + 1),
                                        bitmapview3, options, simp);
                            }

                            if (currentpos > 1) {
                                ImageView bitmapview4 = (ImageView) views.get(currentpos - 1).findViewById(
                                        R.id.imageview1);
                                if (bitmapview4.getDrawable() == null
                                        || ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap() == null
                                        || ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap().isRecycled()) {
                                    imageLoader.displayImage("file://" + filelist.get(currentpos - 1),
                                            bitmapview4, options, simp);
                                }
                            }
                        }
                    }
                    // Cleared after every message 3, so the add-page guard lasts for only one
                    // fallback pass.
                    picadd = false;
                    break;
                case 4:
                    // Same clamping as message 3; the cover and the add page map to the nearest
                    // content page.
                    if (currentpos == 0) {
                        currentpos = 1;
                    }

                    if (currentpos == filelist.size()) {
                        currentpos = filelist.size() - 1;
                    }
                    ImageView image = (ImageView) views.get(currentpos).findViewById(
                            R.id.imageview1);
                    // When the current picture is loaded, the neighbors are loaded too and the
                    // message ends early; no message 3 is scheduled.
                    if (image.getDrawable() != null
                            && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                        if (filelist.size() > 2 && currentpos < filelist.size() - 1) {
                            ImageView bitmapview3 = (ImageView) views.get(currentpos + 1).findViewById(
                                    R.id.imageview1);
                            if (bitmapview3.getDrawable() == null
                                    || ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap() == null
                                    || ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().isRecycled()) {
                                imageLoader.displayImage(
                                        "file://" + filelist.get(currentpos + 1),
                                        bitmapview3, options, simp);
                            }

                            if (currentpos > 1) {
                                ImageView bitmapview4 = (ImageView) views.get(currentpos - 1).findViewById(
                                        R.id.imageview1);
                                if (bitmapview4.getDrawable() == null
                                        || ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap() == null
                                        || ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap().isRecycled()) {
                                    imageLoader.displayImage("file://" + filelist.get(currentpos - 1),
                                            bitmapview4, options, simp);
                                }
                            }
                        }
                        // This break leaves the whole switch, so the current-page load and the
                        // delayed message 3 below run only when the current picture is still
                        // missing.
                        break;
                    } else {
                        // The current picture is missing, so the neighbors are released instead:
                        // their pending loads are cancelled and live bitmaps recycled, which
                        // leaves memory for the current page.
                        if (currentpos < filelist.size() - 1) {
                            ImageView bitmapview3 = (ImageView) views.get(currentpos + 1).findViewById(
                                    R.id.imageview1);
                            imageLoader.cancelDisplayTask(bitmapview3);
                            if (bitmapview3.getDrawable() != null
                                    && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap() != null
                                    && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().isRecycled() == false) {
                                // 回收相关资源
                                ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().recycle();
                                bitmapview3.setImageBitmap(null);
                            }
                        }

                        if (currentpos > 1) {
                            ImageView bitmapview4 = (ImageView) views.get(currentpos - 1).findViewById(
                                    R.id.imageview1);
                            imageLoader.cancelDisplayTask(bitmapview4);
                            if (bitmapview4.getDrawable() != null
                                    && ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap() != null
                                    && ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap().isRecycled() == false) {
                                // 回收相关资源
                                ((BitmapDrawable) bitmapview4.getDrawable()).getBitmap().recycle();
                                bitmapview4.setImageBitmap(null);
                            }
                        }
                    }

                    // Looked up again, and queued for loading if it is still empty or recycled.
                    ImageView mimageview = (ImageView) views.get(currentpos).findViewById(R.id.imageview1);

                    if (mimageview.getDrawable() == null
                            || ((BitmapDrawable) mimageview.getDrawable()).getBitmap() == null
                            || ((BitmapDrawable) mimageview.getDrawable()).getBitmap().isRecycled()) {
                        System.out.println("imageloder get pos pic");
                        ImageView bitmapview2 = (ImageView) views.get(currentpos)
                                .findViewById(R.id.imageview1);
                        imageLoader.displayImage(
                                "file://" + filelist.get(currentpos), bitmapview2,
                                options, simp);
                    }
                    // If ImageLoader has not filled the view by then, message 3 tries again 1.5 s
                    // later.
                    myhandle.sendEmptyMessageDelayed(3, 1500);
                    break;
            }
        }
    }

    /**
     * With more than three pictures, this recycles pages 1 to i-2; for example, i = 6 recycles
     * pages 1 to 4. Page i-1 and later pages are untouched.
     */
    public void recyclebitmap(int i) {
        if (filelist.size() > 3) {
            for (int j = 1; j < i - 1; j++) {
                ImageView bitmapview3 = (ImageView) views.get(j)
                        .findViewById(R.id.imageview1);
                if (bitmapview3.getDrawable() != null
                        && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap() != null
                        && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().isRecycled() == false) {
                    // 回收相关资源
                    ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap()
                            .recycle();
                    bitmapview3.setImageBitmap(null);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The parent of cacheFile is the webpage cache directory; that path is handed to
        // AppUtil.deleteFolderExpPanrent before the activity is torn down.
        AppUtil.deleteFolderExpPanrent(cacheFile.getParentFile());
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (returns true), so the activity closes only through the choices
        // in back().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Three choices: save as draft and close, close without saving, or cancel and stay. A save
     * that throws shows a toast and leaves the activity open.
     */
    public void back() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_setting_hint)
                .setMessage(R.string.vmook_save_as_draft)
                .setPositiveButton(R.string.vmook_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    // A failed save shows a message and keeps the activity
                                    // open.
                                    getdata();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EZApplication.ezToast.setText("保存失败");
                                    EZApplication.ezToast.show();
                                    return;
                                }
                                finish();
                            }
                        })
                .setNeutralButton(R.string.vmook_not_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Builds a DraftItem from the current title, author, template, music and every page's picture
     * path and plain text. An edited draft is replaced only if something differs, and the new
     * draft gets a fresh time key. A new draft is saved and ShareFolderSelectActivity is told
     * through its handler.
     */
    public void getdata() {
        String content = editTexts[0].getText().toString();
        String auther = et[0].getText().toString();
        DraftItem tmp = new DraftItem();

        if (draftItem == null) {
            draftItem = new DraftItem();
        }

        if (content != null)
            tmp.title = content;
        if (auther != null)
            tmp.author = auther;
        tmp.summary = "";
        tmp.date = AppUtil.getCurrentDate();
        tmp.position = String.valueOf(position);
        tmp.index = String.valueOf(index);
        tmp.bgmusic = bgMusic;

        try {
            JSONArray jArray1 = new JSONArray();
            // Below the cap, views has the add page as its last entry, so one is subtracted;
            // either way size equals filelist.size().
            int size = filelist.size() == 30 ? views.size() : views.size() - 1;
            for (int i = 0; i < size; i++) {
                JSONObject hotspot = new JSONObject();
                if (i == 0)
                {
                    tmp.coverPath = filelist.get(i).getPath();
                    hotspot.put("path", filelist.get(i).getPath());
                    hotspot.put("content", "");
                }
                else {
                    hotspot.put("path", filelist.get(i).getPath());
                    // Only the plain text is stored; size and bold spans are not saved with a
                    // draft.
                    DrawEditView useredit = (DrawEditView) views.get(i).findViewById(R.id.useredit);
                    String str = useredit.getText().toString();
                    hotspot.put("content", str);
                }
                jArray1.put(hotspot);
            }
            tmp.content = jArray1.toString();
        } catch (Exception e) {
        }

        // Every field is compared, so a draft is rewritten only when at least one of them changed.
        // The replacement deletes the old entry by its time key and saves under a new one.
        if (isDraft) {
            // Restores the "" that onCreate turned into null, so the equals check against the
            // saved title works.
            if (draftItem.title == null)
                draftItem.title = "";
            if (tmp.title.equals(draftItem.title)
                    && tmp.author.equals(draftItem.author)
                    && tmp.summary.equals(draftItem.summary)
                    && tmp.content.equals(draftItem.content)
                    && tmp.bgmusic.equals(draftItem.bgmusic)
                    && tmp.index.equals(draftItem.index)
                    && tmp.position.equals(draftItem.position))
                finish();
            else {
                EZApplication.fileService.deleteDraftItem(draftItem.time);
                draftItem = tmp;
                draftItem.time = System.currentTimeMillis() + "";
                EZApplication.fileService.saveDraftItems(draftItem);
                finish();
            }
        } else {
            draftItem = tmp;
            draftItem.time = System.currentTimeMillis() + "";
            EZApplication.fileService.saveDraftItems(draftItem);
            // Message 0 goes to the folder screen only if it has set its static handler.
            if (ShareFolderSelectActivity.handler != null)
                ShareFolderSelectActivity.handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Captured once, because the steps below rebuild the adapter, which moves the primary
        // item.
        int positon = currposotion;
        // Appends the picked picture after the last page. The add page was primary, so positon
        // equals the old filelist.size(), which is the new file's index.
        if (requestCode == ADD_PIC_BACK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                File file = new File(bundle.getString(Constant.REPLACE_INTENT_KEY));// 保存拍照的路径
                filelist.add(file);
                views.remove(view3);
                try {
                    // addview2 appends the new page, and the add page is added back after it while
                    // below the cap, which keeps the add page last.
                    addview2(file, positon);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (views.size() < 30) {
                    views.add(view3);
                }
                //添加图片时左右图片的回收
                recyclebitmap(positon);
                ImageView imageview = (ImageView) views.get(positon).findViewById(R.id.imageview1);
                imageLoader.displayImage("file://" + file.getPath(), imageview,
                        options, simp);
                viewpage.setAdapter(new MyViewPagerAdapter(views));
                viewpage.setCurrentItem(positon);
                viewpage.setOffscreenPageLimit(views.size() - 1);
            }
        } else if (requestCode == Constant.SHARE_REPLACE_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                File file = new File(bundle.getString(Constant.REPLACE_INTENT_KEY));
                // The cover has no imageview1; FirstView.changepic gets the updated list, and both
                // layers are detached and re-added in the same order initView uses.
                if (positon == 0) {
                    filelist.set(0, file);
                    absoluteLayout.changepic(filelist);
                    //改变封面中图片位置；
                    contentLayout.removeAllViews();
                    frontLayout.removeAllViews();
                    frontLayout.addView(absoluteLayout1);
                    contentLayout.addView(absoluteLayout);
                } else {
                    ImageView imageview = (ImageView) views.get(positon).findViewById(R.id.imageview1);
                    imageLoader.displayImage("file://" + file.getPath(),
                            imageview, options, simp);
                    if (currentpos > 0 && currentpos < filelist.size()) {
                        myhandle.sendEmptyMessage(4);
                    }
                    // The file is swapped after the display call, which already used the new path,
                    // so message 4 and later saves use the new picture.
                    filelist.set(positon, file);//需要更新物理位置。
                }
            }
        } else if (requestCode == Constant.SHARE_BEAUTY_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                File file = new File(bundle.getString(Constant.BEAUTY_INTENT_KEY));
                if (positon == 0) {
                    filelist.set(0, file);
                    absoluteLayout.changepic(filelist);
                    //改变封面中图片位置；
                    contentLayout.removeAllViews();
                    frontLayout.removeAllViews();
                    frontLayout.addView(absoluteLayout1);
                    contentLayout.addView(absoluteLayout);
                } else {
                    ImageView imageview = (ImageView) views.get(positon)
                            .findViewById(R.id.imageview1);
                    imageLoader.displayImage("file://" + file.getPath(),
                            imageview, options, simp);
                    if (currentpos > 0 && currentpos < filelist.size()) {
                        myhandle.sendEmptyMessage(4);
                    }
                    filelist.set(positon, file);
                }
            }
        } else if (requestCode == 201 && data != null) {
            // A music pick is accepted only while an AddMusicDialog exists and the result carries
            // a Uri.
            if (mdialog != null) {
                Uri uri;
                if (data == null)
                    uri = null;
                else
                    uri = data.getData();
                if (uri != null) {
                    String mPath = "";
                    if (uri.toString().startsWith("content")) {
                        if (uri.toString().startsWith("content://com")) {
                            String[] split0 = uri.toString().split("/");
                            System.out.println("split0=" + split0);
                            for (int i = 3; i < split0.length; i++) {
                                mPath += (i > 3 ? "/" : "") + split0[i];
                            }
                        } else {
                            mPath = AppUtil.getPath(this, uri, "audio");
                        }
                    } else {
                        mPath = uri.getPath();
                    }
                    // Only a path ending in .mp3, in any letter case, is placed into the dialog;
                    // anything else shows a toast.
                    if (mPath.toLowerCase().endsWith(".mp3")) {
                        mdialog.setText(mPath);
                    } else {
                        EZApplication.ezToast.setText("仅支持MP3格式的音乐文件");
                        EZApplication.ezToast.show();
                    }
                }
            }
        } else if (requestCode == CHANGE_TEMPLATE) {
            if (data != null) {
                Bundle extra = data.getExtras();
                if (extra != null) {
                    // The gallery's choice is used only when positive; otherwise the current
                    // template is rebuilt, still keeping the typed title and author.
                    int pos = extra.getInt("position", position);
                    if (pos > 0)
                        position = pos;
                    contentLayout.removeAllViews();
                    frontLayout.removeAllViews();
                    initView(position);
                }
            }
        } else if (requestCode == 202 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                File file = new File(bundle.getString(Constant.REPLACE_INTENT_KEY));
                // Inserts the picked picture before the current page and builds its page inline
                // instead of calling addview2, because addview2 always appends. The add page is
                // removed and added back so it stays last.
                filelist.add(positon, file);
                views.remove(view3);
                view2 = inflater.inflate(R.layout.show2, null);
                DrawEditView descri = (DrawEditView) view2.findViewById(R.id.drawEdit);
                //设置编辑框的最大高度
                descri.setMaxHeight((int) (displayheight * 0.4f));
                DrawEditView useredit = (DrawEditView) view2.findViewById(R.id.useredit);
                int defaltSize = (int) useredit.getTextSize();
                useredit.seteditsize(defaltSize);
                views.add(positon, view2);
                if (views.size() < 30) {
                    views.add(view3);
                }
                // Equivalent to positon + 2 < filelist.size(): the picture two pages after the new
                // one is released, matching onPageSelected's window.
                if (positon + 1 < filelist.size() - 1) {

                    ImageView bitmapview3 = (ImageView) views.get(positon + 2)
                            .findViewById(R.id.imageview1);
                    imageLoader.cancelDisplayTask(bitmapview3);
                    if (bitmapview3.getDrawable() != null
                            && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap() != null
                            && ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().isRecycled() == false) {
                        // 回收相关资源
                        ((BitmapDrawable) bitmapview3.getDrawable()).getBitmap().recycle();
                        bitmapview3.setImageBitmap(null);
                    }
                }

                ImageView imageview = (ImageView) views.get(positon).findViewById(R.id.imageview1);
                imageLoader.displayImage("file://" + file.getPath(), imageview,
                        options, simp);
                viewpage.setAdapter(new MyViewPagerAdapter(views));
                viewpage.setCurrentItem(positon);
                viewpage.setOffscreenPageLimit(views.size() - 1);
            }
        }
    }

    /**
     * Shared handler for the add page, template, music and both preview buttons.
     */
    OnClickListener click = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_pic:
                    Intent addintent = new Intent(WebpageTemplateEditActivity.this, MeituFolderSelectActivity.class);
                    Bundle addbundle = new Bundle();
                    addbundle.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_ACTIVITY);
                    addbundle.putInt("intentFlag", 0);
                    addintent.putExtras(addbundle);
                    // Marks an add in progress so message 3 will not decode the current page while
                    // the picker result arrives.
                    picadd = true;
                    startActivityForResult(addintent, ADD_PIC_BACK);
                    break;
                case R.id.changetemp:
                    Intent intent = new Intent();
                    intent.setClass(WebpageTemplateEditActivity.this, TemplateGalleryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, CHANGE_TEMPLATE);
                    break;
                case R.id.addmu:
                    // The dialog starts with the current music, and its callback writes the new
                    // choice into bgMusic.
                    mdialog = new AddMusicDialog(WebpageTemplateEditActivity.this, bgMusic);
                    mdialog.setCallBack(mCallBack);
                    mdialog.show();
                    break;
                case R.id.review:
                case R.id.review1:
                    // The cursor is hidden so it does not appear in the cover capture. An empty or
                    // whitespace-only title is rejected with a toast, and the cursor is shown
                    // again.
                    editTexts[0].setCursorVisible(false);
                    try {
                        if (TextUtils.isEmpty(editTexts[0].getText().toString().trim())) {
                            EZApplication.ezToast.setText(R.string.share_title_null);
                            EZApplication.ezToast.show();
                            editTexts[0].setCursorVisible(true);
                        } else {
                            progress.setCancelable(false);
                            progress.show();
                            // The rendering work runs off the main thread; the progress dialog is
                            // not cancelable until CompleteContent dismisses it.
                            new Thread(new CompleteContent()).start();
                        }
                    } catch (Exception ex) {
                        editTexts[0].setCursorVisible(true);
                    }
                    break;
            }
        }
    };

    /**
     * Produces the preview in the session cache directory: cover.png from the cover layout, one
     * i.jpg per page, the unpacked template resources, an optional bgMusic.mp3 and two HTML files
     * from the template pair for the current position. It then opens WebpagePreview on the main
     * thread.
     */
    class CompleteContent implements Runnable {
        @Override
        public void run() {
            try {
                // The pause comes before anything is captured or written.
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The session directory gets a new time-based name on each preview; renameTo moves the
            // existing files with it, and cacheFile then points at the new name.
            File s = new File(cacheFile.getParentFile(), System.currentTimeMillis() + "");
            cacheFile.renameTo(s);
            cacheFile = s;
            ArrayList<WContentItem> wcontentItem = new ArrayList<WContentItem>();
            try {
                // The cover is the current rendering of contentLayout, compressed as JPEG at
                // quality 85.
                Bitmap bitmap = convertViewToBitmap(contentLayout);
                File s1 = new File(cacheFile, "cover.png");
                BufferedOutputStream bos1 = null;
                FileOutputStream fos1 = null;
                try {
                    fos1 = new FileOutputStream(s1);
                    bos1 = new BufferedOutputStream(fos1);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos1);
                    bos1.flush();
                    bos1.close();
                    fos1.close();
                } catch (Exception ex) {
                    if (bos1 != null) {
                        try {
                            bos1.flush();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            bos1.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (fos1 != null) {
                        try {
                            fos1.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String content = "";
            // Pages 1 to filelist.size()-1. A live bitmap is written straight to i.jpg; otherwise
            // loadbitmap decodes the file again with save set, which writes i.jpg itself, and the
            // copy is recycled.
            for (int i = 1; i < filelist.size(); i++) {
                ImageView imageview = (ImageView) views.get(i)
                        .findViewById(R.id.imageview1);
                if (imageview.getDrawable() != null) {
                    Bitmap bmp = ((BitmapDrawable) imageview.getDrawable())
                            .getBitmap();
                    if (bmp != null && bmp.isRecycled() == false) {
                        File tmpFile = new File(cacheFile, i + ".jpg");
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        try {
                            tmpFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        BufferedOutputStream bos = null;
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(tmpFile);
                            bos = new BufferedOutputStream(fos);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 85,
                                    bos);
                            bos.flush();
                            bos.close();
                            fos.close();
                        } catch (Exception e) {
                            if (bos != null) {
                                try {
                                    bos.flush();
                                    bos.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // 保存时如果图片已被释放，则重新加载保存。
                        try {
                            Bitmap bitmap = loadbitmap(i,
                                    filelist.get(i), true);
                            if (bitmap != null) bitmap.recycle();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Bitmap bitmap = loadbitmap(i, filelist.get(i), true);
                        if (bitmap != null) bitmap.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The editing box holds the styled text, whether or not it is the box currently
                // shown.
                DrawEditView descri = (DrawEditView) views.get(i).findViewById(R.id.useredit);
                // Page 1's plain text becomes the summary passed to WebpageUtil and to the
                // preview.
                if (i == 1) {
                    content = descri.getText().toString();
                }

                WContentItem wItem = new WContentItem();
                Editable editor = descri.getText();
                String strContent = editor.toString();
                String html = "";
                if (!AppUtil.isStrEmpty(strContent)) {
                    // Span sizes are scaled so the box's base size maps to 24 px. For example,
                    // with a base of 48 px, a 72 px span becomes 72 × 24 / 48 = 36.
                    float defaltSize = descri.getTextSize();
                    float sacle = 24f / defaltSize;
                    int[] sizeArray = new int[strContent.length()];
                    int[] styleArray = new int[strContent.length()];
                    for (int indext = 0; indext < sizeArray.length; indext++) {
                        AbsoluteSizeSpan[] spans = descri.getText().getSpans(indext, indext + 1, AbsoluteSizeSpan.class);
                        StyleSpan[] StyleSpans = descri.getText().getSpans(indext, indext + 1, StyleSpan.class);
                        if (spans.length > 0) {
                            // When spans overlap a character, the last one returned wins; -1 marks
                            // no size span, and the same applies to styles.
                            sizeArray[indext] = (int) (spans[spans.length - 1].getSize() * sacle);
                        } else {
                            sizeArray[indext] = -1;
                        }
                        if (StyleSpans.length > 0) {
                            styleArray[indext] = StyleSpans[StyleSpans.length - 1].getStyle();
                        } else {
                            styleArray[indext] = -1;
                        }
                    }
                    // 按字号分段，段内再按粗体分段，生成html
                    int tmps = 0, tmpe = 0;
                    // Cuts the text into runs of equal size, then cuts each run by style,
                    // HTML-escaping each piece and wrapping bold pieces in <b>. For example, "Hi!"
                    // with only "!" bold at size 36 gives "Hi" (size -1, left as plain text)
                    // followed by a span with font-size 36px, line-height 44px containing
                    // <b>!</b>.
                    for (int index = 1; index <= sizeArray.length; index++) {
                        if (index == sizeArray.length || sizeArray[index - 1] != sizeArray[index]) {
                            tmpe = index;
                            int tmps1 = tmps, tmpe1;
                            String str = "";
                            for (int index1 = tmps + 1; index1 <= tmpe; index1++) {
                                if (index1 == tmpe || styleArray[index1 - 1] != styleArray[index1]) {
                                    tmpe1 = index1;
                                    String key;
                                    key = strContent.substring(tmps1, tmpe1);
                                    if (!AppUtil.isStrEmpty(key)) {
                                        if (styleArray[index1 - 1] == Typeface.BOLD) {
                                            str += "<b>" + TextUtils.htmlEncode(key) + "</b>";
                                        } else {
                                            str += TextUtils.htmlEncode(key);
                                        }
                                    }
                                    tmps1 = index1;
                                }
                            }
                            // A run with a size span gets a font-size style; above 24 px the line
                            // height is size + 8, so 36 gives 44 px. A run without a size span is
                            // appended as is.
                            if (!AppUtil.isStrEmpty(str) && sizeArray[index - 1] != -1) {
                                if (sizeArray[index - 1] > 24) {
                                    html = html + "<span style=\"font-size: " + sizeArray[index - 1]
                                            + "px; line-height: " + (sizeArray[index - 1] + 8) + "px;\">" + str + "</span>";
                                } else {
                                    html = html + "<span style=\"font-size: " + sizeArray[index - 1] + "px\">" + str + "</span>";
                                }
                            } else {
                                html += str;
                            }
                            tmps = index;
                        }
                    }
                }

                // Each item names its page picture i.jpg, and its HTML has line breaks replaced
                // with <br/> by AppUtil.replaceEnter.
                wItem.name = i + ".jpg";
                wItem.content = AppUtil.replaceEnter(html, "<br/>");
                wItem.content = wItem.content;
                wcontentItem.add(wItem);
            }
            File templateFile;
            // The bundled resource archive is copied once per session directory and unzipped
            // beside itself; extraction errors are ignored.
            templateFile = new File(cacheFile,
                    "template_resource.zip");
            if (!templateFile.exists()) {
                AppUtil.write(WebpageTemplateEditActivity.this, R.raw.template_resource,
                        templateFile);
                try {
                    ZipUtil.upZipFile(templateFile, templateFile.getParent()
                            + "/");
                } catch (Exception e) {
                }
            }

            // An http URL is passed on unchanged. A local file is copied into the session
            // directory as bgMusic.mp3 and referenced by name; a missing or empty file (length 0)
            // gives no music.
            String bg = bgMusic;
            if (!bgMusic.startsWith("http")) {
                File num = new File(bgMusic);
                File num1 = new File(cacheFile, "bgMusic.mp3");
                if (num.length() > 0) {
                    num1.delete();
                    if (num1.length() <= 0) {
                        AppUtil.copyFile(WebpageTemplateEditActivity.this, num, num1);
                    }
                    bg = num1.getName();
                } else {
                    bg = "";
                }
            }
            JSONArray jArray = new JSONArray();
            try {
                JSONObject hotspot = new JSONObject();
                hotspot.put("mtop", "");
                jArray.put(hotspot);
            } catch (Exception e) {

            }
            // Two HTML files come from one template pair: the "_local" resource fills
            // vmook<position>.html, which is previewed, and the other fills magazine.html. Both
            // receive the same title, author, summary, pages, music and coverLoc.
            webpageFile = new File(cacheFile, "vmook" + position + ".html");
            webpageFile.delete();
            File num = new File(cacheFile, "magazine.html");
            switch (position) {
                case 1:
                    WebpageUtil wutil = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.xiandai_local);
                    wutil.general(webpageFile, editTexts[0].getText()
                                    .toString(), et[0].getText().toString(), content,
                            wcontentItem, bg, "cover.png", coverLoc, position);
                    WebpageUtil wutil1 = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.xiandai);
                    wutil1.general(num, editTexts[0].getText()
                                    .toString(), et[0].getText().toString(), content,
                            wcontentItem, bg, "cover.png", coverLoc, position);
                    break;
                case 2:
                    WebpageUtil util = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.donggan_local);
                    util.general(webpageFile, editTexts[0]
                                    .getText().toString(), et[0].getText()
                                    .toString(), content, wcontentItem, bg,
                            "cover.png", coverLoc, position);
                    WebpageUtil util1 = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.donggan);
                    util1.general(num, editTexts[0]
                                    .getText().toString(), et[0].getText()
                                    .toString(), content, wcontentItem, bg,
                            "cover.png", coverLoc, position);
                    break;
                case 3:
                    WebpageUtil util2 = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.wenyi_local);
                    util2.general(webpageFile, editTexts[0]
                                    .getText().toString(), et[0].getText()
                                    .toString(), content, wcontentItem, bg, "cover.png",
                            coverLoc, position);
                    WebpageUtil util3 = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.wenyi);
                    util3.general(num, editTexts[0]
                                    .getText().toString(), et[0].getText()
                                    .toString(), content, wcontentItem, bg, "cover.png",
                            coverLoc, position);
                    break;
                case 4:
                    WebpageUtil util4 = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.shishang_local);
                    util4.general(webpageFile, editTexts[0]
                                    .getText().toString(), et[0].getText()
                                    .toString(), content, wcontentItem, bg, "cover.png",
                            coverLoc, position);
                    WebpageUtil util5 = new WebpageUtil(WebpageTemplateEditActivity.this, R.raw.shishang);
                    util5.general(num, editTexts[0]
                                    .getText().toString(), et[0].getText()
                                    .toString(), content, wcontentItem, bg, "cover.png",
                            coverLoc, position);
                    break;
            }
            final String content1 = content;
            // Views and activities must be handled on the main thread, so the progress dialog, the
            // cursor and the preview launch run there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    editTexts[0].setCursorVisible(true);
                    Intent intent = new Intent(WebpageTemplateEditActivity.this,
                            WebpagePreview.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", webpageFile.getPath());
                    bundle.putString("title", editTexts[0].getText()
                            .toString());
                    bundle.putString("content", content1);
                    bundle.putInt("type", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }


    /**
     * Decodes a picture with its longer side at most 1000 px and applies the EXIF rotation. When
     * save is set and i is not the cover, it also writes i.jpg at quality 85 into the session
     * directory. Any exception after decoding makes it return null.
     */
    private Bitmap loadbitmap(int i, File file, boolean save)
            throws IOException {
        Bitmap bmp = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inInputShareable = true;
// 用足内存
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // A bounds-only pass fills outWidth and outHeight without allocating pixels.
        opt.inJustDecodeBounds = true;
        decodeFile(file, opt);
        int i_w = opt.outWidth;
        int i_h = opt.outHeight;

        int size = 1;
        // Pictures that fit the screen, or whose longer side is at most 1000, start at sample size
        // 1. Otherwise the smaller per-side estimate is used unless it leaves a side above 1000:
        // 4000×3000 gives estimates 4 and 3, and 4000 / 3 = 1333 > 1000 picks 4.
        if (diswidth >= i_w && disheight >= i_h) {
            size = 1;
        } else {
            if (Math.max(i_w, i_h) <= 1000) {
                size = 1;
            } else {
                int ws = calcSamleSize(i_w, 1000);
                int hs = calcSamleSize(i_h, 1000);
                size = Math.min(ws, hs);
                if (Math.max(i_w / size, i_h / size) > 1000) {
                    size = Math.max(ws, hs);
                }
            }
        }
        opt.inSampleSize = size;
        opt.inJustDecodeBounds = true;
        decodeFile(file, opt);
        // The decoder rounds a sample size down to a power of two, so the bounds are checked again
        // and the size raised until the decoded longer side is at most 1000.
        while (Math.max(opt.outWidth, opt.outHeight) > 1000) {
            size++;
            opt.inSampleSize = size;
            opt.inJustDecodeBounds = true;
            decodeFile(file, opt);
        }
        try {
            opt.inJustDecodeBounds = false;
            bmp = decodeFile(file, opt);

        } catch (OutOfMemoryError e) {
            // One retry at the next sample size; a second OutOfMemoryError is not caught here.
            opt.inSampleSize++;
            opt.inJustDecodeBounds = false;
            bmp = decodeFile(file, opt);
            e.printStackTrace();
        }
        try {
            ExifInterface exif = new ExifInterface(file.getPath());

            // 读取图片中相机方向信息
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    -1);
            int degree = 0;
            // Only the three pure rotations are handled; mirrored or missing orientations leave
            // the picture as decoded.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            if (degree != 0) {
                // 旋转图片
                Matrix m = new Matrix();
                m.postRotate(degree);
                Bitmap tmpbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), m, true);
                // The scale is the integer ratio of the long to the short side: 1000×500 gives 2,
                // and 800×600 gives 1. setScale replaces the rotation, so the second createBitmap
                // below only scales.
                if (bmp.getWidth() > bmp.getHeight()) {
                    m.setScale(bmp.getWidth() / bmp.getHeight(),
                            bmp.getWidth() / bmp.getHeight());
                } else {
                    m.setScale(bmp.getHeight() / bmp.getWidth(),
                            bmp.getHeight() / bmp.getWidth());
                }
                if (bmp != tmpbmp) {
                    bmp.recycle();
                    bmp = tmpbmp;
                }
                float[] mv = new float[9];
                m.getValues(mv);
                // The scaled copy is made only if its longer side stays within 1000. For example,
                // 1000 × 2 = 2000 skips it, while a ratio of 1 always passes, because decoding
                // already kept the side at or below 1000.
                if (Math.max(bmp.getWidth(), bmp.getHeight()) * mv[Matrix.MSCALE_X] <= 1000) {
                    Bitmap tmpbmp1 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                            bmp.getHeight(), m, true);
                    if (bmp != tmpbmp1) {
                        bmp.recycle();
                        bmp = tmpbmp1;
                    }
                }
            }
            // The cover (i = 0) is never written here; CompleteContent saves it separately as
            // cover.png.
            if (save && i != 0) {
                File s = new File(cacheFile, i + ".jpg");
                if (s.exists()) {
                    s.delete();
                }
                s.createNewFile();
                BufferedOutputStream bos = null;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(s);
                    bos = new BufferedOutputStream(fos);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                    bos.flush();
                    bos.close();
                    fos.close();
                } catch (Exception e) {
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Counts the halvings needed to bring value below limit, starting from 1. For example, 4000
     * goes to 2000, then 1000, then 500, giving 4; 3000 goes to 1500, then 750, giving 3.
     */
    private int calcSamleSize(int value, int limit) {
        int sampleSize = 1;
        int size = value;
        while (size >= limit) {
            size = size / 2;
            sampleSize++;
        }
        return sampleSize;
    }

    /**
     * The stream is closed even when decoding throws. With inJustDecodeBounds set, the result is
     * null and only the option sizes are filled.
     */
    private Bitmap decodeFile(File file, BitmapFactory.Options opt) throws IOException {
        FileInputStream in = new FileInputStream(file.getPath());
        try {
            return BitmapFactory.decodeStream(in, null, opt);
        } finally {
            in.close();
        }
    }

    //收缩键盘
    public static void hideSoftInput(Activity mContext, View view) {
        //获取输入法管理类
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        //隐藏此窗口
        if (imm.isActive()) {
            // Closes the keyboard only when the input method is active, using the given view's
            // window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The open music dialog; it stays null until the music button is pressed, and onActivityResult
     * ignores music picks without it.
     */
    AddMusicDialog mdialog;
    /**
     * Stores the chosen music path. getdata saves it with the draft, and CompleteContent copies or
     * links it when building the page.
     */
    MusicCallBack mCallBack = new MusicCallBack() {

        @Override
        public void callBack(String path) {
            bgMusic = path;
        }
    };

    SimpleImageLoadingListener simp = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            switch (failReason.getType()) {
                case OUT_OF_MEMORY:

                    break;
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }
    };

    /**
     * Stores the key used for the editor session id; a null key shows an alert explaining where
     * the manifest entry goes.
     */
    private void setApiKey(String value) {

        mApiKey = value;

        if (null == value) {
            String message = "API-KEY is missing. Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> inside the <application /> tag of your AndroidManifest.xml file?";
            new AlertDialog.Builder(this).setTitle("API-KEY Missing!").setMessage(message).show();
        }
    }


    /**
     * Opens the photo editor on mfile, writing to a new time-named JPEG in the gallery folder. The
     * editor gets the secret, the output path, quality 90 and a size limit, and its result returns
     * as SHARE_BEAUTY_CODE together with the current page index. Nothing starts if external
     * storage is not mounted or the output file cannot be named.
     */
    private void imgEdit(File mfile) {

        Uri mImageUri = Uri.parse(mfile.getPath());

        if (null != mImageUri) {

            if (!isExternalStorageAvilable()) {
                showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
            } else {

                final File file = getNextFileName();

                if (file != null) {

                    mOutputFilePath = file.getAbsolutePath();

                    Intent newIntent = new Intent(WebpageTemplateEditActivity.this, FeatherActivity.class);
                    newIntent.setData(mImageUri);
                    Bundle b = new Bundle();
                    b.putString(Constant.ACTIVITY_INTENT_KEY, Constant.WEBPAGE_EDIT);
                    //返回图片位置
                    b.putInt("position", currposotion);
                    b.putString(Constant.BEAUTY_INTENT_KEY, file.getPath());
                    newIntent.putExtras(b);
                    newIntent.putExtra("path", file.getPath());
                    newIntent.putExtra("extra-api-key-secret", API_SECRET);
                    newIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));
                    newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                    newIntent.putExtra("output-quality", 90);
                    newIntent.putExtra("white-label", true);

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    //设置最大的图片
                    int max_size = Math.max(metrics.widthPixels, metrics.heightPixels);
                    // The limit is the longer screen side divided by 1.2; a 1920 px side gives
                    // 1600.
                    max_size = (int) (max_size / 1.2f);
                    newIntent.putExtra("max-image-size", max_size);

                    // The id is also kept in the static mSessionId, so it stays readable after
                    // this call.
                    newIntent.putExtra("output-hires-session-id", (mSessionId = StringUtils.getSha256(System.currentTimeMillis()
                            + mApiKey)));

                    newIntent.putExtra("save-on-no-changes", true);

                    startActivityForResult(newIntent, Constant.SHARE_BEAUTY_CODE);
                } else {

                    new AlertDialog.Builder(this)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage("Failed to create a new File").show();
                }
            }
        }
    }

    /**
     * Checks whether the external storage is mounted.
     */
    private boolean isExternalStorageAvilable() {

        // Only the mounted state counts; read-only media returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the next file in the gallery folder. This method does not check
     * if the file already exists or not
     *
     * @return File - the next file, or null if the folder is missing
     */
    private File getNextFileName() {
        // Names from the current time can repeat if called twice within one millisecond, and
        // existing files are not checked.
        if (mGalleryFolder != null) {
            if (mGalleryFolder.exists()) {
                return new File(mGalleryFolder, "mt_" + System.currentTimeMillis() + ".jpg");
            }
        }

        return null;
    }

    // 读取api-key
    class ApiKeyReader extends AsyncTask<Void, Void, String> {

        /**
         * Reads the key off the main thread; onPostExecute then hands it to setApiKey on the main
         * thread, where showing a dialog is allowed.
         */
        @Override
        protected String doInBackground(Void... params) {
            return SDKUtils.getApiKey(getBaseContext());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setApiKey(result);
        }
    }
}
