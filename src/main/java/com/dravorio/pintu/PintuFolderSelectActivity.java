/*
 * Runs an Android screen where the user picks up to four photos from device folders for a collage:
 * a folder grid a third of the screen wide chooses which folder's images fill the image list.
 * Picked images become square thumbnails in a horizontal strip at the bottom. Two parallel lists,
 * selectedItems and selectedPaths, hold the picks in the same order as the strip's child views,
 * and every add or remove changes all three at one index. Once at least two images are picked, the
 * template and joint buttons send the file list to MubanActivity or PinjieActivity for a result,
 * behind a progress dialog that onActivityResult dismisses. Scroll listeners on both lists release
 * off-screen thumbnails when scrolling stops.
 */
package com.dravorio.pintu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.beauty.BucketLoader;
import com.lz.beauty.FoldGridAdapter;
import com.lz.beauty.Folder;
import com.lz.beauty.ImageGridAdapter;
import com.lz.beauty.ImageInfo;
import com.lz.beauty.ParentActivity;
import com.lz.alvetia.ExhibitionPreview;
import com.lz.imageview.download.ThumbnailLoader;
import com.bravilin.view.GobackView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Implements the selection callbacks declared by ParentActivity and keeps all selection state in
 * instance fields, apart from itemWidth and clearHandler, which are static.
 */
public class PintuFolderSelectActivity extends ParentActivity
{
    private GridView folderGrid;

    private ListView imageList;

    private FoldGridAdapter folderAdapter;

    private ImageGridAdapter imageAdapter;

    /**
     * First and last visible positions of the folder grid, recorded when a scroll settles and
     * passed to releaseOffscreenThumbnails.
     */
    private int visibleFirst;

    private int visibleLast;

    /**
     * Path of the folder whose images are shown; a click on the folder with this same path is
     * ignored.
     */
    private String currentFolderPath;

    GobackView backButton;

    // >>>>>bottom barstatus
    LinearLayout selectedLayout;

    HorizontalScrollView imageScroll;

    RelativeLayout bottomBar;

    // <<<<<

    TextView countText;

    LinearLayout nextLayout;

    Button templateButton;

    Button jointButton;

    ProgressDialog progressDialog;

    /**
     * Picked images in tap order; index i here matches index i in selectedPaths and child i of
     * selectedLayout.
     */
    ArrayList<SelectedImageItem> selectedItems = new ArrayList<SelectedImageItem>();

    /**
     * Absolute paths of the picked images, parallel to selectedItems, used for membership tests
     * and lookups by path.
     */
    Vector<String> selectedPaths = new Vector<String>();

    Folder currentFolder = null;

    /**
     * Side length of each bottom-strip thumbnail, read from selected_layout's height in onCreate;
     * every SelectedImageItem is sized from it.
     */
    int itemSize = 0;
    
    private boolean bottomVisible = false;
    
    private int currentFoldPosition = 0;

    String countFormat = "";
    
    String atLeastMessage = "";

    /**
     * A third of the display width, used as the folder grid's width; for a 1080-pixel-wide display
     * it is 360.
     */
    public static int itemWidth;

    /**
     * Set by the back button so the next idle scroll event on the folder grid skips its release
     * pass.
     */
    boolean backPressed = false;

    private int minImageCounts = 1;
    
    private int maxImageCounts = 4;
    
    private int firstVisible;
    
    private int lastVisible;

    /**
     * The clicked position is used directly as an index into BucketLoader.buckets.
     */
    private AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Skips all work when the tapped folder is already displayed, so the list keeps its
            // scroll position.
            if (!BucketLoader.buckets.get(position).getPath().equals(currentFolderPath))
            {
                currentFolder = BucketLoader.buckets.get(position);
                currentFoldPosition = position;
                currentFolderPath = currentFolder.getPath();
                // Visible images are cleared before the new folder's items are set, then the list
                // jumps back to the top.
                imageAdapter.clearVisibleImages();
                imageAdapter.setItems(currentFolder.getImageList());
                imageAdapter.notifyDataSetChanged();
                imageList.setSelectionFromTop(0, 0);
                // Redraws the folder grid after currentFoldPosition has changed.
                folderAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Returns the first folder, reusing BucketLoader.buckets when it is already non-empty and
     * otherwise loading it first; the else branch expects loadBuckets to return at least one
     * folder.
     */
    private Folder selectDefaultFolder(File cacheDir)
    {
    	Folder folder = null;
        if (BucketLoader.buckets != null && BucketLoader.buckets.size() > 0)
        {
        	currentFoldPosition = 0;
            folder = BucketLoader.buckets.get(currentFoldPosition);
        }
        else
        {
            BucketLoader.buckets = BucketLoader.loadBuckets(PintuFolderSelectActivity.this);
            folder = BucketLoader.buckets.get(0);
        }
        return folder;
    }

    private void computeItemWidth()
    {
        // Integer division, so any remainder pixels are dropped.
        itemWidth = getWindowManager().getDefaultDisplay().getWidth() / 3;
    }

    /**
     * One picked image: its file, its creation time in milliseconds and the square view built for
     * the bottom strip, with a thumbnail, a delete badge in the top-right corner and an
     * orientation icon in the bottom-left corner.
     */
    class SelectedImageItem
    {

        RelativeLayout container;

        ImageView imageView;

        Bitmap bitmap;

        /**
         * One listener serves both child views and tells them apart by the ids 101 and 102 set in
         * buildView.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case 101: // thumbnail tapped: open the preview
                        // Builds the preview list from all picks in strip order.
                        ArrayList<File> files = new ArrayList<File>();
                        for (int i = 0; i < selectedItems.size(); i++)
                        {
                            files.add(selectedItems.get(i).file);
                        }

                        int index = 0;
                        // Finds this item's position by timestamp, defaulting to 0; if two items
                        // were created in the same millisecond, the earlier one matches.
                        for (int i = 0; i < selectedItems.size(); i++)
                        {
                            if (selectedItems.get(i).timestamp == SelectedImageItem.this.timestamp)
                            {
                                index = i;
                                break;
                            }
                        }

                        Intent intent = new Intent(PintuFolderSelectActivity.this, ExhibitionPreview.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("itemIndex", index);
                        bundle.putInt("type", 2);
                        bundle.putSerializable("filelist", files);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 102: // delete badge tapped
                        removeItem();
                        imageAdapter.notifyDataSetChanged();
                        break;
                }
            }

        };

        /**
         * Creation time in milliseconds, used only to locate this item's index when opening the
         * preview.
         */
        long timestamp;

        File file;

        public SelectedImageItem(File file)
        {
            this.file = file;
            timestamp = System.currentTimeMillis();
            buildView();
        }

        /**
         * Builds the item's views; itemSize must already be set, or the container is zero-sized.
         */
        private void buildView()
        {
            container = new RelativeLayout(PintuFolderSelectActivity.this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(itemSize, itemSize);
            container.setLayoutParams(rlp);
            container.setPadding(0, 0, 0, 0);

            imageView = new ImageView(PintuFolderSelectActivity.this);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            p.setMargins(0, 5, 5, 0);
            imageView.setLayoutParams(p);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadBitmap();
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();
            imageView.setId(101);
            imageView.setOnClickListener(itemClickListener);

            ImageView deleteButton = new ImageView(PintuFolderSelectActivity.this);
            // The delete badge is a fifth of the container height; the compound division truncates
            // to int, so an itemSize of 100 gives 20 and 103 also gives 20.
            int deleteHeight = container.getLayoutParams().height;
            deleteHeight /= 5.f;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(deleteHeight,
                    deleteHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 2, 2, 0);
            deleteButton.setLayoutParams(lp);
            deleteButton.setId(102);
            deleteButton.setOnClickListener(itemClickListener);
            deleteButton.setBackgroundResource(R.drawable.image_delete);
            
            ImageView icon = new ImageView(PintuFolderSelectActivity.this);
            RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            iconParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            icon.setLayoutParams(iconParam);
            // Changing the margins after setLayoutParams still applies, because iconParam is the
            // same object the icon holds.
            iconParam.setMargins(10, 0, 0, 10);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image's dimensions without decoding its pixels, so choosing the icon
            // costs no bitmap memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            
            // Equal width and height count as horizontal.
            if (options.outWidth >= options.outHeight) {
				icon.setImageResource(R.drawable.icon_horizontal);
			} else {
				icon.setImageResource(R.drawable.icon_vertival);
			}
            container.addView(imageView);
            container.addView(deleteButton);
            container.addView(icon);

            // Posted because buildView runs inside the constructor, before addShareImageView adds
            // the container to the strip; the posted scroll runs later, once the new item is
            // present, and shows it at the right end.
            imageScroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    imageScroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }

        /**
         * Decodes a thumbnail scaled for itemSize by itemSize; any Throwable, out-of-memory errors
         * included, is caught and leaves bitmap null, so the ImageView shows nothing.
         */
        private void loadBitmap()
        {
        	ThumbnailLoader loader = new ThumbnailLoader();
            try
            {
            	bitmap=loader.decodeScaledBitmap( file.getPath(), itemSize, itemSize);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        /**
         * Removes this item from both lists and the strip at one index so they stay aligned, then
         * updates the count text and button states.
         */
        public void removeItem()
        {
            // The bitmap is released first, then the item finds its own position by identity.
            releaseBitmap();
            int deletePos = -1;
            for (int i = 0; i < selectedItems.size(); i++)
            {
                // Compares by reference, so only this exact object matches, even if another item
                // has the same file.
                if (selectedItems.get(i) == SelectedImageItem.this)
                {
                    deletePos = i;
                    break;
                }
            }
            if (deletePos != -1)
            {
                selectedItems.remove(deletePos);
                selectedPaths.remove(deletePos);
                countText.setText(String.format(countFormat, selectedItems.size() + "/" + maxImageCounts));
                selectedLayout.removeViewAt(deletePos);
                imageAdapter.notifyDataSetChanged();
                // The two action buttons are enabled only when two or more images remain; removing
                // down to one disables them.
                if (selectedItems.size() <= 1)
                {
                    templateButton.setEnabled(false);
                    jointButton.setEnabled(false);
                }
                else if(selectedItems.size() > 1)
                {
                    templateButton.setEnabled(true);
                    jointButton.setEnabled(true);
                }
                
            }
        }

        /**
         * Detaches the bitmap from the view before recycling it so the view never draws a recycled
         * bitmap; the null check lets it be called more than once, as onDestroy does for every
         * remaining item.
         */
        void releaseBitmap()
        {
            imageView.setImageBitmap(null);
            if (bitmap != null)
            {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Shows or hides the bar and the thumbnail strip together and records the state returned by
     * getBottomVisible.
     */
    public void setBottomBarVisible(boolean visible)
    {
        if (visible)
        {
            bottomBar.setVisibility(View.VISIBLE);
            imageScroll.setVisibility(View.VISIBLE);
            setBottomVisible(true);
        }
        else
        {
            bottomBar.setVisibility(View.GONE);
            imageScroll.setVisibility(View.GONE);
            setBottomVisible(false);
        }

    }

    private void setVisibleRange(int start, int end)
    {
        this.visibleFirst = start;
        this.visibleLast = end;
        
    }

    /**
     * The transition override is called right after finish so that this exit uses the
     * left-to-right slide animations.
     */
    private void exitWithAnimation()
    {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Ignores the request once maxImageCounts images are picked, so with four already chosen a
     * fifth tap adds nothing.
     */
    @Override
    public void addShareImageView(ImageInfo filepath)
    {
    	if (selectedItems.size() < maxImageCounts)
    	{
    		File file = new File(filepath.getPath());
    		SelectedImageItem item = new SelectedImageItem(file);
    		selectedItems.add(item);
    		selectedPaths.add(filepath.getPath());
    		selectedLayout.addView(item.container);
    		// The whole ratio is passed as one string into the format; with two picks and a
    		// maximum of 4 the argument is "2/4".
    		countText.setText(String.format(countFormat, selectedItems.size() + "/" + maxImageCounts));
    		// The first pick leaves the buttons disabled; from the second on they are enabled.
    		if (selectedItems.size() <= 1)
    		{
    			templateButton.setEnabled(false);
    			jointButton.setEnabled(false);
    		}
    		
    		if (selectedItems.size() > 1)
    		{
    			templateButton.setEnabled(true);
    			jointButton.setEnabled(true);
    		}
    		
    	}
    }

    @Override
    public Vector<String> getSharefilesName()
    {
        // Returns the live vector, not a copy, so later picks and removals show through it.
        return selectedPaths;
    }

    @Override
    public boolean isContainImage(String filepath)
    {
        // Matches by String.equals on the full path.
        return selectedPaths.contains(filepath);
    }

    /**
     * Looks the path up in selectedPaths and delegates to that item's removeItem, so the bitmap,
     * both lists and the strip view go together; an unknown path changes nothing.
     */
    @Override
    public void removeShareImage(ImageInfo filename)
    {
        int index = -1;
        if(selectedPaths != null && selectedPaths.size() > 0)
        {
            for(int i = 0; i < selectedPaths.size(); i++)
            {
                if(selectedPaths.get(i).equals(filename.getPath()))
                {
                    index = i;
                    break;
                }
            }
        }
        
        if(index != -1)
        {
            selectedItems.get(index).removeItem();
        }
    }

    @Override
    public boolean getBottomVisible()
    {
        return bottomVisible;
    }

    @Override
    public int getMaxImageCounts()
    {
    	return maxImageCounts;
    }

    public void setBottomVisible(boolean visible)
    {
        bottomVisible = visible;
    }

    @Override
    public int getCurrentFoldPosition()
    {
        return currentFoldPosition;
    }
    
    /**
     * Request code 1 comes from the joint button and 2 from the template button; resultCode and
     * data are not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
                // Buttons are touched only if the dialog is still showing; after a joint return
                // they are re-enabled only with more than one pick.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    templateButton.setEnabled(selectedItems.size() > 1);
                    jointButton.setEnabled(selectedItems.size() > 1);
                }
                
                break;
            case 2:
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    templateButton.setEnabled(true);
                    jointButton.setEnabled(true);
                }
            case 3: 
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    if (selectedItems.size() == 1)
                    {
                        templateButton.setEnabled(false);
                        jointButton.setEnabled(false);
                    }
                    else if(selectedItems.size() > 1)
                    {
                        templateButton.setEnabled(true);
                        jointButton.setEnabled(true);
                    }
                    else
                    {
                        templateButton.setEnabled(false);
                        jointButton.setEnabled(false);
                    }
                    break;                    
                }
                break;             
        }
    }

    /**
     * Both action buttons copy the picked files in order, refuse fewer than two with a toast, and
     * otherwise show the progress dialog and disable both buttons before starting the target
     * activity, so a second tap cannot launch it twice while waiting.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.pic_back:
                    backPressed = true;
                    exitWithAnimation();
                    break;
                case R.id.pintu_tab_template_button:
                	ArrayList<File> muban_pintu_list = new ArrayList<File>();
					for (int i = 0; i < selectedItems.size(); i++) {
						SelectedImageItem item = selectedItems.get(i);
						muban_pintu_list.add(item.file);
					}
					if (muban_pintu_list.size() < 2) {
						// atLeastMessage is a format string and "2" fills its placeholder.
						toast.setText(String.format(atLeastMessage, "2"));
						toast.show();
					} else {
						Intent intent_muban = new Intent();
						intent_muban.setClass(PintuFolderSelectActivity.this,
								MubanActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("muban_pintu_list",
								muban_pintu_list);
						intent_muban.putExtras(bundle);
						// The dialog is created once and reused on later launches, with its
						// message reset each time.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(
									PintuFolderSelectActivity.this);
						}
						progressDialog.setMessage(getResources().getString(
								R.string.save_setting_waiting)
								+ "...");
						progressDialog.show(); // 将ProgressDialog显示出来
						templateButton.setEnabled(false);
						jointButton.setEnabled(false);
						startActivityForResult(intent_muban, 2);
					}
                	break;
                case R.id.pintu_tab_joint_button:
                	ArrayList<File> pinjie_pintu_list = new ArrayList<File>();
					for (int i = 0; i < selectedItems.size(); i++) {
						SelectedImageItem item = selectedItems.get(i);
						pinjie_pintu_list.add(item.file);
					}
					if (pinjie_pintu_list.size() < 2) {
						toast.setText(String.format(atLeastMessage, "2"));
						toast.show();
					} else {
						Intent intent_pinjie = new Intent();
						intent_pinjie.setClass(PintuFolderSelectActivity.this,
								PinjieActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("pinjie_pintu_list",
								pinjie_pintu_list);
						intent_pinjie.putExtras(bundle);
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(
									PintuFolderSelectActivity.this);
						}
						progressDialog.setMessage(getResources().getString(
								R.string.save_setting_waiting)
								+ "...");
						progressDialog.show(); // 将ProgressDialog显示出来
						templateButton.setEnabled(false);
						jointButton.setEnabled(false);
						startActivityForResult(intent_pinjie, 1);
					}
                	break;
            }
        }
    };
    
    /**
     * Order matters here: the default folder must exist before the image adapter reads its list,
     * and countFormat, the strip views and itemSize must be set before any image can be picked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pintu_folder_select);

        toast = Toast.makeText(PintuFolderSelectActivity.this, "", Toast.LENGTH_SHORT);

        // Publishes this instance's handler through the static clearHandler field.
        clearHandler = new ClearHandler();

        FOLDDOWLODING = true;
        IMGDOWLODING = true;
        backButton = (GobackView) findViewById(R.id.pic_back);
        backButton.setOnClickListener(buttonClickListener);

        currentFolder = selectDefaultFolder(EZApplication.cacheDir);
       
        computeItemWidth();
        folderGrid = (GridView) findViewById(R.id.fold_gridview);
        folderGrid.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                LinearLayout.LayoutParams.FILL_PARENT));

        folderAdapter = new FoldGridAdapter(this, folderGrid, true);
        folderGrid.setAdapter(folderAdapter);
        setVisibleRange(0, 0);
        folderGrid.setOnItemClickListener(folderClickListener);

        // Flinging sets FOLDDOWLODING to false and touch scrolling sets it back to true; when
        // scrolling stops, thumbnails outside the visible range are released, the flag is set to
        // true and the grid redraws.
        folderGrid.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                    case SCROLL_STATE_FLING:
                        FOLDDOWLODING = false;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        FOLDDOWLODING = true;
                        break;
                    case SCROLL_STATE_IDLE:
                        // The idle event that follows the back button is consumed once and skips
                        // the release pass.
                        if (backPressed)
                        {
                            backPressed = false;
                            break;
                        }
                        setVisibleRange(folderGrid.getFirstVisiblePosition(),
                                folderGrid.getLastVisiblePosition());
                        folderAdapter.releaseOffscreenThumbnails(visibleFirst,
                                visibleLast);
                        System.gc();
                        FOLDDOWLODING = true;
                        folderAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } 

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount)
            {
                
            }
            
        });

        imageList = (ListView) findViewById(R.id.img_gridview);
        imageList.setDivider(null);
        imageList.setSelector(android.R.color.transparent);
        imageAdapter = new ImageGridAdapter(this, currentFolder.getImageList(), imageList);
        imageList.setAdapter(imageAdapter);
        // While the list scrolls the adapter gets state 0; at rest it gets 1, but only when the
        // visible range differs from firstVisible and lastVisible, and then out-of-range images
        // are recycled first.
        imageList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                    case SCROLL_STATE_FLING:
                        imageAdapter.setScrollState(0);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        imageAdapter.setScrollState(0);
                        break;
                    case SCROLL_STATE_IDLE:
                        if(firstVisible != imageList.getFirstVisiblePosition() || lastVisible != imageList.getLastVisiblePosition())
                        {
                            imageAdapter.recycleOutOfRange(imageList.getFirstVisiblePosition(), imageList.getLastVisiblePosition());
                            System.gc();
                            imageAdapter.setScrollState(1);
                            imageAdapter.notifyDataSetChanged();
                        }
                                                
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount)
            {
            }
        });

        countText = (TextView) findViewById(R.id.test_middle);
        countFormat = getResources().getString(R.string.album_current_select);
        // Starts the counter at zero, for example "0/4" with the default maximum.
        countText.setText(String.format(countFormat, "0/" + maxImageCounts));
        selectedLayout = (LinearLayout) findViewById(R.id.selected_layout);
        imageScroll = (HorizontalScrollView) findViewById(R.id.img_horizontalList);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        // Read from layout params, not measured size, so this is the height declared for
        // selected_layout.
        itemSize = selectedLayout.getLayoutParams().height;
        setBottomBarVisible(true);        
        
        templateButton = (Button) findViewById(R.id.pintu_tab_template_button);
        nextLayout = (LinearLayout) findViewById(R.id.next_ll);
        nextLayout.setVisibility(View.GONE);
        jointButton = (Button) findViewById(R.id.pintu_tab_joint_button);
        templateButton.setOnClickListener(buttonClickListener);
        jointButton.setOnClickListener(buttonClickListener);
        // Both action buttons start disabled until a second image is picked.
        templateButton.setEnabled(false);
        jointButton.setEnabled(false);
        atLeastMessage = getResources().getString(R.string.at_least_some_photo);
        
    }

    /**
     * Clears the image adapter's cache and recycles every selected thumbnail's bitmap before the
     * superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        if (imageAdapter != null)
        {
            imageAdapter.clearCache();
        }

        for (int i = 0; i < selectedItems.size(); i++)
        {
            selectedItems.get(i).releaseBitmap();
        }
        super.onDestroy();
    }

    /**
     * Back finishes with the slide animation and returns false; every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            exitWithAnimation();
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Resets both loading flags to true and redraws both adapters when the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume()
    {
        FOLDDOWLODING = true;
        IMGDOWLODING = true;
        if (folderAdapter != null)
        {
            folderAdapter.notifyDataSetChanged();
        }
        if (imageAdapter != null)
        {
            imageAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    /**
     * Message what 0 empties the selection by removing index 0 from both lists and the strip until
     * none remain, which keeps them aligned at each step; other what values are ignored.
     */
    public class ClearHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0: // clear every selected image
                    while(selectedItems.size() > 0)
                    {
                        selectedItems.get(0).releaseBitmap();
                        selectedItems.remove(0);
                        selectedPaths.remove(0);
                        selectedLayout.removeViewAt(0);
                    }
                    countText.setText(String.format(countFormat, selectedItems.size() + "/" + maxImageCounts));
                    break;
            }

        }
    }

    /**
     * Holds the handler of the most recently created instance of this activity.
     */
    public static ClearHandler clearHandler;

    /**
     * One toast is created in onCreate and reused, with its text replaced before each show.
     */
    Toast toast;
}
