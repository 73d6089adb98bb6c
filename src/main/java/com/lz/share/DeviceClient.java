/*
 * Talks over HTTP to a single device at a fixed host: it lists folders and files, reads version,
 * time, MAC and Wi-Fi settings, changes Wi-Fi and card mode, and uploads, streams and deletes
 * files. getInstance must run first, because it creates the shared requester that every request
 * method uses. detectDevice then sets legacyDevice and pdclientAvailable. Most request methods
 * read those flags to choose between the older /client paths and pdclient.cgi. XML replies are
 * parsed with SAX handlers into FolderInfo, PhotoInfo, DeviceInfo or WifiConfig objects. The
 * static flags firstCheck and cachedMac, and the lock-guarded Apache client, are shared by every
 * caller of the singleton.
 */
package com.lz.share;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.alvetia.net.FileUploader;
import com.alvetia.net.HttpRequester;
import com.alvetia.net.ProgressListener;

public class DeviceClient {
	/**
	 * Created once in getInstance with the singleton passed in; every request method calls it with
	 * a URL and a flag that is true only on some listing paths.
	 */
	private static volatile HttpRequester requester;
	public static String appVersion = "LZ1001MEAK:1.0.0:2013-1-5:00";
	private static volatile DeviceClient instance = null;
	/**
	 * While set, getHttpClient refuses to hand out a client if any are counted as in use, and it
	 * rebuilds the client when none are.
	 */
	public static boolean needsReconnect = true;
	/**
	 * A zero-length array used only as the monitor for the Apache client fields.
	 */
	public final byte[] lock = new byte[0];
	/**
	 * Raised by each successful getHttpClient call; nothing in this class lowers it.
	 */
	public static int activeClientCount = 0;
	private HttpClient apacheClient;
	public static String host = "192.168.4.1";

	private String scheme = "http://";
	/**
	 * Set by detectDevice when the older /client interface answers with a MAC; it makes request
	 * methods take the /client branch.
	 */
	boolean legacyDevice = false;
	/**
	 * Set only by detectDevice after probePdclient succeeds; pdclient.cgi URLs are built only
	 * while this is true.
	 */
	boolean pdclientAvailable = false;
	boolean pdclientSupported = true;
	/**
	 * Reported by hasFiles. detectDevice clears it on any legacy reply, and probePdclient sets it
	 * from the handler's count.
	 */
	boolean storageAvailable = true;
	/**
	 * Non-null only while uploadFile is running, so isUploading can reach the active upload.
	 */
	FileUploader uploader = null;
	
	/**
	 * Shared by every instance and reused by getMacAddress once firstCheck is false.
	 */
	public static String cachedMac = null;
	/**
	 * Cleared by detectDevice, probePdclient and isSdMode; until then getMacAddress and
	 * detectDevice always query the device.
	 */
	public static boolean firstCheck = true;
	
	/**
	 * Compared against the upper-cased file name, so every entry must stay upper-case.
	 */
	private String[] photoExtensions = {".RAW", ".CRW", ".DCR", ".MRW", ".ORF", ".RAF", ".X3F", ".NEF", ".KDC", ".PTX", ".PEF", ".CR2", ".TIF", ".MOS", ".K25", ".MEF", ".MPO", ".SRF", ".SR2", ".DNG", ".ARW", ".RW2", ".BAY", ".DCS", ".DRF", ".NRW", ".RWL", ".SRW", ".3FR", ".PNG", ".TIFF", ".BMP"};
	private String[] videoExtensions = {".AVI", ".MOV", ".MP4", ".MPG", ".MTS", ".ASF", ".3GP", ".RMVB", ".WMV", ".MPEG", ".MPE", ".MPG", ".MPG4", ".M4V", ".M4U"};
	
	
	private Context appContext;
	
	/**
	 * The first call creates both the singleton and the requester, and its context is the one
	 * kept; later contexts are ignored.
	 */
	public static synchronized DeviceClient getInstance(Context context){
		if(instance == null){
			synchronized (DeviceClient.class) {
				if(instance == null) {
					instance = new DeviceClient(context);
					requester = new HttpRequester(instance);
				}
			}
		}
		return instance;
	}
	
	private DeviceClient(Context context){
		appContext = context;
	}
	
	private String twoDigits(int value){
		// Pads single digits, so 7 becomes "07" and 12 stays "12".
		String str = String.valueOf(value); 
		if(value < 10) str = "0" + str;
		return str;
	}
	
	private String timeParam(){
		// Appends the current epoch milliseconds, so each URL that ends with it differs from the
		// last.
		return "&time=" + String.valueOf(new Date().getTime());
	}
	
	public int uploadFile(File file, String dir, ProgressListener listener) {
		// Passes an empty file name, leaving the uploader to name the file.
		return uploadFile(file, "", dir, listener);
	}
	
	public int uploadFile(File file, String fileName, String dir, ProgressListener listener) {
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/upload");
		try {
			Map<String, String> params = new HashMap<String, String>();
			Date now = new Date(System.currentTimeMillis());
			params.put("time", (new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss")).format(now));
			// An empty or null dir defaults to the A: root.
			if(dir == null || dir.equals("")) dir = "A:\\";
			params.put("dir", java.net.URLEncoder.encode(dir, "UTF-8"));
			// Kept in the field for the length of the upload so isUploading can cancel it.
			uploader = new FileUploader(listener);
			int result = uploader.upload(sb.toString(), params, file, fileName);
			sb.delete(0, sb.length());
			uploader = null;
			// Returns whatever the uploader reports. Any exception or Error ends up at -1 below,
			// with uploader reset.
			return result;
		} catch(Exception ex) {
			ex.printStackTrace();
		} catch(Error e) {
			e.printStackTrace();
		}
		uploader = null;
		return -1;
	}
	
	public Context getContext() {
		return appContext;
	}
	
	public synchronized InputStream openStream(String urlString,long start)  
	        throws IOException {  
	    URL url=new URL(urlString);  
	    HttpURLConnection conn=(HttpURLConnection)url.openConnection();  
	    conn.setConnectTimeout(3000);  
	    // Asks for everything from byte start onward, so start 1024 sends "bytes=1024-" and
	    // resumes after the first 1024 bytes.
	    conn.setRequestProperty("RANGE", "bytes="+start+"-");  
	       
	    // A 404 is turned into FileNotFoundException before any body is read.
	    if(conn.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){  
	        conn.disconnect();  
	        throw new FileNotFoundException();  
	    }  
	    return conn.getInputStream();  
	}  

	
	// Decodes a packed FAT date (high 16 bits) and time (low 16 bits).
	public String formatDosTime(long time) {
		// The upper 16 bits hold the date and the lower 16 bits the time.
		int packedDate = (int)((time >> 16) & 0xffff);
		int packedTime = (int)((time) & 0xffff);
		int year = ((0xfe00 & packedDate) >> 9) + 1980;
		int month = (0x1e0 & packedDate) >> 5;
		int day = (0x1f & packedDate);
		
		// For example, packed time 0x6A2A gives hour 13, minute 17 and 10*2 = 20 seconds,
		// formatted "13:17:20"; seconds are stored halved.
		int hour = (0xf800 & packedTime) >> 11;
		int min = (0x7e0 & packedTime) >> 5;
		int second = (0x1f & packedTime) * 2;
		
		// The date and time are separated by two spaces.
		return year + ":" + twoDigits(month) + ":" + twoDigits(day) + "  " + twoDigits(hour) + ":" + twoDigits(min) + ":" + twoDigits(second);
	}
	
	public List<FolderInfo> listFolders(int folderType) {
		StringBuffer sb = new StringBuffer();
		// pdclient.cgi is used only when it is supported, this is not a legacy device, and
		// detectDevice found it; the legacy branch also adds a time parameter.
		if(pdclientSupported && !legacyDevice) {
			if(pdclientAvailable) {
				sb.append(scheme).append(host).append("/pdclient.cgi?command=GetFolders&FolderType=").append(folderType);
			}
		} else {
			sb.append(scheme).append(host).append("/client?command=GetFolders&FolderType=").append(folderType).append(timeParam());			
		}
		// The list is always returned, even when there is no reply or parsing fails part-way, in
		// which case it holds whatever was parsed.
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		String xml = requester.httpGet(sb.toString(), false);
		System.out.println(xml);
		sb.delete(0, sb.length());
		
		if(xml != null){
			System.out.println(xml);
			
			SAXParserFactory spf =SAXParserFactory.newInstance();
			try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				FolderListParser folderListParser = new FolderListParser(folders);
				xr.setContentHandler(folderListParser);
				InputStream stream = new ByteArrayInputStream(xml.getBytes());
				xr.parse(new InputSource(stream));				
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}		
		return folders;
	}
		
	public List<PhotoInfo> listFiles(int fileType, long time, String filename){
		StringBuffer sb = new StringBuffer();
		boolean tcp = false;
		if(pdclientSupported && !legacyDevice) {
			if(pdclientAvailable) {
				// Only the pdclient branch passes true to httpGet.
				tcp = true;
				sb.append(scheme).append(host).append("/pdclient.cgi?command=Getallfiles&filetype=").append(fileType).append("&filetime=").append(time);
			}
		} else {
			sb.append(scheme).append(host).append("/client?command=Getallfiles&fileType=").append(fileType).append("&ctime=").append(time);
		}
		// A name of one character or less is ignored.
		if(filename != null && filename.length() > 1) {
			sb.append("&filename=").append(escapeParam(filename));
		}
		// The time parameter is added only on the legacy branch.
		if(!pdclientSupported || legacyDevice) sb.append(timeParam());
		String xml = requester.httpGet(sb.toString(), tcp);
		sb.delete(0, sb.length());
		// Returns null when the device gave no reply, otherwise a list that may be empty.
		return (xml == null) ? null : parseFileList(xml);
	}
	
	public List<PhotoInfo> listFilesInFolder(FolderInfo folderInfo, int fileType, int pageId, int pageSize, int folderFlag) {
		StringBuffer sb = new StringBuffer();
		boolean tcp = false;
		if(pdclientSupported && !legacyDevice) {
			if(pdclientAvailable) {
				tcp = true;
				try {
					// The pdclient branch uses the folder's encoded path, while the legacy branch
					// sends the raw path plus folderFlag.
					sb.append(scheme).append(host).append("/pdclient.cgi?command=GetFiles&folderDir=").append(folderInfo.getEncodedPath()).append("&showFileType=").append(fileType).append("&pageId=").append(pageId).append("&pageNum=").append(pageSize);
				} catch (Exception e) {
				}
			}
		} else {
			sb.append(scheme).append(host).append("/client?command=GetFiles&folderDir=").append(folderInfo.getPath()).append("&showFileType=").append(fileType).append("&pageId=").append(pageId).append("&pageNum=").append(pageSize).append("&folderFlag=").append(folderFlag).append(timeParam());
		}
		String xml = requester.httpGet(sb.toString(), tcp);
		System.out.println(xml);
		sb.delete(0, sb.length());
		List<PhotoInfo> files = null;
		if(xml != null) {
			files = parseFileList(xml);
		}
		return files;
	}
	
	public boolean isPhotoFile(String file) {

		if(file != null) {
			for(int i=0; i<photoExtensions.length; i++) {
				// The comparison is case-insensitive, so "img.nef" matches ".NEF".
				if(file.toUpperCase().endsWith(photoExtensions[i])) return true;
			}
			return false;
		} 
		return false;
	}
	
	public boolean isVideoFile(String file) {

		if(file != null) {
			for(int i=0; i<videoExtensions.length; i++) {
				if(file.toUpperCase().endsWith(videoExtensions[i])) return true;
			}
			return false;
		} 
		return false;
	}
	
	public boolean setWifiConfig(String ssid, String password, int channel, 
			String pwType) {
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/config?client=1&ssid=")
		.append(java.net.URLEncoder.encode(ssid))
		.append("&pass=").append(java.net.URLEncoder.encode(password)).append("&channel=").append(channel)
		.append("&auth=").append(java.net.URLEncoder.encode(pwType)).append(timeParam());
		String url = sb.toString();
		String result = requester.httpGet(url, false);
		sb.delete(0, sb.length());
		// Success depends only on getting any reply to the settings request; the reply to the
		// reset request is ignored.
		boolean success = (result != null);
		if(success) {
			// The reset is sent only after the new settings were accepted.
			sb.append(scheme).append(host).append("/config?reset=1");
			requester.httpGet(sb.toString(), false);
			sb.delete(0, sb.length());
		}
		return success;
	}
	
	public boolean configureWifiRepeater(String ssid, String password, int channel,
			String pwType, int repeaterMode, ArrayList<RepeaterEntry> repeaterList) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(scheme).append(host).append("/pdclient.cgi?command=sconfig&auth=").
				append(escapeParam(pwType)).
				append("&ssid=").
				append(escapeParam(ssid)).
				append("&pwtype=").append("WPA2").
				append("&password=").
				append(escapeParam(password)).
				append("&channel=").append(channel).
				append("&repeater=").append(repeaterMode);
			
			String[] entryLabel = {"1", "2", "3"};
			// Requires at least three entries in repeaterList. A shorter list throws
			// IndexOutOfBoundsException, which is caught below, and the method returns false.
			for(int i=0; i<3; i++) {
				sb.append("&repeater_ap").append(entryLabel[i]).append("=").
					append(escapeParam(repeaterList.get(i).getSsid())).
					append("&repeater_pwd").append(entryLabel[i]).append("=").
					append(escapeParam(repeaterList.get(i).getPassword())).
					append("&repeater_ty").append(entryLabel[i]).append("=").
					append(repeaterList.get(i).getAuthType());
			}		
			String url = sb.toString();
			String result = requester.httpGet(url, false);
			sb.delete(0, sb.length());
			boolean success = (result != null);
			if(success) {
				// The reboot is sent only after the configuration request got a reply, and its own
				// reply is ignored.
				sb.append(scheme).append(host).append("/pdclient.cgi?command=reboot");
				String rebootPath = sb.toString();
				requester.httpGet(rebootPath, false);
				sb.delete(0, sb.length());
			}
			return success;
		} catch (Exception e) {
			if(e != null) e.printStackTrace();
		}
		return false;
	}
	
	public boolean setCardMode(boolean usb) {
		// true selects "usb", false selects "sd".
		String mode = (!usb) ? "sd" : "usb";
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/pdclient.cgi?command=setcardmode&mode=").append(mode);
		String url = sb.toString();
		String result = requester.httpGet(url, false);
		sb.delete(0, sb.length());
		return (result != null);		
	}
	
	public HttpClient getHttpClient() {
		synchronized (lock) {
			if(needsReconnect) {
				// While a rebuild is pending and any client is counted as in use, callers get
				// null.
				if(activeClientCount != 0) {
					return null;
				}
				// needsReconnect is cleared only here, when an existing client is shut down. With
				// no client yet, it stays set after a new one is built.
				if(apacheClient != null && apacheClient.getConnectionManager() != null) {
					apacheClient.getConnectionManager().shutdown();
					apacheClient = null;
					needsReconnect = false;
				}
			}
			
			if(apacheClient == null) {
				
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				// Uses HTTP/1.1 with UTF-8 and Expect: continue, a 3-second connect timeout and a
				// 60-second read timeout.
				HttpProtocolParams.setUseExpectContinue(params, true);
				HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);
				HttpConnectionParams.setSoTimeout(params, 60000);
				apacheClient = new DefaultHttpClient(params);
			}
			activeClientCount++;
			return apacheClient;
		} //synchronized
	}
	
	public void releaseClient() {
		synchronized (lock) {
			if(apacheClient != null) {
				if(apacheClient.getConnectionManager() != null) {
				}
			}
		} //synchronized
	}
	
	public int login(String password) {
		int result = 0;
		StringBuffer sb = new StringBuffer();
		sb.delete(0, sb.length());
		if (pdclientSupported && !legacyDevice) {
			if (pdclientAvailable) {
				sb.append(scheme).append(host)
						.append("/pdclient.cgi?command=Login&password=")
						.append(escapeParam(password));
			}
		} else {
			// The legacy path encodes with URLEncoder, while the pdclient path uses escapeParam.
			sb.append(scheme).append(host).append("/publicdir/sendurl?client=1&password=")
			.append(java.net.URLEncoder.encode(password)).append(timeParam());
		}
		
		String xml = requester.httpGet(sb.toString(), false);
		if (xml != null) {
			// Matching is case-insensitive. A reply with clientLogin 1 gives 0. A reply with
			// clientLogin -1 or 0, or no reply at all, gives -1. Any other reply gives -2.
			if (xml.toString().toLowerCase().indexOf("<clientLogin>1</clientLogin>".toLowerCase()) < 0) {
				if (xml.toString().toLowerCase().indexOf("<clientLogin>-1</clientLogin>"
				.toLowerCase()) < 0	&& xml.toString().toLowerCase().indexOf("<clientLogin>0</clientLogin>"
				.toLowerCase()) < 0) result = -2;
				else result = -1;
			}
		} else {
			result = -1;
		}
		return result;
	}
	
	public boolean logout() {
		StringBuffer sb = new StringBuffer();
		// Unlike the other requests, this test ignores legacyDevice.
		if (pdclientSupported && pdclientAvailable) {
			sb.append(scheme).append(host).append("/pdclient.cgi?command=logout");
		} else {
			sb.append(scheme).append(host).append("/logout");
		}
		String xml = requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		// Always reports true, whatever the device replied.
		return true;
	}
	
	public DeviceInfo getMaxTime(){
		StringBuffer sb = new StringBuffer();
		sb.delete(0, sb.length());
		if(pdclientSupported && !legacyDevice) {
			if(pdclientAvailable) {
				// Asks for the maximum time of file type 0.
				sb.append(scheme).append(host).append("/pdclient.cgi?command=maxtime&filetype=0");
			}
		} else {
			sb.append(scheme).append(host).append("/client?command=maxtime");
		}
		String xml = requester.httpGet(sb.toString(), false);
		DeviceInfo mDevice = null;
		
		// Returns null only when there is no reply. A parse failure still returns the DeviceInfo,
		// holding whatever the handler had set.
		if(xml == null){
			mDevice = null;
		} else {
			mDevice = new DeviceInfo();
			SAXParserFactory spf =SAXParserFactory.newInstance();
			try{
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				VersionHandler mHandler = new VersionHandler(mDevice);
				xr.setContentHandler(mHandler);
				InputStream stream = new ByteArrayInputStream(xml.getBytes());
				xr.parse(new InputSource(stream));
			}catch (Exception e) {
				System.out.println(e.getMessage());
			}	
		}
		return mDevice;
	}
	
	public List<PhotoInfo> listFilesByPath(String path){
		StringBuffer sb = new StringBuffer();
		// With no path, it lists the A: root through the legacy interface; otherwise path is used
		// as the complete URL.
		if(path == null || TextUtils.isEmpty(path)){
			sb.append(scheme).append(host).append("/client?command=GETFILELIST&dir=A:");
		} else {
			sb.append(path);
		}
		String xml = requester.httpGet(sb.toString(), true);
		sb.delete(0, sb.length());
		
		List<PhotoInfo> photos = null;
		if(xml != null){
			System.out.println(xml);
			photos = new ArrayList<PhotoInfo>();
			SAXParserFactory spf =SAXParserFactory.newInstance();
			try{
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// The singleton and the current storageAvailable are passed on to the handler.
				PhotoXmlHandler mHandler = new PhotoXmlHandler(photos, instance, storageAvailable);
				xr.setContentHandler(mHandler);
				// Parse errors are swallowed, so a partly parsed list can be returned.
				xr.parse(new InputSource(new StringReader(xml)));
			}catch (Exception e) {
			}	
		}
		return photos;
	}
	
	public DeviceInfo getVersion(){
		StringBuffer sb = new StringBuffer();
		if(pdclientSupported && !legacyDevice) {
			if(pdclientAvailable) {
				sb.append(scheme).append(host).append("/pdclient.cgi?command=version");
			}
		} else {
			sb.append(scheme).append(host).append("/client?command=version");
		}
		String xml = requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		
		DeviceInfo mDevice = null;
		if(xml == null){
			mDevice = null;
		} else {
			mDevice = new DeviceInfo();
			SAXParserFactory spf =SAXParserFactory.newInstance();
			try{
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				VersionHandler mHandler = new VersionHandler(mDevice);
				xr.setContentHandler(mHandler);
				InputStream stream = new ByteArrayInputStream(xml.getBytes());
				xr.parse(new InputSource(stream));
			}catch (Exception e) {
				System.out.println(e.getMessage());
			}	
		}
		return mDevice;
	}
	
	public String buildFileUrl(String imgPath){
		Map<String, String> query = HttpRequester.parseQuery(imgPath);
		
		StringBuffer sb = new StringBuffer();
		sb.delete(0, sb.length());
		
		int fFlag;
		// Without folderflag the flag is 0. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException to the caller.
		String folderFlag = query.get("folderflag");
		if(folderFlag != null){
			fFlag = Integer.valueOf(folderFlag);
		} else {
			fFlag = 0;
		}
		
		String fdir;
		// Picks the base directory, so "folderflag=2&fdir=100&fname=a.mp4" gives scheme, host,
		// "/mp_root/100/a.mp4". Flags other than 0, 1 and 2 add no base directory.
		switch(fFlag){
		case 0:
			fdir = "/dcim/";
			break;
		case 1:
			fdir = "/private/avchd/bdmv/";
			break;
		case 2:
			fdir = "/mp_root/";
			break;
		default:
			fdir = "";
			break;
		}
		// If the map has no fdir or fname entry, StringBuffer appends the text "null".
		sb.append(scheme).append(host).append(fdir).append(query.get("fdir")).append("/").append(query.get("fname"));
		return sb.toString();
	}
	
	public HttpURLConnection openConnection2(String address) throws IOException {
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Returns the connection without connecting, so the caller still sets the method and opens
		// it.
		conn.setConnectTimeout(5000);
		return conn;
	}
	
	public HttpURLConnection headRequest(String address) throws IOException {		
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Content-type", "application/x-java-serialized-object");
		// Sets up a HEAD request with a 3-second connect timeout; nothing is sent until the caller
		// connects.
		conn.setRequestMethod("HEAD");
		conn.setConnectTimeout(3 * 1000);		
		return conn;
	}
	
	public boolean checkConfigFlag() {
		WifiConfig config = getConfig();
		if(config == null) return false;
		// True only when a configuration was read and its repeater mode is 1; no reply gives
		// false.
		return (config.getRepeaterMode() == 1);
	}
	
	public WifiConfig getConfig() {
		StringBuffer sb = new StringBuffer();
		if(pdclientSupported && !legacyDevice) {
			if(pdclientAvailable) {
				sb.append(scheme).append(host).append("/pdclient.cgi?command=gconfig");
			}
		} else {
			sb.append(scheme).append(host).append("/config?client=1");
		}
		String xml = requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		
		WifiConfig config = null;
		// No reply gives null. A parse failure still returns the WifiConfig with any fields
		// already set.
		if(xml == null){
			config = null;
		} else {
			config = new WifiConfig();
			SAXParserFactory spf =SAXParserFactory.newInstance();
			try{
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				WifiConfigHandler mHandler = new WifiConfigHandler(config);
				xr.setContentHandler(mHandler);
				InputStream is = new ByteArrayInputStream(xml.getBytes());
				xr.parse(new InputSource(is));
			}catch (Exception e) {
				System.out.println(e.getMessage());
			}	
		}
		return config;
	}
	
	public List<PhotoInfo> parseFileList(String xml) {
		// Always returns a list. Parse errors are swallowed and leave whatever entries were read.
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		SAXParserFactory spf =SAXParserFactory.newInstance();
		try{
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			PhotoListParser fileListParser = new PhotoListParser(photos, instance, storageAvailable);
			xr.setContentHandler(fileListParser);
			xr.parse(new InputSource(new StringReader(xml)));
		}catch (Exception e) {
		}	
		return photos;		
		
	}
	
	public String getMacAddress() {
		// The cached MAC is reused only after a detection call has cleared firstCheck and a MAC
		// was stored; before that, every call asks the device.
		if(!firstCheck && cachedMac != null) return cachedMac;
		StringBuffer sb = new StringBuffer();
		sb.delete(0, sb.length());
		if (pdclientSupported && !legacyDevice) {
			if (pdclientAvailable) {
				sb.append(scheme).append(host)
						.append("/pdclient.cgi?command=devicemac");
			}
		} else {
			sb.append(scheme).append(host).append("/client?command=devicemac");
		}
		String xml =requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		WifiConfig config = null;
		if(xml == null){
			// With no reply it returns null and leaves cachedMac unchanged.
			return null;
		} else {
			config = new WifiConfig();
			SAXParserFactory spf =SAXParserFactory.newInstance();
			try{
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				WifiConfigHandler mHandler = new WifiConfigHandler(config);
				xr.setContentHandler(mHandler);
				InputStream is = new ByteArrayInputStream(xml.getBytes());
				xr.parse(new InputSource(is));
			}catch (Exception e) {
				System.out.println(e.getMessage());
			}	
			// Stored in the shared static field, so later calls and other callers reuse it.
			cachedMac = config.getMac();
		}

		return cachedMac;
	}
	
	public String escapeParam(String param) {
		// % is escaped first so the %xx sequences added afterwards are not escaped again; "a b&c"
		// becomes "a%20b%26c" and "50%" becomes "50%25".
		return param.replace("%", "%25").replace(" ", "%20").replace("+", "%2B").
		replace("#", "%23").replace("&", "%26").replace("=", "%3D").replace("^", "%5E");
	}
	
	public boolean checkUploadEnabled() {
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/client?command=upload");
		String response = requester.httpGet(sb.toString(), false);
		// True only when the reply contains "true" in any letter case.
		return (response!= null) && (response.toLowerCase().contains("true"));
	}
	
	public boolean isUploading() {
		// Calls cancel on the running upload and returns its result; with no upload running it
		// returns false.
		if(uploader != null) return uploader.cancel();
		else return false;
	}
	
	public boolean deleteFile(String file) {
		StringBuffer sb = new StringBuffer();
		try {
			// The file name is appended as given, without escaping; any reply counts as success.
			sb.append(scheme).append(host).append("/upload?DEL=").append(file);
			String response = requester.httpGet(sb.toString(), false);
			sb.delete(0, sb.length());
			return (response != null);
		} catch(Exception ex) {
			
		}
		return false;
	}
	
	public int getConnectionMode() {
		// Returns 1 when pdclient.cgi is selected and detected, -1 when it is selected but not
		// detected, and 0 when it is unsupported or this is a legacy device.
		if(pdclientSupported && !legacyDevice) return (pdclientAvailable)? 1: -1;
		return 0;
	}
	
	// While the phone is on a detected device's Wi-Fi, having no internet is expected: callers
	// then leave out the "no network" dialog.
	public boolean shouldSkipNetworkDialog() {
		return legacyDevice || pdclientAvailable;
	}
	
	// Tries the legacy client interface first, then falls back to pdclient.cgi.
	public boolean detectDevice() {
		// Once a device has been found, later calls return true without any request.
		if(!firstCheck && (legacyDevice || pdclientAvailable)) return true;
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/client?command=devicemac");
		String result = requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		
		firstCheck = false;
		
		if(result != null) {
			// Any legacy reply clears storageAvailable, even one without a MAC; probePdclient may
			// set it again.
			storageAvailable = false;

			// A reply containing "mac" marks a legacy device and skips the pdclient probe.
			if(result.indexOf("mac") >= 0) {
				pdclientAvailable = false;
				legacyDevice = true;
				return true;
			}
		}
	
		legacyDevice = false;
		// When pdclient.cgi is not supported, a device is never detected without the legacy
		// interface.
		if(!pdclientSupported) return false;
		if(probePdclient()) {
			pdclientAvailable = true;
			legacyDevice = false;
			return true;
		}
		pdclientAvailable = false;
		return false;
	}	
	
	public boolean probePdclient() {
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/pdclient.cgi");
		String result = requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		
		firstCheck = false;
		
		// Any reply counts as the interface being present, so this returns true even when parsing
		// fails.
		if(result != null) {
			ProbeHandler handler = null;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				handler = new ProbeHandler();
				SAXParser sp = factory.newSAXParser(); 
				XMLReader xr = sp.getXMLReader(); 
				xr.setContentHandler(handler);
				InputStream is = new ByteArrayInputStream(result.getBytes());
				xr.parse(new InputSource(is));
				// storageAvailable follows the handler's count. An exception before this line
				// leaves storageAvailable unchanged.
				if(handler.count > 0) storageAvailable = true;
				else storageAvailable = false;				

			} catch (Exception e){
			}
			return true;
		} else return false;	
	}
	
	public boolean hasFiles() {
		return this.storageAvailable;
	}
	
	public boolean isSdMode() {
		
		StringBuffer sb = new StringBuffer();
		sb.append(scheme).append(host).append("/pdclient.cgi?command=getcardmode");
		String output = requester.httpGet(sb.toString(), false);
		sb.delete(0, sb.length());
		
		firstCheck = false;

		// Only a reply containing <mode>USB</mode>, in any letter case, gives false; no reply
		// counts as SD mode.
		if (output != null
				&& output.toString().toLowerCase().indexOf("<mode>USB</mode>"
						.toLowerCase()) >= 0)
			return false;
		return true;
	}
	
	
}
