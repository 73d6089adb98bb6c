/*
 * Sends one file plus string form fields to a URL as a multipart/form-data POST, streaming the
 * body and reporting byte progress to an optional ProgressListener. upload builds the field parts
 * and the file header first and adds their sizes to the file length and the closing boundary to
 * fix the request length. It then writes the parts in that order and maps the response to a small
 * result code. cancel may run on another thread while upload runs; the two share the volatile
 * flags and the connection.
 */
package com.alvetia.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

// file uploader
public class FileUploader {
	/**
	 * May be null; notifyProgress checks for null before each callback.
	 */
	ProgressListener listener = null;
	/**
	 * Set by cancel and never cleared, so once it is set, any later failure of this instance
	 * reports 0 instead of -1.
	 */
	volatile boolean cancelled = false;
	volatile HttpURLConnection connection = null;
	/**
	 * Becomes true only after the closing boundary is written; from then on cancel no longer
	 * disconnects.
	 */
	volatile boolean uploading = false;

	public FileUploader(ProgressListener listener) {
		this.listener = listener;
	}
	
	private void notifyProgress(int progress, int max) {
		if (this.listener != null)
			this.listener.onProgress(progress, max);
	}

	/**
	 * Returns 1 on HTTP 200 and 2 on HTTP 500. It returns 0 on any other status or exception once
	 * cancelled is set, and -1 otherwise.
	 */
	public int upload(String url, Map<String, String> params, File file,
			String name) {
		try {
			// A random UUID boundary keeps the delimiter unlikely to occur inside field values or
			// file bytes.
			String boundary = UUID.randomUUID().toString();
			String prefix = "--";
			String linefeed = "\r\n";
			String fileField = "upload-file";
			String charset = "UTF-8";

			StringBuilder preparams = new StringBuilder();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("Connection", "close");
			// This sets a process-wide system property, so it also applies to other
			// HttpURLConnections opened in the process.
			System.setProperty("http.keepAlive", "false");

			// set as POST request
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Charset", charset);
		    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			int total_size = 0;

			// Each entry becomes one part, e.g. key "a", value "1" gives
			// "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n". A key or value
			// that is not a String throws ClassCastException, which the outer catch turns into -1.
			Iterator<?> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				preparams.append(prefix);
				preparams.append(boundary);
				preparams.append(linefeed);
				preparams
						.append("Content-Disposition: form-data; name=\"" + key
								+ "\"" + linefeed);
				preparams.append(linefeed);
				preparams.append(val);
				preparams.append(linefeed);
			}

			// Lengths count the bytes that are written, in the default charset.
			total_size += preparams.toString().getBytes().length;

			StringBuilder filehead = new StringBuilder();
			filehead.append(prefix).append(boundary).append(linefeed);
			// The file name comes from name, or from file.getName() when name is null or empty,
			// and is URL-encoded, e.g. "my photo.jpg" becomes "my+photo.jpg".
			filehead.append("Content-Disposition: form-data; name=\""
					+ fileField + "\"; filename=\"" + URLEncoder.encode(((name == null || name.equals(""))? file.getName(): name), "UTF-8") + "\""
					+ linefeed);
			filehead.append(linefeed);

			total_size += filehead.length();

			total_size += file.length();

			// The closing delimiter "\r\n--B--\r\n" ends the file bytes and the whole body.
			byte[] line_end = (linefeed + prefix + boundary + prefix + linefeed)
					.getBytes();
			total_size += line_end.length;

			notifyProgress(0, total_size);

			// In fixed-length mode the body is streamed without buffering and must total exactly
			// total_size bytes.
			connection.setFixedLengthStreamingMode(total_size);

			OutputStream outStream = connection.getOutputStream();
			
			int sended_total = 0;
			byte[] bytes = preparams.toString().getBytes();
			outStream.write(bytes, 0, bytes.length);
			sended_total += bytes.length;
			notifyProgress(sended_total, total_size);
			
			bytes = filehead.toString().getBytes();
			outStream.write(bytes, 0, bytes.length);
			
			sended_total += bytes.length;
			notifyProgress(sended_total, total_size);
			// The file is copied in 1024-byte chunks with a progress callback after each chunk;
			// read returns -1 at the end of the file, which ends the loop.
			InputStream is = new FileInputStream(file);
			try {
			bytes = new byte[1024];
			while (true) {
				int count = is.read(bytes);

				if (count <= 0) {
					break;
				}
				
				outStream.write(bytes, 0, count);
				sended_total += count;
				notifyProgress(sended_total, total_size);
			}

			} finally {
				is.close();
			}

			bytes = line_end;
			outStream.write(bytes, 0, bytes.length);
			sended_total += bytes.length;
			uploading = true;
			
			outStream.flush();
			outStream.close();
			notifyProgress(total_size, total_size);

			int res = connection.getResponseCode();
			// On HTTP 500 the method returns 2 without reading the body.
			if (res == 500) {
				return 2;
			}
			// For status codes of 400 and up, getInputStream throws IOException, so those cases
			// fall to the catch.
			InputStream input = connection.getInputStream();
			InputStreamReader isReader = new InputStreamReader(input);
			BufferedReader bufReader = new BufferedReader(isReader);
			String line = "";
			String data = "";
			
			while ((line = bufReader.readLine()) != null)
				data += line;

			input.close();
			connection.disconnect();
			if (res == 200) {
				return 1;
			}
			
			if (cancelled) {
				return 0;
			}
		} catch (Exception e) {
			if (cancelled) {
				return 0;
			}
		}

		// This point is reached for a status other than 200 or 500, or for a failure, when
		// cancelled is not set.
		return -1;
	}
	
	/**
	 * Returns true only when it disconnected, that is while the body is still unfinished and a
	 * connection exists. Otherwise it only sets the flag.
	 */
	public boolean cancel() {
		cancelled = true;
		if (!uploading && connection != null) {
			try {
				connection.disconnect();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
}
