/*
 * Builds readable information lines for an image file: a formatted size line, then labelled EXIF
 * values read with the metadata-extractor library. addFileInfo and addFileInfoWithThumb first add
 * the size of the given file. They may then swap in a JPEG thumbnail before addExifInfo reads its
 * metadata: a sibling file for special files, or one extracted by Dcraw into the raw cache
 * directory for photo files. addExifInfo collects values into fixed slots so the output order is
 * stable, and uses getExifDescription to turn coded values into localized text.
 */
package com.lz.imageview.share;

import android.content.Context;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.lz.EZApplication;
import com.anthonymandra.dcraw.Dcraw;
import com.lz.R;
import com.bravilin.util.StorageUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ImageInfoReader {

    /**
     * Source of every localized label; all instance methods read resources through it, so it must
     * be set by the Context constructor before they are called.
     */
    private Context context;
    
    /**
     * Leaves context null; only the static formatFileSize is usable from an instance made this
     * way.
     */
    public ImageInfoReader(){}
    
    public ImageInfoReader(Context context){
    	this.context=context;
    }
	/**
	 *转换文件大小
	 */
	public static String formatFileSize(double fileS) {
		// Always two decimals with at least one integer digit, e.g. 0.98 rather than .98.
		DecimalFormat df = new DecimalFormat("#0.00");
		String fileSizeString = "";
		// Units switch at 1000 of the smaller unit but divide by powers of 1024, so 1000 bytes
		// gives 0.98KB; values under 1000 keep the raw double text, e.g. 512 gives 512.0B.
		if (fileS < 1000) {
			fileSizeString = fileS + "B";
		} else if (fileS < 1024 * 1000) {
			fileSizeString = df.format(fileS / 1024d) + "KB";
		} else if (fileS < 1048576* 1000) {
			// Example: 5,000,000 bytes is below 1048576*1000 (1,048,576,000, which still fits in
			// an int) and gives 5000000/1048576 = 4.77MB.
			fileSizeString = df.format(fileS / 1048576d) + "MB";
		} else {
			// Example: 2,000,000,000 bytes gives 1.86GB.
			fileSizeString = df.format(fileS / 1073741824d) + "GB";
		}
		return fileSizeString;
	}

	/**
	 * Maps a coded EXIF value to a localized description, choosing the row by the numeric value
	 * and the column by the tag id in type; addExifInfo calls it for tags 41986, 34850, 37383,
	 * 41987 and 37385. Any value and tag pair without its own string, and any value other than 0-9
	 * or 16, yields the unknow string. ori must parse as an integer, otherwise Integer.valueOf
	 * throws NumberFormatException, which the caller's catch turns into no EXIF lines at all.
	 */
	private String getExifDescription(String ori,int type){
		String description = "";
		switch(Integer.valueOf(ori)){
		case 0:
			if(type==34850)
				description = context.getResources().getString(R.string.unknow);
			else if(type==37383)description = context.getResources().getString(R.string.unknow);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_0);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_0);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_0);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 1:
			if(type==34850)
				description = context.getResources().getString( R.string.exif_exposure_program_1);
			else if(type==37383)description = context.getResources().getString(R.string.exif_metering_mode_1);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_1);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_1);
			else description = context.getResources().getString(R.string.unknow);
			break;
		// Example: ori "2" with type 37385 lands here and returns exif_flash_2.
		case 2:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_2);
			else if(type==37383)description = context.getResources().getString(R.string.exif_metering_mode_2);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_2);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_2);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 3:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_3);
			else if(type==37383)description = context.getResources().getString(R.string.exif_metering_mode_3);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_3);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_0);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 4:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_4);
			else if(type==37383)description = context.getResources().getString(R.string.exif_metering_mode_4);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_4);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_0);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 5:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_5);
			else if(type==37383)description = context.getResources().getString(R.string.exif_metering_mode_5);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_5);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_0);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 6:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_6);
			else if(type==37383)description = context.getResources().getString(R.string.exif_metering_mode_6);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_6);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_0);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 7:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_7);
			else if(type==37383)description = context.getResources().getString(R.string.unknow);
			else if(type==37385)description = context.getResources().getString(R.string.unknow);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.exif_exposure_mode_0);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 8:
			if(type==34850)
				description = context.getResources().getString(R.string.exif_exposure_program_8);
			else if(type==37383)description = context.getResources().getString(R.string.unknow);
			else if(type==37385)description = context.getResources().getString(R.string.unknow);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.unknow);
			else description = context.getResources().getString(R.string.unknow);
			break;
		case 9:
			if(type==34850)
				description = context.getResources().getString(R.string.unknow);
			else if(type==37383)description = context.getResources().getString(R.string.unknow);
			else if(type==37385)description = context.getResources().getString(R.string.unknow);
			else if(type==41987)description = context.getResources().getString(R.string.exif_white_balance_1);
			else if(type==41986)description = context.getResources().getString(R.string.unknow);
			else description = context.getResources().getString(R.string.unknow);
			break;
		// Value 16 has its own string only for tag 37385; every other tag gets unknow here.
		case 16:
			if(type==34850)
				description = context.getResources().getString(R.string.unknow);
			else if(type==37383)description = context.getResources().getString(R.string.unknow);
			else if(type==37385)description = context.getResources().getString(R.string.exif_flash_16);
			else if(type==41987)description = context.getResources().getString(R.string.unknow);
			else if(type==41986)description = context.getResources().getString(R.string.unknow);
			else description = context.getResources().getString(R.string.unknow);
			break;
		// Covers 10 to 15, 17 and above, and negative values.
		default:
			description = context.getResources().getString(R.string.unknow);
			break;
		}
		return description;
	}
	
	/**
	 * 添加图片文件信息(文件大小、exif)
	 */
	public void addFileInfo(ArrayList<String>lines,File file){
		// Same as addFileInfoWithThumb with specialFile false, so files that shareManager reports
		// as photo files go through Dcraw thumbnail extraction.
		addFileInfoWithThumb(lines, file, false);
	}
	
	/**
	 * 带缓存支持添加图片文件信息(文件大小、exif)
	 */
	public void addFileInfoWithThumb(ArrayList<String>lines,File file,boolean specialFile){
		// The size line always reports the file passed in, because it is taken before file may be
		// replaced by its thumbnail below.
		double fleSize=file.length();
		lines.add(context.getResources().getString(R.string.filesize) +formatFileSize(fleSize));
		File thumbFile=null;
		if(specialFile){
			// The base name is the text before the first dot, e.g. IMG_01.CR2 becomes IMG_01 and
			// the thumbnail looked for is IMG_01.thumb.jpg beside it; a.b.raw gives a.
			String name=file.getName().split("\\.")[0];
			thumbFile=new File(file.getParentFile(),name+".thumb.jpg");
			// Without such a thumbnail, EXIF is read from the special file itself.
			if(thumbFile.exists())file=thumbFile;
		}else{
			if(EZApplication.shareManager.isPhotoFile(file.getName())){
				// Thumbnails for photo files go to the raw cache directory instead of beside the
				// source.
				File tmpFolder=StorageUtils.getRawCacheDirectory(context);
				String name=file.getName().split("\\.")[0];
				thumbFile=new File(tmpFolder,name+".thumb.jpg");
				// Every file of this base name shares the cached thumbnail, so it is extracted
				// anew from this file.
				if(thumbFile.exists())thumbFile.delete();
				// The result is used only if <base>.thumb.jpg then exists in tmpFolder; otherwise
				// EXIF is read from the original file.
				Dcraw.ExtractThumb(file.getPath(), tmpFolder.getPath());
				if(thumbFile.exists())file=thumbFile;
			}
		}
		// Reads metadata from whichever file was settled on: the thumbnail when found, else the
		// file passed in.
		addExifInfo(lines, file);
	}
	
	
	/**
	 * 添加exif信息
	 */
	public void addExifInfo(ArrayList<String>lines,File file){
		// Two layers of catching: an Exception from reading or formatting is dropped silently and
		// an Error is printed. Either way the list gets no EXIF lines, because lines are only
		// added after the directory loop finishes.
		try{
        Metadata metadata;
        try {
            metadata = ImageMetadataReader.readMetadata(file);
            // One slot per output line in display order; slots 0-17 are used, and unused slots
            // stay null and are skipped. Slots are keyed by meaning, so when several matching
            // directories carry the same tag, the last one read wins.
            String[] exif=new String[22];
            for (Directory directory : metadata.getDirectories()) {
                // Only JPEG, EXIF IFD0 and EXIF SubIFD directories are read. The same tag ids are
                // looked up in each; a tag missing from a directory returns null and leaves its
                // slot as it was.
                if (directory instanceof JpegDirectory
                        || directory instanceof ExifSubIFDDirectory
                        || directory instanceof ExifIFD0Directory) {
                	String value;
                	/**********相机型号***********/
                	value=directory.getString(272);
                	if(value!=null){
                		exif[0]=context.getResources().getString(R.string.exif_camera_model) +value;
                	}
                	/**********镜头型号***********/
                	value=directory.getString(42036);
                	if(value!=null){
                		exif[1]=context.getResources().getString(R.string.exif_lens_model) + value;
                	}
                	/**********光圈值***********/
                	value=directory.getString(33437);
                	if(value!=null){
                		// An F is put before the value string exactly as getString returns it.
                		exif[2]=context.getResources().getString(R.string.exif_fnumber) +"F"+ value;
                	}
                	/**********感光度***********/
                	value=directory.getString(34855);
                	if(value!=null){
                		exif[3]=context.getResources().getString(R.string.exif_iso) +value;
                	}
                	/**********焦距***********/
                	value=directory.getString(37386);
                	if(value!=null){
                		// Focal length gets a trailing " mm"; exposure time below gets the
                		// localized seconds suffix instead.
                		exif[4]=context.getResources().getString(R.string.exif_focal_length) + value +" mm";
                	}
                	/**********曝光时间***********/
                	value=directory.getString(33434);
                	if(value!=null){
                		exif[5]=context.getResources().getString(R.string.exif_exposure_time) +value+context.getResources().getString(R.string.exif_exposure_sec);
                	}
                	/**********曝光模式***********/
                	value=directory.getString(41986);
                	if(value!=null){
                		// Coded tags (exposure mode here, and 34850, 37383, 41987 and 37385 below)
                		// go through getExifDescription instead of being shown raw.
                		exif[6]=context.getResources().getString(R.string.exif_exposure_mode)+getExifDescription(value,41986) ;
                	}
                	/**********曝光程序***********/
                	value=directory.getString(34850);
                	if(value!=null){
                		exif[7]=context.getResources().getString(R.string.exif_orientation)+getExifDescription(value,34850) ;
                	}
                	/**********拍摄时间、存储时间***********/
                	value=directory.getString(36867);
                	if(value!=null){
                		exif[8]=context.getResources().getString(R.string.exif_datetime)+ value;
                	}
                	// Tag 306 fills slot 9 independently of 36867, so both times may appear.
                	value=directory.getString(306);
                	if(value!=null){
                		exif[9]=context.getResources().getString(R.string.exif_save_time) +value;
                	}
                	/**********曝光补偿***********/
                	value=directory.getString(37380);
                	if(value!=null){
                		exif[10]=context.getResources().getString(R.string.exif_exposure_bias) +value;
                	}
                	/**********测光方式***********/

                	value=directory.getString(37383);
                	if(value!=null){
                		exif[11]=context.getResources().getString(R.string.exif_metering_mode)+getExifDescription(value,37383) ;
                	}
                	/**********白平衡***********/
                	value=directory.getString(41987);
                	if(value!=null){
                		exif[12]=context.getResources().getString(R.string.exif_white_balance)+getExifDescription(value,41987) ;
                	}
                	/**********闪光灯***********/
                	value=directory.getString(37385);
                	if(value!=null){
                		exif[13]=context.getResources().getString(R.string.exif_flash)+ getExifDescription(value,37385) ;
                	}
                	/**********对比度***********/
                	value=directory.getString(41992);
                	if(value!=null){
                		exif[14]=context.getResources().getString(R.string.exif_contrast) +value;
                	}
                	/**********饱和度***********/
                	value=directory.getString(41993);
                	if(value!=null){
                		exif[15]=context.getResources().getString(R.string.exif_saturation) + value;
                	}
                	/**********锐度***********/
                	value=directory.getString(41994);
                	if(value!=null){
                		exif[16]=context.getResources().getString(R.string.exif_sharpness) + value;
                	}
                	/**********图片规格***********/
                	String size="";
                	value=directory.getString(3);
                	if(value!=null){
                		size=value ;
                		size+=" * ";
                	}
                	value=directory.getString(1);
                	if(value!=null){
                		exif[17]=context.getResources().getString(R.string.exif_photo_size) +size+value;
                	}
                }
            }
            // Appends the filled slots in index order, so output order does not depend on
            // directory order.
            for(int i=0;i<exif.length;i++){
            	if(exif[i]!=null){
            		lines.add(exif[i]);
            	}
            }
        }catch(Exception e){
        }
		}catch (Error e) {
			e.printStackTrace();
		}
	}
}
