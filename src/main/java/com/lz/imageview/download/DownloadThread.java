/*
 * Downloads one URL into a RandomAccessFile on whichever thread calls downloadRun, resuming from
 * downLength and reporting progress to a FileDownloader. downloadRun picks a stream source by API
 * level: getInputStream for API 14 and above, else inStreamByGet with a Range header. It then
 * loops, writing each chunk and calling update, saveLogFile and append. block holds the expected
 * size plus one once the size is known. The final status is 5 on completion, 8 when the server
 * returns 404 or the size changed, and 4 on other errors or early ends, except that a stop through
 * status 1 sets nothing.
 */
package com.lz.imageview.download;

import android.os.Build;

import com.lz.EZApplication;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadThread {
	/**
	 * Expected byte count plus one; the stream methods set it to filesize+1 when they learn the
	 * size, and the completion check accepts downLength equal to block or block-1.
	 */
	private int block;
	private int threadId = -1;
	private int downLength;
	private boolean finish = false;
	boolean isFinished = true;
	private FileDownloader downloader;
	InputStream inStream;
	private RandomAccessFile saveFile;
	private String urlpath;

	public DownloadThread(FileDownloader downloader, String urlpath, RandomAccessFile saveFile, int block, int downLength) {
		this.urlpath=urlpath;
		this.saveFile = saveFile;
		this.block = block;
		this.downloader = downloader;
		// Set to 1 here and never changed, so all progress goes to the downloader under a single
		// thread id.
		this.threadId = 1;
		this.downLength = downLength;

	}

	// Downloads the remaining part of the file into saveFile
	public void downloadRun() {
		// When downLength already reaches block nothing is fetched and no status is set.
		if (downLength < block) {
			try {
				if(Build.VERSION.SDK_INT >= 14) {
					inStream = getInputStream();
				}else {
					inStream = inStreamByGet();
				}
				// Buffer size is 51200 bytes when block exceeds 1024, 500 when it exceeds 10, else
				// 50; e.g. block 500 gives 10*50 = 500.
				int count = ((block > 1024) ? 1024: (block>10)?10:1) * 50;
				byte[] buffer = new byte[count];
				int offset = -1;
				offset = inStream.read(buffer, 0, count);
				// Marked running only after the first read returns; the finally block resets it to
				// false on every path.
				downloader.setThreadRun(true);
				// stop when the downloader status becomes 1 or 4
				while (downLength < block && offset != -1&&downloader.getStatus()!=1&&downloader.getStatus()!= 4) {
					saveFile.write(buffer, 0, offset);
					downLength += offset;
					downloader.update(this.threadId, downLength);
					downloader.saveLogFile();
					downloader.append(offset);
					// Shrinks the next read to what remains; e.g. block 1001, downLength 900 and
					// count 500 give count 101.
					if (block - downLength < count) 
						count = block - downLength;
					offset = inStream.read(buffer, 0, count);
					
				}
				// The block-1 case matches block = filesize+1 with the stream ending exactly at
				// filesize; block > 1 rules out a block of 0 or 1.
				if(block >1 &&(downLength == block || downLength == block-1)){
					downloader.setDownStatus(5);
				}else if(downloader.getStatus()!= 1){
					downloader.setDownStatus(4);
					EZApplication.fileService.updateDownloadingStatus(urlpath,
							downloader.getFilename(),
							"error",
							downloader.getFiledir());
				}
				saveFile.close();
				inStream.close();
				finish = true;
				saveFile=null;
				inStream=null;
			} catch (FileNotFoundException e) {
				// A 404 or a changed file size ends here with status 8, and the file service entry
				// is not marked as error.
				downloader.setDownStatus(8);
				closeFile();
				e.printStackTrace();
			} catch (EOFException e) {
				downloader.setDownStatus(4);
				EZApplication.fileService.updateDownloadingStatus(urlpath,
						downloader.getFilename(),
						"error",
						downloader.getFiledir());
				closeFile();
			} catch (Exception e) {
				downloader.setDownStatus(4);
				EZApplication.fileService.updateDownloadingStatus(urlpath,
						downloader.getFilename(),
						"error",
						downloader.getFiledir());
				closeFile();
				e.printStackTrace();
			}catch (OutOfMemoryError e) {
				downloader.setDownStatus(4);
				EZApplication.fileService.updateDownloadingStatus(urlpath,
						downloader.getFilename(),
						"error",
						downloader.getFiledir());
				closeFile();
				System.gc();
			}finally {
				downloader.setThreadRun(false);
			}
		}
	}
	private InputStream getInputStream() throws Exception{
		InputStream getInStream = null;
		// A fresh download takes its size from this connection's Content-Length; a resume asks
		// shareHead for the size and then opens shareGetDownload from downLength.
		if (downLength == 0) {
			
			HttpURLConnection http = EZApplication.alveTia.DownloadConn(urlpath);
			int code = -1;
			try {
				code = http.getResponseCode();
			} catch (EOFException e) {
				Thread.sleep(1000);
				http = EZApplication.alveTia.DownloadConn(urlpath);
				code = http.getResponseCode();
			}
			int i=0;
			// 503, -1 and 3xx responses are retried at most 5 times, with no delay.
			while ((code == 503||code==-1||(code/100)==3) && i<5) {
				http.disconnect();
				http = EZApplication.alveTia.DownloadConn(urlpath);
					code = http.getResponseCode();
					i++;
			}
			if (code==404) {
				throw new FileNotFoundException();
			}
			if (code==503) {
				throw new Exception();
			}
			int filesize = http.getContentLength();
			// The server size is adopted only when none is on record; a different positive size
			// already recorded throws FileNotFoundException. E.g. stored 0 and server 2048 give
			// fileSize 2048 and block 2049.
			if (downloader.getFileSize()!=filesize && filesize > 0) {
				if (downloader.getFileSize() > 0) 
					throw new FileNotFoundException();
				downloader.setFileSize(filesize);
				block=filesize+1;
			}
			getInStream = http.getInputStream();
		} else {
			int filesize = EZApplication.alveTia.shareHead(urlpath).getContentLength();
			if (filesize == -1) {
				EZApplication.alveTia.shareHead(urlpath);
			}
			// On resume the server size must equal block-1, the size recorded earlier; a mismatch
			// ends with status 8, while a size of 0 or less skips the check.
			if (filesize > 0 && filesize != (block - 1)) {
				throw new FileNotFoundException();
			}
			getInStream = EZApplication.alveTia.shareGetDownload(urlpath, downLength);
		}
		return getInStream;
	}
	
	private InputStream inStreamByGet() throws Exception{
		InputStream getInStream;
		HttpResponse response = connectToByGet(urlpath, downLength);
		int code = response.getStatusLine().getStatusCode();
		int i = 0;
		// consumeContent releases the previous response before a new request; like getInputStream,
		// it tries at most 5 more times with no delay.
		while ((code == 503||code==-1||(code/100)==3) && i<5) {
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			response = connectToByGet(urlpath, downLength);
			code = response.getStatusLine().getStatusCode();
			i++;
		}
		// A Range response's Content-Length counts only the remaining bytes, so adding downLength
		// gives the full size; e.g. 3000 remaining after 1000 gives 4000. A negative length
		// becomes -1 and skips the size check.
		int filesize = response.getEntity().getContentLength() < 0 ? -1
				: (int) response.getEntity().getContentLength()+downLength;
		if (code==404) {
			throw new FileNotFoundException();
		}
		if (code==503) {
			throw new Exception();
		}
		if (downloader.getFileSize()!=filesize && filesize > 0) {
			if (downloader.getFileSize() > 0) 
				throw new FileNotFoundException();
			downloader.setFileSize(filesize);
			block=filesize+1;
		}
		getInStream = response.getEntity().getContent();
		return getInStream ;
	}
	
	/**
	 * Creates a new DefaultHttpClient on each call with a 5s connect and 15s read timeout, and
	 * asks for the bytes from position to the end; a malformed URL is rethrown as IOException.
	 */
	private HttpResponse connectToByGet(String url, int position) throws IOException{
		HttpParams httpParameters = new BasicHttpParams();	
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, "GB2312");
		HttpProtocolParams.setUseExpectContinue(httpParameters, true);
		// connect timeout 
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);	
		// read timeout
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet();
		String contentText = "bytes=" + position + "-";
		httpGet.addHeader("Range", contentText);
		try {
			httpGet.setURI(new URI(url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		httpGet.setHeader("User-Agent", "Android Browser");
		HttpResponse response = httpClient.execute(httpGet);
		return response ;
	}
	
	/**
	 * Called from each catch in downloadRun: it sets finish, closes both streams and ignores any
	 * error, and the finally nulls both fields even when close throws.
	 */
	public void closeFile(){
		try{
			finish = true;
			saveFile.close();
			if(inStream!=null){
				inStream.close();
			}
			saveFile=null;
			inStream=null;
		}catch(Exception e){
		}finally{
			saveFile=null;
			inStream=null;
		}
	}

	/** Whether this download has finished */
	public boolean isFinish() {
		return finish;
	}

	/** Bytes downloaded so far */
	public long getDownLength() {
		return downLength;
	}
}
