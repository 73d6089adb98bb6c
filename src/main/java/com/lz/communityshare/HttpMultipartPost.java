/*
 * Uploads one file, with a uid and a title, as a multipart POST inside an AsyncTask while a
 * cancelable progress dialog is shown. onPreExecute builds the dialog. doInBackground builds the
 * client and the entity and sends the request. The entity's transfer callback feeds percentages
 * through publishProgress to onProgressUpdate, which moves the bar. The outcome goes to
 * UploadListener.onFinished: 0 with the trimmed response body, -1 on an exception or an empty
 * body, and -2 when shutDown runs.
 */
package com.lz.communityshare;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lz.EZApplication;
import com.lz.R;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	/**
	 * httpClient and httpPost are fields so that shutDown, run from the dialog button, can abort
	 * the request and close its connections while doInBackground is blocked in execute.
	 */
	HttpClient					httpClient;
	HttpPost					httpPost;
	private MyProgressDialog	pd;
	private Context				context;
	private File				file;
	private String				upUrl		= EZApplication.serverURl + "upload.m";
	String						title		= "";
	String						uid			= EZApplication.uid;
	/**
	 * Byte length of the whole multipart entity, used by the transfer callback to turn bytes sent
	 * into a percentage.
	 */
	private long				totalSize;
	UploadListener				uploadListener;
	
	public interface UploadListener {
		public void onFinished(int status, String context);
	}
	
	/**
	 * Percentage from the most recent transfer callback; it is published once more after the
	 * server responds.
	 */
	int							lastPosition	= 0;
	
	public HttpMultipartPost(Context context, File file, String title,
							 UploadListener listener) {
		this.context = context;
		this.file = file;
		this.title = title;
		uploadListener = listener;
	}
	
	DialogInterface.OnClickListener					cancleListener			= new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel stops the upload only while the bar is below 100; setCancelable(false) below
			// means the back key cannot dismiss the dialog.
			if (pd.getProgress() != 100) {
				shutDown();
			}
		}
	};
	
	/**
	 * Aborts the in-flight POST, shuts down the connection manager, drops the client, then reports
	 * status -2.
	 */
	public void shutDown() {
		if (httpPost != null) {
			httpPost.abort();
		}
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient.getConnectionManager().closeExpiredConnections();
			httpClient = null;
		}
		if (uploadListener != null)
			uploadListener.onFinished(-2, "");
	}
	
	public void progressDismiss() {
		if (pd != null) {
			pd.dismiss();
		}
	}
	
	@Override
	protected void onPreExecute() {
		pd = new MyProgressDialog(context);
		pd.setProgressStyle(1);
		pd.setMessage(context.getResources().getText(R.string.uploading_to_server));
		pd.setCancelable(false);
		pd.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.cancel).toString(), cancleListener);
		pd.show();
	}
	
	@Override
	protected String doInBackground(String... param) {
		String result = null;
		String charset = HTTP.UTF_8;
		HttpParams params = new BasicHttpParams();
		// Connect timeout of 10000 ms; only plain http on port 80 is registered with the
		// connection manager.
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		params.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, charset);
		params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, charset);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);
		HttpContext localContext = new BasicHttpContext();
		httpPost = new HttpPost(upUrl);
		try {
			CustomMultipartEntity multienty = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
				@Override
				public void transferred(long num) {
					// progress beyond 95% is only published once the server has answered
					if ((int) ((float) num / totalSize * 100) < 95) {
						publishProgress(lastPosition);
					}
					// Set after the check, so each publish shows the previous callback's value:
					// with totalSize 1000 and callbacks at 400 then 600 bytes, 0 then 40 are
					// published and lastPosition ends at 60.
					lastPosition = (int) ((float) num / totalSize * 100);
				}
			});
			ContentBody cbFile = new FileBody(file);
			StringBody uid = new StringBody(EZApplication.uid, Charset.forName("UTF-8"));
			StringBody title_param = new StringBody(title, Charset.forName("UTF-8"));
			
			multienty.addPart("uid", uid);
			multienty.addPart("title", title_param);
			multienty.addPart("zip", cbFile);
			// Read after all three parts are added and before execute, because the transfer
			// callback divides by it; a zero total would turn the float division into infinity or
			// NaN.
			totalSize = multienty.getContentLength();
			httpPost.setEntity(multienty);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			publishProgress(lastPosition);
			result = EntityUtils.toString(response.getEntity());
			// A null or empty body is sent into the catch block, which reports -1; otherwise
			// newlines are removed and the text trimmed before it is reported with 0.
			if (result != null && !TextUtils.isEmpty(result)) {
				result = result.replace("\n", "").trim();
				if (uploadListener != null)
					uploadListener.onFinished(0, result);
			}else{
				throw new Exception();
			}
		} catch (Exception e) {
			if (uploadListener != null) {
				uploadListener.onFinished(-1, "");
			}
		} finally {
			// Shuts down the connection manager on success and after an exception alike.
			cm.shutdown();
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... params) {
		// Runs on the UI thread with the value passed to publishProgress.
		pd.setProgress(params[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		System.out.println("result: " + result);
	}
	
	@Override
	protected void onCancelled() {
		System.out.println("cancle");
	}
	
}
