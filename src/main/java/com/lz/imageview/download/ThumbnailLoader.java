/*
 * Produces a thumbnail bitmap for a LocalFile. For type 0 it first tries the thumbnail cache,
 * keyed by path hash and modification time. On a miss it builds a placeholder if the file is gone,
 * a Dcraw-extracted thumbnail for photo names not ending in png or bmp, or a downscaled decode
 * otherwise, and it caches any successful result. Other types get a platform video thumbnail.
 * decodeScaledBitmap picks a power-of-two sample size and applies the EXIF rotation.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

import com.anthonymandra.dcraw.Dcraw;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.util.StorageUtils;

import java.io.File;

public class ThumbnailLoader {

	/**
	 * Returns null when nothing could be built or the bitmap is recycled; decode failures,
	 * including OutOfMemoryError on the plain image path, are swallowed.
	 */
	public Bitmap loadThumbnail(Context context, int type, LocalFile l, int width) {
    	Bitmap bm=null;
        if (bm == null || bm.isRecycled()) {
            if (type == 0) {
            	long hash=l.getPathHash();
            	if(hash==-1){
            		hash=ImageUtils2.hashPath(l.getPath());
            	}
            	bm = ImageUtils2.loadCachedThumbnail(context, hash, l.getLastModified(), true);
            	if(bm!=null){
            		return bm;
            	}
            	String name=l.getName();
            	if(!l.getFile().exists()){
            		// Placeholders are never cached, so a file that reappears is decoded on the
            		// next call.
            		bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_img_delete);
	            }else if (EZApplication.shareManager.isPhotoFile(name) 
	            		&& !name.toLowerCase().endsWith("png")&&!name.toLowerCase().endsWith("bmp")) {//raw格式
	                try {
	        			File cacheDir=StorageUtils.getRawCacheDirectory(context);
	        			// The expected output is the part of the name before its first dot plus
	        			// .thumb.jpg; for example, IMG.001.NEF looks for IMG.thumb.jpg in the raw
	        			// cache directory.
	        			String[] t=l.getName().split("\\.");
	        			File nothumb=new File(cacheDir,t[0]+".thumb.jpg");
	        			// An existing .thumb.jpg may belong to another file with the same name, so it
	        			// is removed and Dcraw is called again.
	        			if(nothumb.exists()){
	        				nothumb.delete();
	        			}
	        			Dcraw.ExtractThumb(l.getPath(), cacheDir.getPath());
	                    bm = decodeScaledBitmap(nothumb.getPath(), width, width);
	                    if(bm!=null&&!bm.isRecycled()){
	                    	ImageUtils2.saveCachedThumbnail(context, hash, l.getLastModified(), bm, true);
	                    }else{
	                    	// A failed extraction or decode shows the raw placeholder, which is
	                    	// not cached.
	                    	bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.rawimage);
	                    }
	                } catch (Exception e) {
	                	bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.rawimage);
	                } 
	            } else {
	            	try {
	                    bm = decodeScaledBitmap(l.getPath(), width, width);
	                    if(bm!=null&&!bm.isRecycled()){
	                    	ImageUtils2.saveCachedThumbnail(context, hash, l.getLastModified(), bm, true);
	                    }
	                } catch (Exception | OutOfMemoryError e) {
	                }
	            }

            } else {
            	try {
					// Any non-zero type is treated as video; MICRO_KIND asks for the smallest
					// platform thumbnail, and width is not used.
					bm = ThumbnailUtils.createVideoThumbnail(l.getPath(),
							Thumbnails.MICRO_KIND);
				} catch (Exception e) {}
            }
        }
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        return bm;
	}
	
	/**
	 * Returns null when the file's dimensions read as zero or less.
	 */
	public Bitmap decodeScaledBitmap(String fileName, int width, int height) {
        // Get the dimensions of the bitmap
    	Bitmap dstBmp=null;
    	do{
    		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inPurgeable = true;
            bmpFactoryOptions.inInputShareable = true;
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, bmpFactoryOptions);
            bmpFactoryOptions.inJustDecodeBounds = false;
            bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            int dstWidth = bmpFactoryOptions.outWidth;
            int dstHeight = bmpFactoryOptions.outHeight;
            int widthRatio = width / dstWidth;
            int heightRatio = height / dstHeight;
            if (dstWidth > 0 && dstHeight > 0) {
                if(width>0 && height>0){
                	int scale=1;
                	// Halves while both sides stay above 1.5 times the target. For 4000x3000 to
                	// 200x200 it goes 2000x1500, 1000x750, 500x375, then stops at 250x187 with
                	// inSampleSize 8, decoding about 500x375.
                	while(dstWidth>1.5*width&&dstHeight>1.5*height){
                		dstWidth/=2;
                		dstHeight/=2;
                		scale*=2;
                	}
                	bmpFactoryOptions.inSampleSize=scale;
                } else {
                	// With a non-positive target, the sample size is the smaller of the integer
                	// target-to-source ratios.
                	bmpFactoryOptions.inSampleSize = Math.min(widthRatio, heightRatio);
                }
            } else {
            	break;
            }
            dstBmp = BitmapFactory.decodeFile(fileName, bmpFactoryOptions);
            // Exceptions and Errors from reading EXIF or transforming are swallowed, returning the
            // bitmap as it stood.
            try {
            	ExifInterface exif=new ExifInterface(fileName);
                String orientationVal = exif
                        .getAttributeInt("Orientation", -1) + "";
                int angle = 0;
                // EXIF orientation 6, 3 and 8 map to 90, 180 and 270 degrees; other values,
                // including a missing tag read as -1, leave the bitmap as decoded.
                if (orientationVal.equals(6 + "")) {// 竖拍
                    angle = 90;
                } else if (orientationVal.equals(3 + "")) {
                    angle = 180;
                } else if (orientationVal.equals(8 + "")) {
                    angle = 270;
                }
                if (angle != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(angle);// 旋转
                    Bitmap bmp = Bitmap.createBitmap(dstBmp, 0, 0,
                            dstBmp.getWidth(), dstBmp.getHeight(), m, true);
                    if (dstBmp.getWidth() > dstBmp.getHeight()) {
                        // The factor is the integer quotient of the longer side by the shorter
                        // side of the unrotated bitmap, so 500x375 gives 1 and keeps the size,
                        // while 800x400 gives 2.
                        m.setScale(dstBmp.getWidth() / dstBmp.getHeight(),
                        		dstBmp.getWidth() / dstBmp.getHeight());// 缩放
                    } else {
                        m.setScale(dstBmp.getHeight() / dstBmp.getWidth(),
                        		dstBmp.getHeight() / dstBmp.getWidth());
                    }
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                            bmp.getHeight(), m, true);
                    // createBitmap may return its source unchanged, so the source is recycled only
                    // when a new bitmap came back.
                    if (!bmp.equals(dstBmp)) {
                    	dstBmp.recycle();
                    }
                    dstBmp = bmp;
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
    	}while(false);
        
        return dstBmp;
    }
}
