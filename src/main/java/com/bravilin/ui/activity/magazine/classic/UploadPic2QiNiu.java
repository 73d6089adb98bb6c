/*
 * Uploads a local image to Qiniu cloud storage under a random UUID-based key and reports success,
 * failure and progress through a listener. uploadImage first calls getToken, which POSTs a form
 * field to a token endpoint and caches the returned token in the static localToken until
 * invalidTime passes. If no token comes back, uploadImage reports onError(-1, ...) and never
 * starts the upload. getInstance lazily creates one shared instance that holds a single
 * UploadManager. The token cache and its expiry are static, so every caller shares them.
 */
package com.bravilin.ui.activity.magazine.classic;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class UploadPic2QiNiu {
	private UploadManager uploadManager;

	private static UploadPic2QiNiu uploadPic2QiNiu = null;

	public static String localToken = null;

	public static final String bucketName = "http://bucket.example/";

	/**
	 * Starts at class-load time, and localToken starts null, so the first getToken call fetches a
	 * token.
	 */
	public static long invalidTime = System.currentTimeMillis();

	/**
	 * Returns the cached token while it is non-null and unexpired; otherwise it does blocking
	 * network I/O on the calling thread. Any exception is printed and turned into a null return.
	 */
	public static String getToken(String function) {
		try {
			if (localToken == null || System.currentTimeMillis() >= invalidTime) {
				HttpURLConnection conn = (HttpURLConnection) new URL(
						"http://api.service.example:6060/upload/token.json")
						.openConnection();
				try {
				conn.setRequestMethod("POST");
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				StringBuilder sb = new StringBuilder();
				sb.append("function=").append(URLEncoder.encode(function, "UTF-8"));

				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is taken from the same default-charset bytes written below, so header
				// and body agree.
				conn.setRequestProperty("Content-Length", String.valueOf(sb.toString().getBytes().length));
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				OutputStream os = conn.getOutputStream();
				try {
					os.write(sb.toString().getBytes());
					os.flush();
				} finally {
					os.close();
				}

				// Only a 200 response refreshes the cache; any other code returns null and leaves
				// localToken and invalidTime unchanged.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					try {
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
					} finally {
						is.close();
					}
					baos.close();
					String result = new String(baos.toByteArray());
					
					// The body must be JSON with a string "token" field; otherwise getString
					// throws and the outer catch returns null.
					JSONObject jsonObject = new JSONObject(result);
					localToken = jsonObject.getString("token");//更新localToken
					// 35000 * 100 = 3,500,000 ms, so the token is reused for about 58 minutes from
					// now.
					invalidTime = System.currentTimeMillis() + 35000 * 100;//更新失效时间
					return localToken;
				}
				return null;
				} finally {
					// Runs on every path out of the inner try, including the null return for a
					// non-200 code.
					conn.disconnect();
				}
			} else {
				return localToken;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface QiniuUploadUitlsListener {
		void onSucess(String fileUrl);

		void onError(int code, String msg);

		void onProgress(int persent);
	}

	public UploadPic2QiNiu() {
		uploadManager = new UploadManager();
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterward.
	 */
	public static UploadPic2QiNiu getInstance() {
		if (uploadPic2QiNiu == null) {
			uploadPic2QiNiu = new UploadPic2QiNiu();
		}
		return uploadPic2QiNiu;
	}

	/**
	 * 获取资源文件的UUID名称
	 */
	private String getFileUrlUUID(String filePath) {
		// For example, "pic.jpg" keeps ".jpg" and becomes "<uuid>.jpg"; a path with no dot gets
		// the bare UUID.
		int dotIndex = filePath.lastIndexOf(".");
		String fileExt = dotIndex >= 0 ? filePath.substring(dotIndex) : "";
		return (UUID.randomUUID().toString()) + fileExt;
	}

	/**
	 * 获取资源文件真实路径
	 * 
	 * @param fileUrlUUID
	 *            资源文件的UUID名称
	 * @return 真实的资源文件路径
	 */
	private String getRealUrl(String fileUrlUUID) {
		// bucketName already ends in a slash, so the key is appended without a separator.
		return bucketName + fileUrlUUID;
	}

	/**
	 * 上传图片到七牛服务器
	 * 
	 * @param file
	 *            上传图片的全路径
	 */
	public void uploadImage(String file, QiniuUploadUitlsListener listener) {
		// Computed once and captured by the completion handler, so the key reported on success is
		// the key used for the upload.
		final String fileUrlUUID = getFileUrlUUID(file);
		String token = getToken("weizazhi");
		if (token != null) {
			// Arguments are the local path, the storage key, the token, the completion handler and
			// the upload options carrying the progress handler.
			uploadManager.put(file, fileUrlUUID, token,
					new UpCompletionHandler() {
						@Override
						public void complete(String key,
								ResponseInfo responseInfo, JSONObject arg1) {
							if (responseInfo != null
									&& responseInfo.statusCode == 200) {
								if (listener != null) {
									// Passes the bare UUID key, not a full URL; getRealUrl is what
									// prefixes the bucket address.
									listener.onSucess(fileUrlUUID);
								}
							} else {
								if (listener != null) {
									listener.onError(responseInfo.statusCode,
											responseInfo.error);
								}
							}

						}
					}, new UploadOptions(null, null, false,
							new UpProgressHandler() {

								@Override
								public void progress(String arg0,
										double percent) {
									if (listener != null) {
										// percent is a fraction scaled to 0–100 with truncation,
										// e.g. 0.457 becomes 45.
										listener.onProgress((int) (100 * percent));
									}
								}
							}, null));
		} else {
			if (listener != null) {
				// The code -1 separates a missing token from HTTP status codes reported by a
				// failed upload.
				listener.onError(-1, "token is null");
			}
		}

	}
}
