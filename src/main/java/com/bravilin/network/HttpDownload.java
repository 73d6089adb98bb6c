/*
 * Downloads files over HTTP in three ways. Ad files go into the ad cache directory through a plain
 * HttpURLConnection. A launcher image is fetched on a background thread. An update package is
 * checked against the installed app's signatures before the installer is opened. The private
 * constructor builds one pooled DefaultHttpClient with timeouts and the retry handler and stores
 * it in a static field; downloadLauncher and verUpdate both use that client, so they rely on
 * getInstance having run. closeQuietly is the shared helper for releasing streams on every path.
 */
package com.bravilin.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.bravilin.ui.MainActivity;
import com.bravilin.util.StorageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HttpDownload
{
    private static HttpDownload instance = null;
    /**
     * Static, but assigned only in the private constructor, so it stays null until getInstance
     * first creates the instance.
     */
    private static DefaultHttpClient defaultHttpClient;
    /**
     * Decides whether the client resends a request after an IOException, checking the attempt cap
     * first, then the exception type, then whether the request carries a body.
     */
    private static HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler()
    {
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
        {
            // executionCount counts the attempts already made, so after the third failed attempt
            // there is no further retry.
            if (executionCount >= 3)
            {
                // Do not retry if over max retry count,如果重试次数超过了3次,就放弃
                return false;
            }
            // A missing response is retried up to the cap even for requests that carry a body,
            // because this check comes before the idempotency test.
            if (exception instanceof NoHttpResponseException)
            {
                return true;
            }
            if (exception instanceof SSLHandshakeException)
            {
                // Do not retry on SSL handshake exception
                return false;
            }
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            // Requests that carry an entity (such as POST) are treated as not idempotent and are
            // not retried; a GET is retried.
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            if (idempotent)
            {
                // Retry if the request is considered idempotent
                return true;
            }
            return false;
        }
    };

    private HttpDownload()
    {
        HttpParams param = new BasicHttpParams();
        // Values are in milliseconds: 90 s to connect and 80 s of socket inactivity.
        param.setParameter("http.connection.timeout", 90000);// 连接超时时间
        param.setParameter("http.socket.timeout", 80000);// 超时时间
        // The pool allows up to 200 connections in total and 20 to any single host route.
        ConnManagerParams.setMaxTotalConnections(param, 200);
        ConnPerRouteBean connperroute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(param, connperroute);
        SchemeRegistry Setregistry = new SchemeRegistry();
        Setregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        Setregistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager con = new ThreadSafeClientConnManager(param, Setregistry);
        defaultHttpClient = new DefaultHttpClient(con, param);
        HttpClientParams.setCookiePolicy(defaultHttpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
        defaultHttpClient.setHttpRequestRetryHandler(myRetryHandler);
    }

    /**
     * Creates the instance on the first call; later calls return the same object and client.
     */
    public static HttpDownload getInstance()
    {
        if (instance == null)
        {
            instance = new HttpDownload();
        }
        return instance;
    }

    /**
     * Returns the downloaded file, or null on any failure. Success is reported only by whether the
     * file still exists at the end. Only a 3 s connect timeout is set; reads use the connection's
     * default.
     */
    public File downloadAd(Context context, String urlAddress)
    {
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        // The timestamp in the name gives each call its own file in the ad cache directory.
        File file = new File(StorageUtils.getAdhubCacheDirectory(context), "adhub_" + System.currentTimeMillis());
        try
        {
            URL url = new URL(urlAddress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            is = conn.getInputStream();

            byte[] getData = new byte[1024];
            int len = 0;
            fos = new FileOutputStream(file);
            while ((len = is.read(getData, 0, getData.length)) != -1)
            {
                fos.write(getData, 0, len);
            }
            // Closing here flushes the data before the existence check; the second close in
            // finally is a no-op on an already closed FileOutputStream.
            if (null != fos)
            {
                fos.close();
            }
        }
        catch (Exception e)
        {
            // Deleting the partial file makes the later file.exists() check fail, so a broken
            // download returns null instead of a truncated file.
            closeQuietly(fos);
            file.delete();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            closeQuietly(fos);
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        if (file.exists())
        {
            return file;
        }
        return null;
    }

    /**
     * 下载启动画面
     */
    public void downloadLauncher(final String url, final File file)
    {
        // Runs on a new thread and returns at once; the caller gets no result, and success or
        // failure only shows in the log.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                InputStream is = null;
                FileOutputStream fos = null;
                boolean done = false;
                try
                {
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = defaultHttpClient.execute(get);
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    // On a non-200 status it returns before fos is opened, so finally only closes
                    // the input stream and any file already at that path is left untouched.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    {
                        Log.d("HttpDownload", "download failed " + response.getStatusLine());
                        return;
                    }
                    if (is != null)
                    {
                        fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        long count = 0;
                        int ch = -1;
                        while ((ch = is.read(buf)) != -1)
                        {
                            fos.write(buf, 0, ch);
                            count += ch;
                        }
                    }
                    fos.flush();
                    if (fos != null)
                    {
                        fos.close();
                    }
                    done = true;
                    Log.d("HttpDownload","downlaod success " + file.getAbsolutePath());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    closeQuietly(is);
                    closeQuietly(fos);
                    // Deletes the target only when this run opened it for writing and did not
                    // finish, so a failure before writing keeps a previous file.
                    if (!done && fos != null)
                    {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Downloads the update to update.apk at the external storage root on the calling thread,
     * reporting percentages to the activity's handler as SPEED_NOTIFY messages. It then checks the
     * signatures, opens the package installer and finishes the activity. Returns false on any
     * exception or a signature mismatch, otherwise true.
     */
    public boolean verUpdate(MainActivity activity, String urlString)
    {
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            File file = new File(Environment.getExternalStorageDirectory(), "update.apk");

            HttpGet get = new HttpGet(urlString);
            HttpResponse response = defaultHttpClient.execute(get);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            if (is != null)
            {
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                long count = 0;
                long lastcount = 0;
                // If the server sends no length, this is -1, so `now` becomes negative and never
                // moves more than 1 above lastcount; in that case no intermediate progress is
                // sent.
                long total = entity.getContentLength();
                int ch = -1;
                while ((ch = is.read(buf)) != -1)
                {
                    fos.write(buf, 0, ch);
                    count += ch;
                    // Progress is throttled to jumps of at least 2 points. With total 1000, count
                    // 20 gives now 2 and is sent; count 30 gives 3 (3 - 2 = 1) and is skipped;
                    // count 40 gives 4 and is sent.
                    long now = 100 * count / total;
                    if (now - lastcount > 1)
                    {
                        activity.getHandler().sendMessage(activity.getHandler().obtainMessage(MainActivity.SPEED_NOTIFY, now + ""));
                        lastcount = now;
                    }
                }
            }

            fos.flush();
            if (fos != null)
            {
                fos.close();
            }
            // A final 100 is always sent, whatever step the throttle last reported.
            activity.getHandler().sendMessage(activity.getHandler().obtainMessage(MainActivity.SPEED_NOTIFY, 100 + ""));
            // 安装
            if (file.exists())
            {
                // A package that fails the signature check is deleted before it can reach the
                // installer.
                if (!hasAppSignature(activity, file))
                {
                    file.delete();
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                activity.startActivity(intent);
                activity.finish();
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            closeQuietly(is);
            closeQuietly(fos);
        }
    }

    /**
     * True only when the archive can be parsed, has at least one signature and declares this app's
     * package name, and its signature array matches the installed app's element by element in the
     * same order. An installed package that cannot be found yields false.
     */
    private static boolean hasAppSignature(Context context, File apk)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName))
            {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Closes the stream if it is not null and logs any IOException instead of throwing it, so it
     * can be called on every exit path.
     */
    static void closeQuietly(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
