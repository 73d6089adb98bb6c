/*
 * Copies one URL into a RandomAccessFile from a start offset up to an expected end, reporting to
 * its DownloadTask. startDownload opens a ranged stream, through the shared connection manager on
 * platform level 14 and up or an Apache HttpClient below it. Both paths compare the server's size
 * with the task's total. It then writes buffers, saving the resume offset after each one, and sets
 * task state 5 on completion, 4 on error, or 8 when the resource is missing or its size differs.
 */
package com.lz.imageview.download;

import android.os.Build;

import com.lz.EZApplication;

import java.io.EOFException;
import java.io.FileNotFoundException;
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
import org.apache.http.params.HttpProtocolParams;

public class DownloadWorker {
	private String url;
	private RandomAccessFile output;
	private int offset;
	private int expectedEnd;
	private int state = -1;
	private boolean finished = false;
	private DownloadTask task;
	boolean active = true;
	InputStream input;

	public DownloadWorker(DownloadTask task, String url, RandomAccessFile output, int expectedEnd, int offset) {
		this.url = url;
		this.output = output;
		this.expectedEnd = expectedEnd;
		this.task = task;
		this.state = 1;
		this.offset = offset;
	}

	/**
	 * Re-requests up to five more times while the status is 503, -1 or any 3xx, draining each
	 * discarded body; 404, a final 503 or a size that contradicts a known task total end in
	 * exceptions.
	 */
	private InputStream openResponseStream() throws Exception {
		HttpResponse response = executeRequest(this.url, this.offset);
		int statusCode = response.getStatusLine().getStatusCode();
		// retry on 503, invalid responses and redirects, at most five times
		for (int i = 0; ((statusCode == 503) || (statusCode == -1) || (statusCode / 100 == 3)) && (i < 5); i++) {
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			response = executeRequest(this.url, this.offset);
			statusCode = response.getStatusLine().getStatusCode();
		}

		// Resume length plus offset gives the full size. For example, offset 1000 with 4000 bytes
		// left gives 5000. An unknown length (-1) gives -1, which the > 0 check skips.
		int newExpectedTotal = response.getEntity().getContentLength() < 0 ? -1
				: ((int) response.getEntity().getContentLength()) + this.offset;

		if (statusCode == 404)
			throw new FileNotFoundException();
		if (statusCode == 503)
			throw new Exception();
		// A task without a size adopts the server's total, and expectedEnd becomes total + 1, e.g.
		// 5000 gives 5001, which the completion check accepts at offset 5000.
		if ((this.task.getTotalSize() != newExpectedTotal) && (newExpectedTotal > 0)) {
			if (this.task.getTotalSize() > 0)
				throw new FileNotFoundException();
			this.task.updateProgress(newExpectedTotal);
			this.expectedEnd = (newExpectedTotal + 1);
		}

		return response.getEntity().getContent();
	}
	/**
	 * Offset 0 uses a full GET with one retry after a one-second pause on end of stream, then the
	 * same retry and size checks as openResponseStream; a resume first asks HEAD for the length.
	 */
	private InputStream openConnection() throws Exception {
		InputStream in;
		if(this.offset == 0) {
			HttpURLConnection connection = EZApplication.shareManager.openConnection2(this.url);
			int statusCode;
				try{
					 statusCode = connection.getResponseCode();
				}catch(EOFException e){
					Thread.sleep(1000);
					connection = EZApplication.shareManager.openConnection2(this.url);
					statusCode = connection.getResponseCode();
				}
			// retry on 503, invalid responses and redirects, at most five times
			for (int i = 0; ((statusCode == 503) || (statusCode == -1) || (statusCode / 100 == 3)) && (i < 5); i++) {
				connection.disconnect();
				connection = EZApplication.shareManager.openConnection2(this.url);
				statusCode = connection.getResponseCode();
			}

			if (statusCode == 404)
				throw new FileNotFoundException();
			if (statusCode == 503){
				throw new Exception();
			}
			
			int newExpectedTotal = connection.getContentLength();
			if ((this.task.getTotalSize() != newExpectedTotal) && (newExpectedTotal > 0)) {
				if (this.task.getTotalSize() > 0)
					throw new FileNotFoundException();
				this.task.updateProgress(newExpectedTotal);
				this.expectedEnd = (newExpectedTotal + 1);
			}
			in = connection.getInputStream();
		}else{
			int contentLength = EZApplication.shareManager.headRequest(this.url).getContentLength();
			if(contentLength == -1){
				EZApplication.shareManager.headRequest(this.url);
			}
			// A length of zero or less skips the check; otherwise it must equal expectedEnd - 1,
			// or the resume is abandoned as not found.
			if(contentLength <= 0 || contentLength == this.expectedEnd - 1)
				in = EZApplication.shareManager.openStream(this.url,offset);
			else
				throw new FileNotFoundException();
		}
		
		return in;
	}
	private HttpResponse executeRequest(String url, int offset) throws Exception {
		HttpClient httpclient;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "GB2312");
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		httpclient = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet();
		// Asks for everything from offset onward, e.g. offset 1000 sends bytes=1000-.
		request.addHeader("Range", "bytes=" + offset + "-");
		try {
			request.setURI(new URI(url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw e;
		}
		request.setHeader("User-Agent", "Android Browser");
		return httpclient.execute(request);
	}

	public void startDownload() {
		if (this.offset < this.expectedEnd){
			try {
				byte[] buffer;
				if(Build.VERSION.SDK_INT >= 14){
					input = openConnection();
				}else{
					input = openResponseStream();
				}
				// Small targets get small buffers: expectedEnd 10 or less gives 50 bytes, 11 to
				// 1024 gives 500, anything larger 51200.
				int bufferSize = (expectedEnd <= 1024 ? (expectedEnd > 10 ? 10 : 1) : 1024) * 50;
				buffer = new byte[bufferSize];
				int bytesRead = input.read(buffer,0,buffer.length);
				this.task.setStopRequested(true);
				while (((this.offset < this.expectedEnd) && (bytesRead != -1))) {
					// State 1 or 4 on the task ends the loop before the pending buffer is written,
					// so that read is dropped and offset stays behind it.
					if (this.task.getState() == 1) {
						break;
					}else if((this.task.getState() == 4) ){
						break;
					}
					output.write(buffer, 0, bytesRead);
					offset += bytesRead;
					this.task.setResumeOffset(this.state, this.offset);
					this.task.saveProgress();
					this.task.addDownloaded(bytesRead);
					int remaining = this.expectedEnd - offset;
					// The next read is capped at the bytes left, e.g. 300 remaining reads at most
					// 300, and bufferSize keeps the smaller value.
					bufferSize = remaining >= bufferSize ? bufferSize : remaining;
					bytesRead = input.read(buffer, 0, bufferSize);
				}
				// Ending at expectedEnd or one short of it counts as complete; anything else
				// becomes state 4 and is reported unless the task is in state 1.
				if (offset != expectedEnd && offset != expectedEnd - 1) {
					if (this.task.getState() != 1) {
						this.task.setState(4);
						EZApplication.downloadManager.updateStatus(this.url, this.task.getFileName(), "error", this.task.getSaveDir());
					}
				} else {
					this.task.setState(5);
				}
				output.close();
				input.close();
				finished = true;
				output = null;
				input = null;
			}catch(FileNotFoundException e){
				this.task.setState(8);
				stop();
				e.printStackTrace();
			} catch (EOFException e) {
				this.task.setState(4);
				EZApplication.downloadManager.updateStatus(this.url, this.task.getFileName(), "error", this.task.getSaveDir());
				stop();
			}catch (Exception e) {
				this.task.setState(4);
				EZApplication.downloadManager.updateStatus(this.url, this.task.getFileName(), "error", this.task.getSaveDir());
				stop();
				e.printStackTrace();
			}catch (OutOfMemoryError E){
				this.task.setState(4);
				EZApplication.downloadManager.updateStatus(this.url, this.task.getFileName(), "error", this.task.getSaveDir());
				stop();
				System.gc();
			}finally{
				// Runs on every path, so the stop-requested flag set after the first read is
				// always cleared.
				this.task.setStopRequested(false);
			}
		}
	}
	
	/**
	 * Closes both streams and swallows any exception; the fields are nulled in finally, so a later
	 * call fails quietly on the null output.
	 */
	public void stop(){
		try{
			finished = true;
			output.close();
			if(input != null)
				input.close();
			output = null;
			input = null;
		}catch(Exception e){

		}finally{
			output = null;
			input = null;
		}
	}
}
