package com.bravilin.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONStringer;

/**
 * A helper class to send a Http service request.
 * Now it supports:get,post
 */
public class SyncHttpClient {

	/** The Constant CONNECT_TIME_OUT. */
	private static final int CONNECT_TIME_OUT = 60 * 1000;

	/** The Constant READ_TIME_OUT. */
	private static final int READ_TIME_OUT = 30 * 1000;

	/** The Constant METHOD_POST. */
	public static final String METHOD_POST = "POST";

	/** The Constant METHOD_GET. */
	public static final String METHOD_GET = "GET";

	/** The conn. */
	private volatile HttpURLConnection conn = null;

	/** The bytes. */
	private byte[] bytes = null;

	// 0 = pending, 1 = success, -1 = failure
	private volatile int sendFlag = 0;
	private volatile String error = null;
	private URL url = null;

	public SyncHttpClient() {

	}

	/**
	 * Gets the bytes.
	 * 
	 * @param inputStream
	 *            the input stream
	 * @return the bytes
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 512;
		byte[] buffer = new byte[bufferSize];
		for (;;) {
			int len = inputStream.read(buffer, 0, bufferSize);
			// read returns -1 at end of stream, so the loop stops there.
			if (len <= 0) {
				break;
			}
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Gets the error.
	 * 
	 * @param requestPath
	 *            the request path
	 * @param error
	 *            the error
	 * @return the error
	 */
	private byte[] getError(String requestPath, String error) {
		byte[] bytes;
		try {
			// Wraps the failure as {"request", "error_code":"1000", "error"} so callers can treat
			// it like a server error reply.
			JSONStringer errorJson = new JSONStringer();
			errorJson.object();
			errorJson.key("request").value(requestPath);
			errorJson.key("error_code").value("1000");
			errorJson.key("error").value(error);
			errorJson.endObject();
			bytes = errorJson.toString().getBytes();
		} catch (Exception e) {
			LogUtils.e(e);
			// If building the JSON fails, the raw error text is returned instead.
			bytes = error.getBytes();
		}

		return bytes;
	}

	/**
	 * Downloads a url into a local file.
	 * 
	 * @param u
	 *            the url
	 * @param p
	 *            the path
	 * @return the int
	 */
	public int downloadFile(String u, String p) {
		final String url = u;
		final String path = p;
		final long timeStamp = System.currentTimeMillis();
		sendFlag = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				File targetFile = new File(path);
				FileOutputStream fos = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();

					conn.setRequestMethod(METHOD_GET);
					conn.setReadTimeout(20 * 1000);
					conn.setConnectTimeout(30 * 1000);
					conn.connect();

					fos = new FileOutputStream(targetFile);
					in = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int offset = 0;
					while ((offset = in.read(buffer)) > 0) {
						fos.write(buffer, 0, offset);
					}
					fos.flush();
					// Set only after flush, so a result of 1 means the whole body reached the
					// file.
					sendFlag = 1;
				} catch (IOException e) {
					LogUtils.e(e);
					sendFlag = -1;
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (in != null) {
							in.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (IOException e) {
						LogUtils.e(e);
					}
				}
			}
		}).start();
		// wait up to 10 seconds for the download thread
		while (sendFlag == 0) {
			if ((System.currentTimeMillis() - timeStamp) < 10 * 1000) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			} else {
				break;
			}
		}
		// Returns 1 when the file was written, -1 on an I/O failure, and 0 when the worker has not
		// finished within the wait; in that case the worker thread keeps running.
		return sendFlag;
	}

	/**
	 * Gets the data.
	 * 
	 * @param mContext
	 *            the context
	 * @param method
	 *            the method
	 * @param urlString
	 *            the url string
	 * @param parameters
	 *            the parameters
	 * @return the data
	 */
	public byte[] getData(final Context mContext, final String method,
			final String urlString, final Bundle parameters) {

		BufferedReader in = null;
		byte[] result = null;
		final long timeStamp = System.currentTimeMillis();
		final StringBuffer buffer = new StringBuffer();
		try {

			// Builds "&k1=v1&k2=v2" with keys and values URL-encoded; the leading "&" is dropped
			// later. For keys a=1 and b=x y the result is "a=1&b=x+y". A null value is appended
			// as the text "null".
			if (parameters != null) {
				Set<String> set = parameters.keySet();
				Iterator<String> iterator = set.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					buffer.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=")
							.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
				}
			}

			if (method.equals(METHOD_POST)) {
				url = new URL(urlString);
			} else if (method.equals(METHOD_GET)) {
				// GET carries the parameters in the query string, while POST keeps the URL as
				// given and writes them as the body.
				url = new URL(urlString + "?"
						+ ((buffer.toString().startsWith("&")) ? buffer
								.toString().substring(1) : buffer.toString()));
			}

			// These fields are shared with the worker thread, so they are reset before it starts
			// to keep one call's bytes or status from being read by the next.
			bytes = null;
			sendFlag = 0;

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						SharedPreferences reginf = mContext
								.getSharedPreferences("reginf", Context.MODE_PRIVATE);
						String username = reginf
								.getString("username", "");
						String passwd = reginf.getString(
								"token", "");
						if (method.equals(METHOD_POST)) {
							conn = (HttpURLConnection) url.openConnection();

							conn.addRequestProperty("user-agent",
									PhoneInfoUtils.getUserAgent(mContext));
							// The Basic header is sent only when both the stored username and
							// token are non-empty.
							if (username != null && !StringUtils.isEmpty(username) 
									&& !StringUtils.isEmpty(passwd)) {
								String credentials = username + ":" + passwd;
								// NO_WRAP keeps the Base64 text on one line, because a line break
								// inside a header value would split the header.
								conn.addRequestProperty("Authorization",
										"Basic "
												+ Base64.encodeToString(
														credentials.getBytes(),
														Base64.NO_WRAP));
							}

							conn.addRequestProperty("Content-Type",
									"application/x-www-form-urlencoded;charset=utf-8");

							conn.setRequestMethod(METHOD_POST);
							conn.setDoOutput(true);
							conn.setConnectTimeout(CONNECT_TIME_OUT);
							conn.setReadTimeout(READ_TIME_OUT);

							BufferedWriter out = new BufferedWriter(
									new OutputStreamWriter(
											conn.getOutputStream()));
							out.write(buffer.toString().startsWith("&") ? buffer
									.toString().substring(1) : buffer
									.toString());
							out.close();
						} else if (method.equals(METHOD_GET)) {
							conn = (HttpURLConnection) url.openConnection();

							conn.addRequestProperty("user-agent",
									PhoneInfoUtils.getUserAgent(mContext));
							if (username != null && !StringUtils.isEmpty(username) 
									&& !StringUtils.isEmpty(passwd)) {
								String credentials = username + ":" + passwd;
								conn.addRequestProperty("Authorization",
										"Basic "
												+ Base64.encodeToString(
														credentials.getBytes(),
														Base64.NO_WRAP));
							}

							conn.addRequestProperty("Content-Type",
									"application/x-www-form-urlencoded;charset=utf-8");
							conn.setRequestMethod(METHOD_GET);
							conn.setDoOutput(false);
							conn.setConnectTimeout(CONNECT_TIME_OUT);
							conn.setReadTimeout(READ_TIME_OUT);
						}
						// Reading the input stream is what sends the request and waits for the
						// response for both methods.
						bytes = getBytes(conn.getInputStream());
						sendFlag = 1;
					} catch (Exception e) {
						LogUtils.e(null, "http request failed", e);
						// error is written before sendFlag, which the waiting caller reads first
						error = e.getMessage();
						sendFlag = -1;
					}
				}
			}).start();

			// wait up to 30 seconds for the request thread
			while (sendFlag == 0) {
				if (System.currentTimeMillis() - timeStamp < 30 * 1000) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
				} else {
					break;
				}
			}
			// Every outcome other than success, including a timeout that leaves sendFlag at 0,
			// returns a JSON error body rather than null, so callers always get bytes to parse.
			if (sendFlag == 1) {
				result = bytes;
			} else {
				result = getError(urlString, error);
			}

		} catch (Exception e) {
			LogUtils.e(e);
			// Errors thrown before the worker starts, such as a malformed URL, return the
			// exception message as the body.
			result = e.getMessage().getBytes();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				LogUtils.e(e);
			}
		}
		return result;

	}
}
