/*
 * Builds a list of readable photo details for display. getImageExif first appends the file size,
 * formatted by getFileSize. It then reads the image's EXIF metadata and, for each metadata
 * directory, appends one captioned line for each listed tag that has a value. Captions and units
 * come from the app's string resources through the Context given to the constructor, so that
 * constructor must be used before getImageExif is called. Numeric codes for metering mode, flash
 * and exposure program are turned into text by getExifInfo; all other tags are shown as read.
 */
package com.lz.share;

import android.content.Context;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifReader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 *			- - - - - - - - - - 功能说明 - - - - - - - - - -
 * （1）获取图片中的exif信息，如下列信息：
 * 文件大小、光圈、ISO速度、照相机型号、
 * 曝光时间、图片方向、拍摄时间、保存时间、
 * 曝光补偿、测光模式、闪光灯、焦距长度、
 * 照片宽度、照片高度。
 * （2）得到exif信息后，把它按顺序添加到ArrayList中。
 * 
 */
public class ImageExifInfo {
	//exif标签编号
	private static final int FNUMBER = 33437;
	private static final int ISOSPEED = 34855;
	private static final int CAMERAMODEL = 272;
	private static final int EXPOSURETIME = 33434;
	// ExposureProgram, shown under the exif_orientation caption "曝光程序：".
	private static final int ORIENTATION = 34850;
	private static final int DATETIME = 36867;
	private static final int SAVETIME = 306;
	private static final int EXPOSURE_BIAS_VALUE = 37380;
	private static final int METERINGMODE = 37383;
	private static final int FLASH = 37385;
	private static final int FOCALLENGTH = 37386;
	private static final int IMAGEWIDTH = 40962;
	private static final int IMAGEHEIGHT = 40963;

	/**
	 * Source of every caption string. It stays null when the no-argument constructor is used, and
	 * getImageExif then fails on its first resource lookup.
	 */
	private Context context;
	public ImageExifInfo(){
		
	}
	public ImageExifInfo(Context context){
		this.context = context;
	}
	/*
	 * 函数说明：获取图片的exif信息，把它添加到ArrayList<String>中
	 * 		   先得到文件大小添加到list中，再遍历每个exif数据，得到不为null的值则添加,
	 * 		   显示的文字使用xml文件中的string值。
	 */
	public void getImageExif(ArrayList<String> exifMessage,File file){
		// The size line is added before the try block, so it is present even when the EXIF read
		// fails. A null context throws here instead of being swallowed.
		double currentSize = file.length();
		exifMessage.add( context.getResources().getString(R.string.filesize)+ getFileSize(currentSize) );
		try{
			// Any exception from opening, reading or parsing ends the whole loop. Lines already
			// added stay in the caller's list, and nothing is reported.
			ExifReader  er = new ExifReader(file);
			Metadata exif = er.extract();
			// Every tag is checked in every directory, so a tag stored in more than one directory
			// yields more than one line. Within each directory, lines keep this fixed tag order.
			for(final Iterator<?> itr = exif.getDirectoryIterator(); itr.hasNext();){
				final Directory directory = (Directory) itr.next();
					// Reused for each tag; a null result means this directory lacks that tag, and
					// its line is skipped.
					String exifmsg=null;
					//获取光圈
					exifmsg = directory.getString(FNUMBER); 
					// The value is shown after a literal "F", so a value read as 2.8 becomes F2.8.
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_fnumber) + "F"+exifmsg );
					//获取ISO速度
					exifmsg = directory.getString(ISOSPEED); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_iso)+ exifmsg );
					//获取相机型号
					exifmsg = directory.getString(CAMERAMODEL); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_camera_model)+exifmsg );
					//获取曝光時间
					exifmsg = directory.getString(EXPOSURETIME);
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_exposure_time)+exifmsg + context.getResources().getString(R.string.exif_exposure_sec) );
					//获取曝光程序
					exifmsg = directory.getString(ORIENTATION); 
					// The exposure-program code goes through getExifInfo with ORIENTATION as the
					// selector, so its text comes from the exif_exposure_program_* strings.
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_orientation)+ getExifInfo(exifmsg,ORIENTATION) );
					//拍摄时間
					exifmsg = directory.getString(DATETIME); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_datetime)+exifmsg );
					//存盘时间
					exifmsg = directory.getString(SAVETIME); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_save_time)+exifmsg );
					//获取曝光补偿
					exifmsg = directory.getString(EXPOSURE_BIAS_VALUE);
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_exposure_bias)+ exifmsg );
					//获取测光模式
					exifmsg = directory.getString(METERINGMODE); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_metering_mode)+getExifInfo(exifmsg,METERINGMODE) );
					//获取闪光灯
					exifmsg = directory.getString(FLASH); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_flash)+getExifInfo(exifmsg,FLASH) );
					//获取焦距长度
					exifmsg = directory.getString(FOCALLENGTH); 
					// Focal length gets a literal " mm" suffix rather than a resource string.
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_focal_length)+ exifmsg + " mm");
					//获取图片宽度
					exifmsg = directory.getString(IMAGEWIDTH); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_image_width)+ exifmsg + context.getResources().getString(R.string.exif_pixel));
					//获取图片高度
					exifmsg = directory.getString(IMAGEHEIGHT); 
					if( exifmsg != null )
						exifMessage.add( context.getResources().getString(R.string.exif_image_height)+ exifmsg + context.getResources().getString(R.string.exif_pixel));
			}
		}catch (Exception e) {
			
		} 
	}
	//对于某些信息，我们需要特殊处理，根据取得的值返回对应含义的文字
	private String getExifInfo(String modelnum,int exiftype){
		// Parses modelnum as an int and picks a string by code and by exiftype, which must be
		// METERINGMODE, FLASH or ORIENTATION; a listed code with any other exiftype leaves the
		// empty string. A value that is not a plain integer makes Integer.valueOf throw
		// NumberFormatException, which reaches the catch in getImageExif and ends its loop.
		String modelmsg="";
		 // Codes 0 to 8 and 16 are listed; anything else becomes the unknow string. For example,
		 // FLASH with "16" gives exif_flash_16, and METERINGMODE with "16" gives unknow.
		 switch (Integer.valueOf(modelnum)) {
         case 0:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_0);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}
        	 break;
         case 1:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.exif_metering_mode_1);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_1);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_1);
        	 	}
        	 	break;
         case 2:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.exif_metering_mode_2);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_2);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_2);
        	 	}
        	 	break;
         case 3:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.exif_metering_mode_3);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_3);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_3);
        	 	}
        	 	break;
         case 4:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.exif_metering_mode_4);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_4);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_4);
        	 	}
         	break;
         case 5:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.exif_metering_mode_5);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_5);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_5);
        	 	}
         	break;
         case 6:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.exif_metering_mode_6);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_6);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_6);
        	 	}
         	break;
         // Codes 7 and 8 have their own text only for the exposure program; metering mode and
         // flash fall back to unknow.
         case 7:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_7);
        	 	}
         	break;
         case 8:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.exif_exposure_program_8);
        	 	}
         	break;
         case 16:
        	 	if(exiftype == METERINGMODE){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}else if(exiftype == FLASH){
        	 		modelmsg=context.getResources().getString(R.string.exif_flash_16);
        	 	}else if(exiftype == ORIENTATION){
        	 		modelmsg=context.getResources().getString(R.string.unknow);
        	 	}
         	break;
         default:
        	 modelmsg=context.getResources().getString(R.string.unknow);
           break;
         }
		 return modelmsg;
	}
	
	//将字节数转换成易看的字符串（B、KB、MB、GB）
	public String getFileSize(double currentSize){
		// Picks the largest unit the size reaches, with thresholds at 1024, 1024² and 1024³ bytes,
		// and formats it with two decimals. For example, 1536 gives 1536/1024 = 1.5, shown as
		// "1.50KB", and 3145728 gives "3.00MB".
		String filesize;
		DecimalFormat df = new DecimalFormat("#.00");  
		if(currentSize < 1024){  
			// Below 1024 the raw double is concatenated without the formatter, so 512 bytes reads
			// "512.0B".
			filesize=currentSize+"B";
		} else if(currentSize < (1024*1024)){  
			filesize=df.format(currentSize / 1024)+"KB";
		} else if(currentSize < (1024*1024*1024)){  
			filesize=df.format(currentSize / (1024*1024))+"MB";
		} else{
			// The product 1024*1024*1024 is 1073741824, which is still within int range, so this
			// int arithmetic does not overflow.
			filesize=df.format(currentSize / (1024*1024*1024))+"GB";
		}
		return filesize;
	}
}
