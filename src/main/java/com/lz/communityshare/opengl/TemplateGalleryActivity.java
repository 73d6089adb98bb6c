/*
 * Builds a list of five page templates from parallel image and label arrays, shows them in a
 * CoverFlowOpenGL view, and closes once a tile is chosen through the listener's turn callback. An
 * int "position" extra selects the mode. When it is nonzero, the first template is dropped, the
 * flow starts on the matching tile, and the choice goes back to the caller as a result. When it is
 * zero, all templates show and the "share_list" extra is passed on to the chosen editor activity.
 * The listener reads tile count and bitmaps from templateItems, so that list is filled before the
 * view is built.
 */
package com.lz.communityshare.opengl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lz.R;
import com.lz.communityshare.WebpageEditActivity;
import com.lz.communityshare.WebpageTemplateEditActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows the page templates in a 3D cover flow (CoverFlowOpenGL) and opens
 * the chosen template for editing.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class TemplateGalleryActivity extends Activity
{
	// Drawable ids matched by index with TEXTS; onCreate reads TEXTS[i] for each image, so both
	// arrays must keep the same length and order.
	private static int[] SAMPLE_IMAGES = { R.drawable.jingdian,
			R.drawable.xiandai, R.drawable.donggan, R.drawable.wenyi,
			R.drawable.shishang };
	
	private static String TEXTS[] =
		{"经典","现代","动感","文艺","时尚"};

	
	private CoverFlowOpenGL mCoverFlow;
	// Tiles in display order; in edit mode index 0 here is the second template.
	private ArrayList<TemplateItem> templateItems = new ArrayList<TemplateItem>();
	int position = 0;
	// Files to share, passed unchanged to whichever editor is opened in new-share mode.
	ArrayList<String> filepathlist = new ArrayList<String>();
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle) Creates the View
	 * itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		for (int i = 0; i < SAMPLE_IMAGES.length; i++)
		{
			TemplateItem item = new TemplateItem();
			item.sourceId = SAMPLE_IMAGES[i];
			item.text = TEXTS[i];
			templateItems.add(item);
		}
		position = this.getIntent().getExtras().getInt("position",0);
		// A nonzero position means editing an existing page: the first template is removed, so
		// tile i stands for template i+1.
		if(position!=0)
		{
			templateItems.remove(0);
		}
		else
		{
			// Only in new-share mode is the incoming list read, cast from the serializable
			// "share_list" extra.
			filepathlist = new ArrayList<String>();
			if (getIntent().getExtras() != null) 
			{
				filepathlist = (ArrayList<String>) this.getIntent()
						.getSerializableExtra("share_list");
			}
		}
		
		mCoverFlow = new CoverFlowOpenGL(this, templateItems);

		mCoverFlow.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener()
		{

			@Override
			public int getCount(CoverFlowOpenGL view)
			{
				return templateItems.size();
			}

			@Override
			public Bitmap getImage(CoverFlowOpenGL anotherCoverFlow,
					int position)
			{
				// Each tile image is decoded from its resource and rotated by -90 degrees. The
				// unrotated bitmap is recycled only when createBitmap returned a different object,
				// since recycling a shared one would free the image being returned.
				Bitmap temp = decodeBitmap(templateItems.get(position).sourceId);
				Matrix matrix = new Matrix();
				matrix.setRotate(-90);
				Bitmap bmr = Bitmap.createBitmap(temp,0,0,temp.getWidth(),temp.getHeight(),
						matrix,false);
				if (!bmr.equals(temp))
				{
					temp.recycle();
				}
				temp = bmr;
				return temp;
			}

			@Override
			public void tileOnTop(CoverFlowOpenGL view, int position)
			{
				// Both tile events post a message to mHandler, whose handler ignores it, so they
				// have no visible effect.
				mHandler.obtainMessage(0,
						String.format("Image %d is on top.", position))
						.sendToTarget();

			}

			@Override
			public void topTileClicked(CoverFlowOpenGL view, int position)
			{
				mHandler.obtainMessage(0,
						String.format("Image %d is clicked", position))
						.sendToTarget();

			}

			@Override
			public void turn(int currentTab) 
			{
				// Edit mode adds 1 to undo the removed first tile (tile 2 returns position 3) and
				// hands it back through setResult instead of starting an activity.
				if(position!=0)
				{
					Intent intent = new Intent(TemplateGalleryActivity.this,
						WebpageTemplateEditActivity.class);
					Bundle bundle = new Bundle();	
					bundle.putInt("position", currentTab+1);
					intent.putExtras(bundle);
					setResult(RESULT_OK,intent);
					TemplateGalleryActivity.this.finish();
				}
				else
				{
					Intent intent = new Intent();
					// Tile 0 starts a blank page editor; any other tile opens the template editor
					// with the tile index as the template number.
					switch (currentTab)
					{
					// 新建
					case 0:
						intent.setClass(TemplateGalleryActivity.this,
								WebpageEditActivity.class);		
						Bundle bundle = new Bundle();	
						bundle.putSerializable("share_list",filepathlist);
						intent.putExtras(bundle);		
						startActivity(intent);
						break;
					default:
						intent.setClass(TemplateGalleryActivity.this,
								WebpageTemplateEditActivity.class);
						Bundle bundle1 = new Bundle();
						bundle1.putSerializable("share_list", filepathlist);
						bundle1.putInt("position", currentTab);
						intent.putExtras(bundle1);	
						startActivity(intent);
						break;

					}
					// The gallery closes after every choice, so going back skips it.
					TemplateGalleryActivity.this.finish();
				}
			}
		});
	
		if(position!=0)
		{
			// Starts on the current template's tile, shifted by one for the removed first tile;
			// position 3 selects tile 2.
			mCoverFlow.setSelection(position - 1);
		}
		setContentView(mCoverFlow);		
	}
	
	// Decodes a raw resource stream as ARGB_8888 with the purgeable and input-shareable flags set,
	// and closes the stream on every path; a close failure is ignored because the result is
	// already in hand.
	private Bitmap decodeBitmap(int res)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		InputStream is = getResources().openRawResource(res);
		try
		{
			return BitmapFactory.decodeStream(is, null, opt);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				// The bitmap is already decoded; nothing more to do.
			}
		}
	}

	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Messages are ignored.
		}

	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
