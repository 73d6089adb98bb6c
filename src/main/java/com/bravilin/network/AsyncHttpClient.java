/*
 * Runs HTTP GET or form POST requests on a pool of five threads and reports the response body or
 * an error text through FetchDataCallBack. A caller builds a RequestRunnable, calls
 * setBaseRequestInfo and optionally setCallBcak, then hands it to fetchData on the singleton. run
 * checks connectivity, then uses the static mQueue map, keyed by URL plus bundle, so an identical
 * request already in flight is skipped without any callback. getData encodes the bundle as
 * key=value pairs, adds a user-agent header and, when stored credentials exist, a Basic
 * Authorization header, then reads the whole body. Its finally block frees the mQueue key.
 * Callbacks run on the pool thread, not on the thread that called fetchData.
 */
package com.bravilin.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.util.Base64;

import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * 网络访问控制器
 * 
 */
public class AsyncHttpClient {

    /**
     * 最大线程数
     */
    private static final int THREAD_COUNT = 5;

    /**
     * Created once in the private constructor; every fetchData call submits to this same pool.
     */
    private ExecutorService mService = null;

    /**
     * 对外提供单例
     */
    private static AsyncHttpClient mController = null;

    /**
     * Creates the client on first call and returns that instance afterwards.
     */
    public static AsyncHttpClient getInstance() {

        if (mController == null) {
            mController = new AsyncHttpClient();
        }

        return mController;
    }

    /**
     * 对外提供的请求方式
     * 
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /**
     * 将请求的url，任务，方式统一封装为任务执行
     */
    public static class RequestRunnable implements Runnable {

        // 基本信息
        private Context mContext = null;
        private String mUrl = null;
        private Bundle mBundle = null;
        /**
         * Defaults to POST until setBaseRequestInfo overwrites it with the caller's method.
         */
        private String mMethod = METHOD_POST;

        // 回调接口
        private FetchDataCallBack mCallBack;

        /**
         * Builds the parameter string, opens the connection for the chosen method, reads the body
         * into one string and reports it. Any method other than METHOD_GET or METHOD_POST leaves
         * connection null, so the read below throws and the generic catch reports "数据异常".
         */
        private void getData(String method) {

            URL httpUrl = null;
            HttpURLConnection connection = null;
            BufferedWriter bw = null;
            BufferedReader read = null;
            InputStream in = null;
            StringBuffer sb = new StringBuffer();

            try {

                if (mBundle != null) {
                    for (String key : mBundle.keySet()) {
                        // Concatenating with "" turns a null value into the text "null", so every
                        // key in the bundle is sent.
                        String item = mBundle.get(key) + ""; // 为空的时候也需要转
                        // "&"不能使用
                        if (item != null) {
                            // Values are not URL-encoded, so an '&' would split the value into a
                            // new parameter; "a&b" is sent as "a b" instead.
                            item = item.replaceAll("&", " ");
                        }
                        // Each pair starts with '&'. For example, {id:5, page:2} builds
                        // "&id=5&page=2" in keySet order, and the leading '&' is stripped wherever
                        // the string is used.
                        sb.append("&").append(key).append("=").append(item);
                    }
                }

                // 初始化参数
                if (method.equals(METHOD_POST)) {
                    httpUrl = new URL(mUrl);
                } else if (method.equals(METHOD_GET)) {
                    // For GET the parameters go after '?'. An empty bundle still leaves a trailing
                    // '?'.
                    httpUrl = new URL(mUrl + "?" + (sb.toString().startsWith("&") ? sb.toString().substring(1) : sb.toString()));
                }

                // 开通连接
                String username = "";
                String token = "";

                //get auth username and token
                SharedPreferences preferences = mContext.getSharedPreferences("reginf", mContext.MODE_PRIVATE);
                username = preferences.getString("username", "");
                token = preferences.getString("token", "");


                if (method.equals(METHOD_POST)) {
                    connection = (HttpURLConnection) httpUrl.openConnection();

                    connection.addRequestProperty("user-agent",
                            PhoneInfoUtils.getUserAgent(mContext));
                    // The header is sent only when both username and token are non-empty. NO_WRAP
                    // keeps the Base64 text of "username:token" on one line so no newline ends up
                    // inside the header value.
                    if (username != null && !StringUtils.isEmpty(username)
                            && !StringUtils.isEmpty(token)) {
                        connection.addRequestProperty(
                                "Authorization",
                                "Basic "
                                        + Base64.encodeToString((username + ":" + token).getBytes(),
                                        Base64.NO_WRAP));
                    }
                    connection.addRequestProperty(
                            "Content-Type",
                            "application/x-www-form-urlencoded;charset=utf-8");

                    connection.setRequestMethod("POST");
                    // Output must be enabled before getOutputStream can be called for the form
                    // body.
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(CONNECT_TIME_OUT);
                    connection.setReadTimeout(READ_TIME_OUT);

                    // 写入参数
                    bw = new BufferedWriter(new OutputStreamWriter(
                            connection.getOutputStream()));

                    bw.write((sb.toString().startsWith("&") ? sb.toString().substring(1) : sb.toString()));

                    // Closing the writer flushes the form body into the request before the
                    // response is read.
                    bw.close();

                } else if (method.equals(METHOD_GET)) {
                    connection = (HttpURLConnection) httpUrl.openConnection();

                    connection.addRequestProperty("user-agent",
                            PhoneInfoUtils.getUserAgent(mContext));

                    if (username != null && !StringUtils.isEmpty(username) && !(StringUtils.isEmpty(token))) {
                        connection.addRequestProperty(
                                "Authorization",
                                "Basic "
                                        + Base64.encodeToString((username + ":" + token).getBytes(),
                                        Base64.NO_WRAP));
                    }

                    connection.addRequestProperty(
                            "Content-Type",
                            "application/x-www-form-urlencoded;charset=utf-8");

                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(CONNECT_TIME_OUT);
                    connection.setReadTimeout(READ_TIME_OUT);
                }

                // 获取响应
                in = connection.getInputStream();

                read = new BufferedReader(new InputStreamReader(in));

                StringBuilder result = new StringBuilder();

                // 读取响应
                String temp = null;

                // readLine drops line breaks, so a multi-line body is joined into one string
                // without newlines.
                while ((temp = read.readLine()) != null) {
                    result.append(temp);
                }

                // The builder is never null here; an empty body is reported as a failure rather
                // than as a success with no data.
                if (result == null || result.length() == 0) {
                    if (mCallBack != null) {
                        mCallBack.onFetch(false, "访问数据错误");
                    }
                    return;
                }

                if (mCallBack != null) {
                    mCallBack.onFetch(true, result.toString());
                }

            } catch (SocketTimeoutException e) {

                // A timeout is caught first, then other socket errors, then everything else; each
                // maps to its own message and is also logged.
                if (mCallBack != null) {
                    mCallBack.onFetch(false, "连接超时");
                }
                LogUtils.e(null, "连接超时", e);

            } catch (SocketException e) {
                if (mCallBack != null) {
                    mCallBack.onFetch(false, "外网不通");
                }
                LogUtils.e(null, "外网不通", e);
            } catch (Exception e) {
                if (mCallBack != null) {
                    mCallBack.onFetch(false, "数据异常");
                }
                LogUtils.e(null, "数据异常", e);

            } finally {

                // The request is always released here, on success or failure, so it can be sent
                // again.
                mQueue.remove(mUrl + mBundle);

                // Streams are closed before disconnecting; a failing close is only logged, and the
                // callback has already fired by then.
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (read != null) {
                        read.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }

                } catch (IOException e) {
                    LogUtils.e(e);
                }
            }

        }

        /**
         * 确定是否需要设置代理,对wap网络专门处理
         */
        boolean needSetProxy(Context context) {

            // Returns true only on a non-WIFI network where a proxy seems needed. On a CDMA
            // subtype that means a default proxy host and port are set; on other subtypes it means
            // the network extra info contains "wap".
            boolean needSet = false;
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, info is null and the method returns false.
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && !"WIFI".equals(info.getTypeName())) {
                if (info.getSubtypeName().toLowerCase().contains("cdma")) {

                    if (Proxy.getDefaultHost() != null
                            && Proxy.getDefaultPort() != -1) {
                        needSet = true;
                    }

                } else {
                    if (info.getExtraInfo() != null
                            && info.getExtraInfo().contains("wap")) {
                        needSet = true;
                    }
                }
            }

            return needSet;
        }

        /**
         * 连接超时
         */
        private static final int CONNECT_TIME_OUT = 10 * 1000;

        /**
         * 读取响应超时
         */
        private static final int READ_TIME_OUT = 20 * 1000;

        /**
         * An exception thrown here lands in the Future returned by submit, which fetchData does
         * not keep, so no callback fires for a null URL.
         */
        @Override
        public void run() {

            if (mUrl == null) {
                throw new IllegalArgumentException("URL can't be null");
            }

            /**
             * 判断网络
             */
            if (PhoneInfoUtils.isNetworkAvailable(mContext) == PhoneInfoUtils.NETWORK_NONE) {

                if (mCallBack != null) {
                    mCallBack.onFetch(false, "当前网络不通，请连接网络");
                }

            } else if (!mQueue.containsKey(mUrl + mBundle)) { // the same URL with other parameters is another request
                // Registering the key before getData blocks a second identical runnable until the
                // finally block in getData removes it.
                mQueue.put(mUrl + mBundle, mUrl);

                getData(mMethod);
            }

        }

        /**
         * Must be called before the runnable is submitted, because run and getData read these
         * fields.
         */
        public void setBaseRequestInfo(Context context, String method,
                String url, Bundle bundle) {

            mContext = context;

            mMethod = method;

            mBundle = bundle;

            mUrl = url;

            // 针对wap网络设置代理
            if (needSetProxy(context)) {
                Properties props = System.getProperties();
                props.put("http.proxyHost", Proxy.getDefaultHost());
                props.put("http.proxyPort", Proxy.getDefaultPort() + "");
            }

        }

        /**
         * Optional. Without a callback, results are dropped and failures are only logged.
         */
        public void setCallBcak(FetchDataCallBack callback) {
            mCallBack = callback;
        }

    }

    /**
     * 任务队列, keyed by the URL and its parameters
     */
    private static Map<String, Object> mQueue = new ConcurrentHashMap<String, Object>(); // put and removed from the pool's threads

    /**
     * 私有化构造类
     */
    private AsyncHttpClient() {

        // Runs only once, through getInstance, so the process gets a single five-thread pool.
        if (mService == null) {
            mService = Executors.newFixedThreadPool(THREAD_COUNT);
        }
    }

    /**
     * 执行请求访问
     */
    public void fetchData(RequestRunnable runnable) {

        // Returns at once; the request and its callback run later on a pool thread.
        mService.submit(runnable);
    }

    /**
     * 回调接口
     * 
     */
    public interface FetchDataCallBack {

        /**
         * 获取返回数据
         */
        public void onFetch(boolean isSuccess, String msg);

    }

}
