/*
 * Lets the user lay two, three or four chosen photos into a template, switch among template
 * styles, and save the composed result as a JPEG. onCreate reads the file list from the launching
 * Intent, copies the paths into the static picPaths, builds the puzzle view that matches the photo
 * count and shows the matching row of style buttons. Every style button and the previous/next
 * buttons go through clickListener, which updates the static styleIndex, recycles the bitmaps held
 * in a static array of the view class for that count and puts a fresh view into templateLayout.
 * Saving posts a delayed message to SaveHandler, which draws templateLayout into a bitmap, writes
 * it to saveDir, registers it with the media store and finishes the activity. styleIndex is static
 * and outlives the activity, so it is reset to 0 before finishing from the back button, hardware
 * Back or a successful save.
 */
package com.dravorio.pintu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.view.GobackView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Per-screen views are instance fields, while cross-screen state lives in public static fields
 * that keep their values after the activity finishes; onCreate overwrites all of those static
 * fields except styleIndex, which is only reset on exit.
 */
public class MubanActivity extends Activity {

    /**
     * Display width in pixels minus 30, set once in onCreate; on a 1080-pixel-wide display it
     * holds 1050.
     */
    public static int screenWidth;

    /**
     * Full display height in pixels, with no margin taken off.
     */
    public static int screenHeight;

    /**
     * Paths of the selected files in the Intent's order, so picPaths[i] is the path of
     * selectedFiles.get(i) and the length equals the photo count.
     */
    public static String[] picPaths;

    /**
     * Current template style for the current photo count; valid ranges are 0..5 for two photos,
     * 0..7 for three and 0..9 for four, matching the style buttons and the wraparound in the
     * previous/next handlers.
     */
    public static int styleIndex = 0;

    /**
     * Container that receives the style chooser inflated from pintu_template in onCreate.
     */
    public static FrameLayout modeView;

    public static FrameLayout bottomMenu;

    /**
     * Holds the current puzzle view; it is emptied and refilled on every style change, and it is
     * the view drawn into the saved image.
     */
    public static RelativeLayout templateLayout;

    /**
     * 返回按钮
     */
    GobackView backButton;

    /**
     * 头部标题
     */
    TextView titleView;

    /**
     * 保存按钮
     */
    Button saveButton;
    
    /**
     * Three-photo style buttons; in clickListener each maps to a fixed styleIndex from 0 to 7.
     */
    ImageButton threePicStyleOne, threePicStyleTwo, threePicStyleThree , threePicStyleFour ,
            threePicStyleFive ,threePicStyleSix ,threePicStyleSeven ,threePicStyleEight;

    /**
     * Four-photo style buttons; in clickListener each maps to a fixed styleIndex from 0 to 9.
     */
    ImageButton fourPicStyleOne, fourPicStyleTwo, fourPicStyleThree ,fourPicStyleFour ,
            fourPicStyleFive ,fourPicStyleSix ,fourPicStyleSeven ,fourPicStyleEight ,fourPicStyleNine ,fourPicStyleTen;

    /**
     * Steps styleIndex back by one, wrapping to the last style of the current photo count.
     */
    Button lastStyleButton;

    /**
     * Steps styleIndex forward by one, wrapping to style 0 after the last one.
     */
    Button nextStyleButton;

    /**
     * 照片集合
     */
    ArrayList<File> selectedFiles;

    /**
     * 拼图样式选择布局
     */
    RelativeLayout chooseLayout;

    /**
     * 拼图
     */
    PuzzleView fourPicView;

    /**
     * 拼图
     */
    PuzzleView2 threePicView;

    RelativeLayout functionLayout;

    /**
     * Set to the activity in onCreate and not cleared anywhere in this class.
     */
    public static MubanActivity instance = null;

    boolean active = true;

    /**
     * Shown at the start of onCreate and dismissed in onResume, so it covers only the set-up work.
     */
    private ProgressDialog loadingDialog;

    /**
     * Directory from ImageUtils2.getSaveDir, created with mkdirs in onCreate if absent; saved
     * images are written here.
     */
    File saveDir;

    /**
     * Only message code 0 does anything; the save button posts it and the Back key removes it, so
     * both places must keep using the same code.
     */
    SaveHandler saveHandler;

    /**
     * onCreate makes only the chooser matching the photo count visible and hides the other two.
     */
    FrameLayout twoPicChoose;

    FrameLayout threePicChoose;

    FrameLayout fourPicChoose;

    /**
     * Two-photo style buttons; in clickListener each maps to a fixed styleIndex from 0 to 5.
     */
    ImageButton twoPicStyleOne, twoPicStyleTwo, twoPicStyleThree ,twoPicStyleFour ,twoPicStyleFive ,twoPicStyleSix;
    
    PuzzleView3 twoPicView;

    /**
     * Routes every click on this screen by view id. Each style change keeps the same order: set
     * styleIndex, recycle the bitmaps held in the static array of the view class for this photo
     * count, build a new view, then swap it into templateLayout. Setting the index first means a
     * constructor that reads the static styleIndex sees the new value.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_back:
                    // styleIndex is static and survives finish(), so it is reset so the next
                    // session starts at style 0.
                    styleIndex = 0 ;
                    finish();
                    break;

                case R.id.btn_save:
                    // The capture runs 1.5 s after the tap, on the main thread through
                    // SaveHandler. A tap while a capture is pending queues nothing.
                    if (!saveHandler.hasMessages(0))
                        saveHandler.sendEmptyMessageDelayed(0,1500);
                    break;

                // Moves to the next style for the current photo count, wrapping at the end: with
                // two photos 5 goes to 0, with three 7 goes to 0, with four 9 goes to 0. At most
                // one of the three blocks runs, since the count matches only one.
                case R.id.btn_pintu_nextstyle:
                    if (selectedFiles.size() == 2){
                        if (styleIndex == 5) styleIndex = 0 ;
                        else styleIndex++;
                        // Recycles both entries of PuzzleView3.pieceBitmaps before the replacement
                        // view is built; the bound of 1 matches one bitmap per photo for two
                        // photos.
                        for (int i= 0; i<=1; i++){
                            PuzzleView3.pieceBitmaps[i].recycle();
                        }
                        twoPicView = new PuzzleView3(MubanActivity.this);
                        templateLayout.removeAllViews();
                        templateLayout.addView(twoPicView);
                    }

                    if (selectedFiles.size() == 3){
                        if (styleIndex == 7) styleIndex = 0 ;
                        else styleIndex++;
                        for (int i= 0; i<=2; i++){
                            PuzzleView2.bitmaps[i].recycle();
                        }
                        threePicView = new PuzzleView2(MubanActivity.this);
                        templateLayout.removeAllViews();
                        templateLayout.addView(threePicView);
                    }

                    if (selectedFiles.size() == 4){
                        if (styleIndex == 9) styleIndex = 0 ;
                        else styleIndex++;
                        templateLayout.removeAllViews();
                        // With four photos the old view is detached first and then its four
                        // bitmaps are recycled, before the new view is added.
                        for (int i= 0; i<=3; i++){
                            PuzzleView.bitmaps[i].recycle();
                        }
                        fourPicView = new PuzzleView(MubanActivity.this);
                        templateLayout.addView(fourPicView);
                    }

                    break;

                // Steps back one style, wrapping at the start: with two photos 0 goes to 5, with
                // three 0 goes to 7, with four 0 goes to 9; for example three photos at style 0
                // move to style 7.
                case R.id.btn_pintu_laststyle:
                    if (selectedFiles.size() == 2){
                        if (styleIndex == 0) styleIndex = 5 ;
                        else styleIndex--;
                        for (int i= 0; i<=1; i++){
                            PuzzleView3.pieceBitmaps[i].recycle();
                        }
                        twoPicView = new PuzzleView3(MubanActivity.this);
                        templateLayout.removeAllViews();
                        templateLayout.addView(twoPicView);
                    }

                    if (selectedFiles.size() == 3){
                        if (styleIndex == 0) styleIndex = 7 ;
                        else styleIndex--;
                        for (int i= 0; i<=2; i++){
                            PuzzleView2.bitmaps[i].recycle();
                        }
                        threePicView = new PuzzleView2(MubanActivity.this);
                        templateLayout.removeAllViews();
                        templateLayout.addView(threePicView);
                    }

                    if (selectedFiles.size() == 4){
                        if (styleIndex == 0) styleIndex = 9 ;
                        else styleIndex--;
                        for (int i= 0; i<=3; i++){
                            PuzzleView.bitmaps[i].recycle();
                        }
                        fourPicView = new PuzzleView(MubanActivity.this);
                        templateLayout.removeAllViews();
                        templateLayout.addView(fourPicView);
                    }
                    break;

                // Each two-photo button sets a fixed index, two_one to 0 through two_six to 5,
                // then rebuilds the view in the same order as the previous/next path.
                case R.id.two_one:
                    styleIndex = 0;
                    for (int i= 0; i<=1; i++){
                        PuzzleView3.pieceBitmaps[i].recycle();
                    }
                    twoPicView = new PuzzleView3(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(twoPicView);
                    break;

                case R.id.two_two:
                    styleIndex = 1;
                    for (int i= 0; i<=1; i++){
                        PuzzleView3.pieceBitmaps[i].recycle();
                    }
                    twoPicView = new PuzzleView3(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(twoPicView);
                    break;
                case R.id.two_three:
                    styleIndex = 2;
                    for (int i= 0; i<=1; i++){
                        PuzzleView3.pieceBitmaps[i].recycle();
                    }
                    twoPicView = new PuzzleView3(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(twoPicView);
                    break;
                case R.id.two_four:
                    styleIndex = 3;
                    for (int i= 0; i<=1; i++){
                        PuzzleView3.pieceBitmaps[i].recycle();
                    }
                    twoPicView = new PuzzleView3(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(twoPicView);
                    break;
                case R.id.two_five:
                    styleIndex = 4;
                    for (int i= 0; i<=1; i++){
                        PuzzleView3.pieceBitmaps[i].recycle();
                    }
                    twoPicView = new PuzzleView3(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(twoPicView);
                    break;
                case R.id.two_six:
                    styleIndex = 5;
                    for (int i= 0; i<=1; i++){
                        PuzzleView3.pieceBitmaps[i].recycle();
                    }
                    twoPicView = new PuzzleView3(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(twoPicView);
                    break;

                // three_one through three_eight set styleIndex 0 through 7 and rebuild the
                // three-photo view, recycling all three entries of PuzzleView2.bitmaps first.
                case R.id.three_one:
                    styleIndex = 0;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;

                case R.id.three_two:
                    styleIndex = 1;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;

                case R.id.three_three:
                    styleIndex = 2;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;

                case R.id.three_four:
                    styleIndex = 3;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;
                    
                case R.id.three_five:
                    styleIndex = 4;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;

                case R.id.three_six:
                    styleIndex = 5;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;

                case R.id.three_seven:
                    styleIndex = 6;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;

                case R.id.three_eight:
                    styleIndex = 7;
                    for (int i= 0; i<=2; i++){
                        PuzzleView2.bitmaps[i].recycle();
                    }
                    threePicView = new PuzzleView2(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(threePicView);
                    break;
                    
                // four_one through four_ten set styleIndex 0 through 9 and rebuild the four-photo
                // view, recycling all four entries of PuzzleView.bitmaps first.
                case R.id.four_one:
                    styleIndex = 0;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_two:
                    styleIndex = 1;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_three:
                    styleIndex = 2;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_four:
                    styleIndex = 3;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_five:
                    styleIndex = 4;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_six:
                    styleIndex = 5;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_seven:
                    styleIndex = 6;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_eight:
                    styleIndex = 7;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_nine:
                    styleIndex = 8;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                case R.id.four_ten:
                    styleIndex = 9;
                    for (int i= 0; i<=3; i++){
                        PuzzleView.bitmaps[i].recycle();
                    }
                    fourPicView = new PuzzleView(MubanActivity.this);
                    templateLayout.removeAllViews();
                    templateLayout.addView(fourPicView);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 截取view的画面
     */
    public Bitmap captureView(View view) {
        // The view must already be laid out: Bitmap.createBitmap throws IllegalArgumentException
        // when the width or height is 0.
        int w = view.getWidth();
        int h = view.getHeight();
        // ARGB_8888 takes 4 bytes a pixel, so a 1050 by 1050 view needs about 4.4 MB; the caller
        // owns the result, and saveBitmap recycles it.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // draw renders the view and its children at the view's own origin, so its position on
        // screen does not shift the image.
        view.draw(canvas);
        return bmp;
    }

    /**
     * Runs the capture and save when message 0 arrives; every other message code is ignored.
     */
    public class SaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    // templateLayout is captured rather than the puzzle view itself, so everything
                    // the layout holds ends up in the image.
                    Bitmap bitmap = captureView(templateLayout);
                    saveBitmap(System.currentTimeMillis(), bitmap);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG named from time into saveDir, then registers it, resets
     * styleIndex and finishes. It takes ownership of the bitmap, recycling it both on the open
     * failure and after writing, so callers must not use it afterwards.
     */
    public void saveBitmap(long time, Bitmap bitmap) {
        // For time 12345 the name is pt_12345.jpg; two saves in the same millisecond would share a
        // name, and the later stream would overwrite the earlier file.
        String cameraSavePath = "pt_" + time + ".jpg";
        File file = new File(saveDir, cameraSavePath);
        try {
            // An IOException here is ignored; whether the save goes on depends only on whether the
            // stream below can be opened.
            file.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            // If the file cannot be opened, the bitmap is freed and the method returns before
            // finish(), so the activity stays open and styleIndex keeps its value.
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap.recycle();
            return;
        }
        // Quality 100 is the top of the 0 to 100 JPEG range; the whole image is written before the
        // stream is flushed and closed below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        // flush and close sit in separate try blocks, so a flush failure still lets close run.
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();

        // Registration runs after close, so the media store is given a complete file.
        ImageUtils2.addToMediaStore(getContentResolver(), file);

        // Reset before finish so the next session starts at style 0, as on the other exit paths.
        styleIndex = 0;
        finish();
    }

    /**
     * Order matters here: setContentView must come before any findViewById, saveHandler must exist
     * before the save button can be tapped, and picPaths and templateLayout are both assigned
     * before any puzzle view is constructed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pintu_activity);
        saveHandler = new SaveHandler();
        loadingDialog = new ProgressDialog(MubanActivity.this);
        loadingDialog.setMessage(getResources().getString(R.string.save_setting_waiting)+"...");
        loadingDialog.show();
        instance = this;
        saveDir = ImageUtils2.getSaveDir();

        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        DisplayMetrics dm2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm2);
        // 30 pixels are taken off the width; a 1080-pixel display gives 1050.
        screenWidth = dm2.widthPixels-30;
        screenHeight = dm2.heightPixels;

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);
        saveButton.setText(R.string.preview_save);
        saveButton.setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.tvw_pintu_top_title);
        titleView.setText(R.string.puzzle_module_title);
        // Uses smaller title text when EZApplication.adHubEnabled is false; otherwise the size
        // from the layout stays.
        if (!EZApplication.adHubEnabled)
            titleView.setTextSize(18);
        backButton = (GobackView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        // The Intent must carry a serializable ArrayList of File under muban_pintu_list; without
        // it getSerializableExtra returns null and the size call below throws a
        // NullPointerException.
        selectedFiles = (ArrayList<File>) getIntent().getSerializableExtra("muban_pintu_list");

        picPaths = new String[selectedFiles.size()];

        for (int i = 0; i < selectedFiles.size(); i++) {
            picPaths[i] = selectedFiles.get(i).getPath();
        }

        // 拼图模式选择view
        modeView = (FrameLayout) findViewById(R.id.pintu_mode_view);
        View newview = LayoutInflater.from(this).inflate(R.layout.pintu_template, null);
        chooseLayout = (RelativeLayout) newview.findViewById(R.id.layout_pintu_template_choose);
        modeView.addView(chooseLayout);
        // 模板view
        templateLayout = (RelativeLayout) findViewById(R.id.template_layout_view);

        // 上一个样式按钮
        lastStyleButton = (Button) findViewById(R.id.btn_pintu_laststyle);

        // 下一个样式按钮
        nextStyleButton = (Button) findViewById(R.id.btn_pintu_nextstyle);

        twoPicChoose = (FrameLayout) findViewById(R.id.layout_pintu_two_pic_choose);
        threePicChoose = (FrameLayout) findViewById(R.id.layout_pintu_three_pic_choose);
        fourPicChoose = (FrameLayout) findViewById(R.id.layout_pintu_four_pic_choose);

        twoPicStyleOne = (ImageButton) findViewById(R.id.two_one);
        twoPicStyleOne.setOnClickListener(clickListener);
        twoPicStyleTwo = (ImageButton) findViewById(R.id.two_two);
        twoPicStyleTwo.setOnClickListener(clickListener);
        twoPicStyleThree = (ImageButton) findViewById(R.id.two_three);
        twoPicStyleThree.setOnClickListener(clickListener);
        twoPicStyleFour = (ImageButton) findViewById(R.id.two_four);
        twoPicStyleFour.setOnClickListener(clickListener);
        twoPicStyleFive = (ImageButton) findViewById(R.id.two_five);
        twoPicStyleFive.setOnClickListener(clickListener);
        twoPicStyleSix = (ImageButton) findViewById(R.id.two_six);
        twoPicStyleSix.setOnClickListener(clickListener);

        threePicStyleOne = (ImageButton) findViewById(R.id.three_one);
        threePicStyleOne.setOnClickListener(clickListener);
        threePicStyleTwo = (ImageButton) findViewById(R.id.three_two);
        threePicStyleTwo.setOnClickListener(clickListener);
        threePicStyleThree = (ImageButton) findViewById(R.id.three_three);
        threePicStyleThree.setOnClickListener(clickListener);
        threePicStyleFour = (ImageButton) findViewById(R.id.three_four);
        threePicStyleFour.setOnClickListener(clickListener);
        threePicStyleFive = (ImageButton) findViewById(R.id.three_five);
        threePicStyleFive.setOnClickListener(clickListener);
        threePicStyleSix = (ImageButton) findViewById(R.id.three_six);
        threePicStyleSix.setOnClickListener(clickListener);
        threePicStyleSeven = (ImageButton) findViewById(R.id.three_seven);
        threePicStyleSeven.setOnClickListener(clickListener);
        threePicStyleEight = (ImageButton) findViewById(R.id.three_eight);
        threePicStyleEight.setOnClickListener(clickListener);

        fourPicStyleOne = (ImageButton) findViewById(R.id.four_one);
        fourPicStyleOne.setOnClickListener(clickListener);
        fourPicStyleTwo = (ImageButton) findViewById(R.id.four_two);
        fourPicStyleTwo.setOnClickListener(clickListener);
        fourPicStyleThree = (ImageButton) findViewById(R.id.four_three);
        fourPicStyleThree.setOnClickListener(clickListener);
        fourPicStyleFour = (ImageButton) findViewById(R.id.four_four);
        fourPicStyleFour.setOnClickListener(clickListener);
        fourPicStyleFive = (ImageButton) findViewById(R.id.four_five);
        fourPicStyleFive.setOnClickListener(clickListener);
        fourPicStyleSix = (ImageButton) findViewById(R.id.four_six);
        fourPicStyleSix.setOnClickListener(clickListener);
        fourPicStyleSeven = (ImageButton) findViewById(R.id.four_seven);
        fourPicStyleSeven.setOnClickListener(clickListener);
        fourPicStyleEight = (ImageButton) findViewById(R.id.four_eight);
        fourPicStyleEight.setOnClickListener(clickListener);
        fourPicStyleNine = (ImageButton) findViewById(R.id.four_nine);
        fourPicStyleNine.setOnClickListener(clickListener);
        fourPicStyleTen = (ImageButton) findViewById(R.id.four_ten);
        fourPicStyleTen.setOnClickListener(clickListener);

        // Only counts 2, 3 and 4 build a view; any other count leaves templateLayout empty and the
        // three choosers as the layout defines them.
        if (selectedFiles.size() == 2){
            if(twoPicView != null)
            {
            	twoPicView.release();
            }
            twoPicView = new PuzzleView3(MubanActivity.this);
            templateLayout.addView(twoPicView);

            twoPicChoose.setVisibility(View.VISIBLE);
            threePicChoose.setVisibility(View.GONE);
            fourPicChoose.setVisibility(View.GONE);
        }

        if (selectedFiles.size() == 3){
            if(threePicView != null)
            	threePicView.recycle3();
            threePicView = new PuzzleView2(MubanActivity.this);

            templateLayout.addView(threePicView);

            twoPicChoose.setVisibility(View.GONE);
            threePicChoose.setVisibility(View.VISIBLE);
            fourPicChoose.setVisibility(View.GONE);
        }

        if (selectedFiles.size() == 4){
            if(fourPicView != null)
            	fourPicView.recycle2();
            fourPicView = new PuzzleView(MubanActivity.this);
            templateLayout.addView(fourPicView);

            twoPicChoose.setVisibility(View.GONE);
            threePicChoose.setVisibility(View.GONE);
            fourPicChoose.setVisibility(View.VISIBLE);
        }

        nextStyleButton.setOnClickListener(clickListener);
        lastStyleButton.setOnClickListener(clickListener);


        functionLayout = (RelativeLayout) findViewById(R.id.pintu_function);
        bottomMenu = (FrameLayout) findViewById(R.id.bottom_menu);
        
        // Result code 2 with extra moban set to "2" is the only result set in this class, so the
        // caller receives it however the activity later finishes.
        Intent mintent = new Intent();
        mintent.putExtra("moban", "2");
		setResult(2, mintent);

    }

    @Override
    protected void onDestroy() {
        active = false;
        super.onDestroy();
    }

    /**
     * Back cancels any pending save message so no capture runs on a finishing activity, releases
     * the current view's bitmaps and resets styleIndex. The method returns false for every key,
     * Back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	styleIndex = 0 ;
        	saveHandler.removeMessages(0);
        	if(twoPicView != null)
            {
            	twoPicView.release();
            }
        	if(threePicView != null)
        	{
        		threePicView.recycle3();
        	}
        	if(fourPicView != null)
        	{
        		fourPicView.recycle2();
        	}
            finish();
        } else {
            // Other keys go to the default handling, but its return value is dropped.
            super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * onResume follows onCreate and onStart, so the dialog shown in onCreate closes once the
     * screen is about to become interactive; later resumes find it already dismissed.
     */
    @Override
    protected void onResume() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onResume();
    }
}
