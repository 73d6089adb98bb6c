/*
 * Shares image files with text to Weibo through StatusesAPI, to Tencent Weibo through WeiboAPI,
 * and to QQ and Qzone through the Tencent SDK, reporting each outcome through SendListener. Each
 * share method only starts a request; the SDK callbacks finish the work. For several files, the
 * Weibo and Tencent flows upload one picture at a time and collect ids or URLs in weiboIds and
 * tencentUrls. The size of that list decides whether the next callback uploads another file or
 * posts all of them with the stored text. getShareByte turns an image into downsampled JPEG bytes
 * rotated by its EXIF orientation.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.setting.util.ShareAccounts;
import com.tencent.qzone.Albums;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.utils.HttpUtils;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareImageUtil {

	/**
	 * Picture ids collected from Weibo uploads when several files are shared; the list is never
	 * cleared here, so its size counts from creation.
	 */
	List<String>		weiboIds				= new ArrayList<String>();
	/**
	 * Picture URLs collected from Tencent uploads when several files are shared; like weiboIds, it
	 * is never cleared.
	 */
	List<String>		tencentUrls				= new ArrayList<String>();
	Context				context;
	WeiboAPI			tencentApi;
	/**
	 * URL-encoded text, used for the final multi-picture Tencent post.
	 */
	String				tencentContents;
	/**
	 * Unencoded text, kept for the final multi-picture Weibo post.
	 */
	String				weiboContents;
	StatusesAPI			statusesAPI;
	List<File>			files;
	String				requestFormat			= "json";
	/**
	 * Must be set before any share call, because every completion and failure path calls it
	 * without a null check.
	 */
	SendListener		sendListener;
	ShareAccounts		accounts				= EZApplication.accounts;
	/**
	 * Index of the last file sent in the chained Qzone upload; TempRequestListener increments it
	 * before each further upload.
	 */
	int					qzoneUploadNum			= 0;
	/**
	 * Selects whether BaseApiListener reports under qq or qzone.
	 */
	boolean				isWebpage				= false;
	String				qzoneContents;

	public ShareImageUtil(Context context, List<File> files, boolean isWebpage) {
		this.context = context;
		this.files = files;
		this.isWebpage = isWebpage;
	}

	public void setSendListener(SendListener listener) {
		sendListener = listener;
	}

	public void share2weibo(String content) {
		// A null first entry is reported as a failure at once, with no request made.
		if (files.get(0) == null) {
			sendListener.sendFinished("weibo", -1);
		} else {
			if (content == null || TextUtils.isEmpty(content)) {
				content = context.getResources().getString(R.string.share_default_content);
			}
			weiboContents = content;
			try {
				// The text is URL-encoded only when pictures are sent; a single missing file leads
				// to a text-only update with the raw text.
				if (files.size() > 1 || files.get(0).exists())
					content = URLEncoder.encode(content, "utf-8");
			} catch (UnsupportedEncodingException exception) {

			}
			statusesAPI = new StatusesAPI(context, accounts.getWeiboToken());
			// One existing file posts text and picture in one call; several files start a chain in
			// which the first picture is uploaded without text and WeiboRequestListener continues
			// it.
			if (files.size() == 1) {
				if (files.get(0).exists()) {
					statusesAPI.upload(content, files.get(0).getPath(), "0", "0", new WeiboRequestListener());
				} else {
					statusesAPI.update(content, "0", "0", new WeiboRequestListener());
				}
			} else {
				statusesAPI.uploadPic("", files.get(0).getPath(), new WeiboRequestListener());
			}
		}
	}

	public void share2tencent(String content) {
		if (content == null || TextUtils.isEmpty(content)) {
			content = context.getResources().getString(R.string.share_default_content);
		}
		try {
			content = URLEncoder.encode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		tencentContents = content;
		// Built once from the stored access token, then reused by later calls and by mCallBack.
		if (tencentApi == null) {
			AccountModel accessToken = new AccountModel(accounts.getTencentToken().accessToken);
			tencentApi = new WeiboAPI(accessToken);
		}
		try {
			// One file is posted with the text directly; several files start a chain in which
			// mCallBack uploads the rest and then posts all URLs with tencentContents. Only Error
			// is caught here.
			if (files.size() == 1) {
				tencentApi.addPic(context, content, requestFormat, 120, 80, files.get(0), 0, 0, mCallBack, null, 4);
			} else {
				tencentApi.uploadPic(context, "", requestFormat, files.get(0), 0, 0, mCallBack, null, 4);
			}
		} catch (Error e) {
			sendListener.sendFinished("tencent", -1);
		}

	}

	/**
	 * Shares a link with a title, summary and the first file's local path as its image. The call
	 * runs on a new thread and needs context to be an Activity; its result arrives through
	 * BaseApiListener.
	 */
	public void share2qq(String title, String summary, String targetUrl) {
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		ArrayList<String> imageUrl = new ArrayList<String>();
		imageUrl.add(files.get(0).getPath());
		params.putStringArrayList("imageUrl", imageUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				accounts.getTencent().shareToQzone((Activity) context, params, new BaseApiListener());
			}
		}).start();
	}

	public void share2qzone(String content) {
		if (content == null || TextUtils.isEmpty(content)) {
			content = context.getResources().getString(R.string.share_default_content);
		}
		// Kept so that the chained TempRequestListener uploads reuse the same description.
		qzoneContents = content;
		Tencent mTencent = accounts.getTencent();
		Bundle params = new Bundle();
		params.putString("format", "json");
		params.putString("photodesc", content);
		params.putString("title", files.get(0).getName());
		byte[] data = getShareByte(files.get(0), false);
		params.putByteArray("picture", data);
		params.putInt("mobile", 0);
		params.putInt("successnum", 0);
		try {
			// Uploads only the first file, by path, with the result reported through
			// BaseApiListener; an exception while building or sending reports -1 at once.
			Albums mAlbums = new Albums(context, mTencent.getQQToken());
			mAlbums.uploadPicture(files.get(0).getPath(), content, null, "", "", new BaseApiListener());
		} catch (Exception e) {
			sendListener.sendFinished("qzone", -1);
		}
	}

	/**
	 * Decodes the image downsampled and EXIF-rotated and returns it as quality-100 JPEG bytes. It
	 * returns null when decoding fails, unless fallbackToFile asks for the raw file bytes; both
	 * callers here pass false.
	 */
	private byte[] getShareByte(File bitmapStr, boolean fallbackToFile) {
		Bitmap mBitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		// The first pass reads only the dimensions into opts, with no pixel data.
		opts.inJustDecodeBounds = true;
		mBitmap = BitmapFactory.decodeFile(bitmapStr.getPath(), opts);
		try {
			opts.inJustDecodeBounds = false;
			int be = 1;
			int width_tmp = opts.outWidth;
			int height_tmp = opts.outHeight;
			int widthScale = width_tmp / 1600;
			int heightScale = height_tmp / 1600;
			// Sampling applies only when the area exceeds 1024*1024 pixels. For 4000x3000 the
			// scales are 2 and 1; the minimum, 1, is bumped to the even 2, giving 2000x1500, and
			// since 2000 exceeds 1600, be becomes 4. A 1000x1000 image keeps be at 1.
			if (width_tmp > 0 && height_tmp > 0 && width_tmp * height_tmp > 1024 * 1024) {
				be = Math.min(widthScale, heightScale);
				if (be == 0) {
					be = 1;
				}
				if (be % 2 != 0) {
					be += 1;
				}
				int cropWidth = width_tmp / be;
				int cropHeight = height_tmp / be;
				if (cropWidth > 1600 || cropHeight > 1600) {
					be += 2;
				}
			}
			opts.inSampleSize = be;
			mBitmap = BitmapFactory.decodeFile(bitmapStr.getPath(), opts);
			
			try {
				ExifInterface exif = new ExifInterface(bitmapStr.getPath());
				// A missing tag yields -1 and no rotation; only the 90, 180 and 270 degree values
				// rotate, so mirrored orientations are left as they are.
				int orc = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				int degree = 0;
				if (orc == ExifInterface.ORIENTATION_ROTATE_90) {
					degree = 90;
				} else if (orc == ExifInterface.ORIENTATION_ROTATE_180) {
					degree = 180;
				} else if (orc == ExifInterface.ORIENTATION_ROTATE_270) {
					degree = 270;
				}
				if (degree != 0) {
					Matrix m = new Matrix();
					m.postRotate(degree);
					Bitmap b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
					// createBitmap can return the same instance, so the source is recycled only
					// when a new bitmap was made.
					if (!mBitmap.equals(b)) {
						mBitmap.recycle();
					}
					mBitmap = b;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception | Error e) {

		}
		// Decode failures, including Errors, are swallowed above, so a null or recycled bitmap
		// here is how failure shows.
		byte[] buff = null;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			buff = baos.toByteArray();
			mBitmap.recycle();
			// A copy of the JPEG is also written under the external storage cache path with a
			// millisecond timestamp name; write failures are ignored and do not change the
			// returned bytes.
			File picfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Android/data/com.lz/cache/vmook_share_tmp/" + System.currentTimeMillis() + ".jpg");
			try {
				picfile.createNewFile();
				FileOutputStream fos = new FileOutputStream(picfile);
				try {
					fos.write(baos.toByteArray());
				} finally {
					fos.close();
				}
			} catch (IOException e) {
			}
		} else if (fallbackToFile) {
			buff = getFileToByte(bitmapStr);
		}
		return buff;
	}

	/**
	 * type is weibo, tencent, qq or qzone; code is 0 for success and -1 for failure.
	 */
	public interface SendListener {
		public void sendFinished(String type, int code);
	}

	/**
	 * Handles the SDK UI results for share2qq and share2qzone: any non-null response counts as
	 * success, and cancel and error count as failure.
	 */
	private class BaseApiListener implements IUiListener {
		@Override
		public void onCancel() {
			if (isWebpage) {
				sendListener.sendFinished("qq", -1);
			} else {
				sendListener.sendFinished("qzone", -1);
			}
		}

		@Override
		public void onComplete(Object obj) {
			JSONObject response = (JSONObject) obj;
			if (isWebpage) {
				sendListener.sendFinished("qq", response == null ? -1 : 0);
			} else {
				sendListener.sendFinished("qzone", response == null ? -1 : 0);
			}
		}

		@Override
		public void onError(UiError uierror) {
			if (isWebpage) {
				sendListener.sendFinished("qq", -1);
			} else {
				sendListener.sendFinished("qzone", -1);
			}
		}
	}

	/**
	 * Drives a chained Qzone upload through requestAsync: each completion sends the next file,
	 * with successnum set to the running count, until qzoneUploadNum reaches the file count, then
	 * reports. Every transport or parse exception reports -1.
	 */
	class TempRequestListener implements IRequestListener {
		@Override
		public void onComplete(JSONObject json) {
			if (files.size() == 1) {
				sendListener.sendFinished("qzone", json == null ? -1 : 0);
			} else {
				if (qzoneUploadNum < files.size()) {
					qzoneUploadNum++;
					Tencent mTencent = accounts.getTencent();
					Bundle params = new Bundle();
					params.putString("format", "json");
					params.putString("photodesc", qzoneContents);
					// Every upload in the chain uses the first file's name as its title.
					params.putString("title", files.get(0).getName());
					params.putByteArray("picture", getShareByte(files.get(qzoneUploadNum), false));
					params.putInt("feed", 0);
					params.putInt("mobile", 1);
					params.putInt("successnum", qzoneUploadNum);
					mTencent.requestAsync("photo/upload_pic", params, "POST", new TempRequestListener(), null);
				} else {
					sendListener.sendFinished("qzone", json == null ? -1 : 0);
				}
			}

		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onIOException(IOException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onJSONException(JSONException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onMalformedURLException(MalformedURLException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0) {
			sendListener.sendFinished("qzone", -1);
		}

		@Override
		public void onUnknowException(Exception arg0) {
			sendListener.sendFinished("qzone", -1);
		}
	}

	/**
	 * Serves both the per-picture uploads and the final post: while fewer URLs than files have
	 * been collected, a result is an upload; after that, it is the outcome of the post.
	 */
	HttpCallback	mCallBack	= new HttpCallback() {
									@Override
									public void onResult(Object object) {
										ModelResult result = (ModelResult) object;
										if (result == null) {
											sendListener.sendFinished("tencent", -1);
										} else if (files.size() == 1) {
											System.out.println("result.getError_message1111()======" + result.getError_message());
											// Success means the error message equals success,
											// ignoring case.
											sendListener.sendFinished("tencent", result.getError_message().equalsIgnoreCase("success") ? 0 : -1);
										} else {
											if (tencentUrls.size() < files.size()) {
												try {
													JSONObject result1 = (JSONObject) result.getObj();
													String url = result1.getString("data");
													url = url.replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").replace("\\", "");
													url = "http:" + url.split(":")[2];
													tencentUrls.add(url);
												} catch (Exception e) {
													// A failed parse stores an empty entry so the count
													// still advances and the chain moves on to the next
													// file.
													tencentUrls.add("");
												}
												if (tencentUrls.size() >= files.size()) {
													// The URLs are joined with commas, e.g. a,b,c for
													// three files, and posted with the encoded text.
													String pics = tencentUrls.get(0);
													for (int i = 1; i < tencentUrls.size(); i++) {
														pics = pics + "," + tencentUrls.get(i);
													}
													tencentApi.addPicUrl(context, tencentContents, requestFormat, 120, 80, pics, 0, 0, mCallBack, null, 4);
												} else {
													tencentApi.uploadPic(context, "", requestFormat, files.get(tencentUrls.size()), 0, 0, mCallBack, null, 4);
												}
											} else {
												sendListener.sendFinished("tencent", result.getError_message().equalsIgnoreCase("success") ? 0 : -1);
											}
										}
									}
								};

	/**
	 * Handles both the per-picture Weibo uploads and the final post; the size of weiboIds tells
	 * them apart, as tencentUrls does in mCallBack.
	 */
	public class WeiboRequestListener implements RequestListener {

		@Override
		public void onComplete(String response) {
			// An empty response reports nothing, so the chain stops without calling sendListener.
			if (!TextUtils.isEmpty(response)) {
				if (files.size() == 1) {
					sendListener.sendFinished("weibo", 0);
				} else {
					if (weiboIds.size() < files.size()) {
						response = response.replaceAll("\"", "");
						// For {"pic_id":"abc","x":1}, removing quotes leaves {pic_id:abc,x:1; the
						// first comma field is {pic_id:abc and the part after its colon is abc.
						String id = response.split(",")[0].split(":")[1];
						weiboIds.add(id);
						if (weiboIds.size() >= files.size()) {
							String ids = weiboIds.get(0);
							for (int i = 1; i < weiboIds.size(); i++) {
								ids = ids + "," + weiboIds.get(i);
							}
							// The final post uses the unencoded weiboContents and the comma-joined
							// ids; its response arrives in the branch that reports 0.
							statusesAPI.uploadUrlText(weiboContents, "", ids, "120", "80", new WeiboRequestListener());
						} else {
							statusesAPI.uploadPic("", files.get(weiboIds.size()).getPath(), new WeiboRequestListener());
						}
					} else {
						sendListener.sendFinished("weibo", 0);
					}
				}
			}
		}

		@Override
		public void onIOException(IOException arg0) {
			sendListener.sendFinished("weibo", -1);
		}

		@Override
		public void onError(WeiboException arg0) {
			sendListener.sendFinished("weibo", -1);
		}
	}

	/**
	 * Reads the whole file in 2048-byte chunks. If reading fails, the zero-filled array sized from
	 * file.length() is returned; it is empty for a file that does not exist. Errors are swallowed
	 * as well.
	 */
	public byte[] getFileToByte(File file) {
		byte[] by = new byte[(int) file.length()];
		try (InputStream is = new FileInputStream(file)) {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			byte[] bb = new byte[2048];
			ch = is.read(bb);
			while (ch != -1) {
				bytestream.write(bb, 0, ch);
				ch = is.read(bb);
			}
			by = bytestream.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {

		}
		return by;
	}
}
