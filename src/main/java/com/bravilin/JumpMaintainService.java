/*
 * Background service that runs a small TCP server on the loopback interface, so that a page in a
 * browser on the same device can open a screen in the app. onStartCommand starts one
 * ServiceThread, whose constructor binds the listen socket. After a 10-second wait, that thread
 * starts a single TcpListener and then only sleeps until it is interrupted. The listener handles
 * one connection at a time: it reads the query between '?' and the '&callback=open_bravilin'
 * marker, replies with a JSONP call, then starts the screen chosen by the 'type' parameter.
 * onDestroy closes the shared socket, which ends the accept loop, and interrupts the service
 * thread.
 */
package com.bravilin;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lz.AlveTiaActivity;
import com.lz.social.square.ui.MorThemeActivity;
import com.bravilin.ui.MainActivity;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

public class JumpMaintainService extends Service  {
	 /**
	  * Sleep period of the ServiceThread loop, whose only work is to make sure a listener was
	  * created.
	  */
	 private static final int WAKE_INTERVAL_MS = 1000; // 每隔一秒
	 
	    public static final String TAG = "maintain";  
	      
	    public static final int PORT = 6172;  
	  
	    /**
	     * Created in ServiceThread's constructor and handed to the TcpListener. Closing it is how
	     * the listener is stopped.
	     */
	    private ServerSocket mListenSocket;  
	  
	    /**
	     * Set once by ServiceThread after its wait. It stays null if the service is destroyed
	     * within the first 10 seconds.
	     */
	    private TcpListener mTcpListener;  
	      
	    private ServiceThread mServiceThread;  
	      
	    private Handler handler;
	  
	    @Override  
	    public IBinder onBind(Intent intent) {  
	        return null;  
	    }  
	  
	    @Override  
	    public void onCreate() {  
	        super.onCreate();  
	        handler =  new Handler(Looper.getMainLooper());
	    }  
	  
	    @Override  
	    public void onDestroy() {  
	        if (mTcpListener != null) {  
	            // quit closes the shared listen socket, which makes the blocked accept throw and
	            // the listener's loop return.
	            mTcpListener.quit();  
	        }  
	          
	        if (mServiceThread != null) {  
	            mServiceThread.interrupt();  
	            try {
					// Waits at most 10 * 1000 = 10000 ms. The interrupt above breaks the thread's
					// sleep, so it normally ends at once.
					mServiceThread.join(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
	            if (!mServiceThread.isAlive()) {
	                mServiceThread = null;
	            }
	              
	            try {  
	                // The socket is closed here as well because no listener may exist yet, e.g.
	                // when the service is destroyed during the first 10 s. Closing an already
	                // closed ServerSocket has no effect.
	                if (mListenSocket != null)  
	                    mListenSocket.close();  
	            } catch (IOException e) {}  
	        }  
	    }  
	  
	    @Override  
	    public int onStartCommand(Intent intent, int flags, int startId) {  
	  
	        // Only onDestroy clears the thread, and it runs on this same thread, so a service
	        // already started keeps its listener.
	        if (mServiceThread != null) {
	            return super.onStartCommand(intent, flags, startId);
	        }
	        // Constructing the thread binds the socket on the calling thread, before start().
	        mServiceThread = new ServiceThread();  
	        mServiceThread.start();  
	      
	        // START_STICKY asks the system to recreate the service if it is killed, which calls
	        // onStartCommand again on a new instance.
	        return Service.START_STICKY;  
	    } 
    
	    class ServiceThread extends Thread {
	        public ServiceThread() {
	            try {  
	                // A bind failure, such as the port already being in use, is only logged.
	                // mListenSocket then stays null, and the listener started later hits the null
	                // socket on its first pass and returns.
	                init();  
	            } catch (IOException e) {  
	                Log.e("错误", e.getMessage());  
	            }   
	        }
	      
	        private void init() throws IOException {  
	            mListenSocket = new ServerSocket(PORT, 0, InetAddress.getByName("127.0.0.1"));  
	        }  
	      
	        @Override
	        public void run() {
	            // Waits 10 s before it listens, off the main thread.
	            try {
	                // If interrupted during this wait because the service is being destroyed, the
	                // thread returns without ever starting a listener.
	                Thread.sleep(10*1000);
	            } catch (InterruptedException e) {
	                return;
	            }
	            while (true) {  
	                // The field is never reset to null, so a listener that has exited is not
	                // started again.
	                if (mTcpListener == null) {  
	                    mTcpListener = new TcpListener(mListenSocket,JumpMaintainService.this);                     
	                    mTcpListener.start();  
	                }  
	                try {
						Thread.sleep(WAKE_INTERVAL_MS);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// 服务销毁时被中断，结束线程
						return;
					}
	            } 
	        }  
	    }  
	  
	    class TcpListener extends Thread {  
	  
	        private ServerSocket _listenSocket = null;  
	  
	        private JumpMaintainService _maintainServer = null;  
	  
	        public TcpListener(ServerSocket listenSock,  
	        		JumpMaintainService maintainServer) {  
	            super();  
	            _listenSocket = listenSock;
	            _maintainServer = maintainServer;  
	        }  
	  
	        /**
	         * Closing the socket from another thread is what unblocks accept in run.
	         */
	        public void quit() {  
	            try {  
	                if (_listenSocket != null) {  
	                    _listenSocket.close();  
	                }  
	            } catch (Exception e) {}  
	        } 
	        public boolean isAppActive() {
	            // Uses the outer service's context. Returns true whenever a process with this
	            // package's name is running, whether in the foreground or the background.
	            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	                if (appProcess.processName.equals(getPackageName())) {
	                    return true;
	                }
	            }
	            return false;
	        }
	        /* 
	         *  监听
	         */  
	        @Override  
	        public void run() {  
	  
	            while (true) {  
	                try {  
	                    // Blocks until a client connects, and throws once the socket has been
	                    // closed.
	                    Socket socket = _listenSocket.accept();
	                    InputStream inputStream = socket.getInputStream();  
	                    BufferedInputStream bis = new BufferedInputStream(inputStream);  
	                    byte[] buffer = new byte[1024*10];  
	                    // Only one read is made, of at most 10 * 1024 = 10240 bytes, so only the
	                    // first chunk of the request is parsed. The unused tail stays as zero
	                    // bytes inside requestStr.
	                    bis.read(buffer);  
	                    String requestStr = new String(buffer);
	                    // Example: 'GET /?type=2&theme=abc&callback=open_bravilin HTTP/1.1' gives
	                    // 'type=2&theme=abc'. Without the callback marker the end index is -1,
	                    // substring throws, and the catch skips the request without replying.
	                    String paramsString = requestStr.substring(
	                            requestStr.indexOf("?") + 1,
	                            requestStr.indexOf("&callback=open_bravilin"));
	                    HashMap<String, String> paramsMap = getParamsMap(paramsString);  
	                    // 处理浏览器发送的请求  ， 返回数据给浏览器 JSON格式  {"msg": "success"}
	                    PrintWriter writer = new PrintWriter(socket.getOutputStream());  
	                    // The reply is sent before the jump and does not depend on whether the
	                    // jump succeeds.
	                    writer.print(getResultJson());
	                    writer.flush();  
	                    writer.close();  
	                    socket.close();  
	                    // 跳转指定页面
	                    jumpToSpecialActivity(paramsMap);  
	                } catch (Exception e) {  
	                    // A failure on one connection is only logged and the loop goes on
	                    // accepting. Only a null or closed listen socket ends it.
	                    e.printStackTrace();  
	                    // 监听socket不可用（未创建或已关闭）时结束监听
	                    if (_listenSocket == null || _listenSocket.isClosed()) {
	                        return;
	                    }
	                }  
	            }  
	  
	        }
	        private HashMap<String, String> getParamsMap(String paramsString) {  
	  
	            HashMap<String, String> paramsMap = new HashMap<String, String>();  
	  
	            // Example: 'type=1&uid=42' becomes {type=1, uid=42}. Values are not URL-decoded,
	            // and a repeated key keeps its last value. A pair without '=', or an empty query,
	            // makes paramKv[1] throw, which abandons the whole request through run's catch.
	            String[] paramsArray = paramsString.split("&");  
	            for (String params : paramsArray) {  
	                String[] paramKv = params.split("=");  
	                paramsMap.put(paramKv[0], paramKv[1]);          
	            }  
	            return paramsMap;  
	          
	        }  
	          
	        private void jumpToSpecialActivity(HashMap<String, String> paramsMap) {  
	            try {  
	                String type = paramsMap.get("type");
	        	  // A missing type does nothing. A non-numeric type throws NumberFormatException,
	        	  // which the empty catch swallows along with any failure to start an activity.
	        	  if(!StringUtils.isEmpty(type)){
	                switch (Integer.parseInt(type)) {  
	                //跳转指定人的TimeLine  
	                case Constants.TYPE_GUEST:  
	                    // Cases follow the TYPE_ constants 1 to 4. For example, type=1&uid=42
	                    // opens the guest screen for uid 42, and an empty uid does nothing.
	                    String uid = paramsMap.get("uid");
	                    if (!StringUtils.isEmpty(uid)) { 
	                        jumpToGuestActivity(_maintainServer, uid);
	                    }   
	                    break;  
	                  
	                    //跳转指定主题的页面         
	                case Constants.TYPE_THEME:  
	                    String theme = paramsMap.get("theme");
	                    if (!StringUtils.isEmpty(theme)) {  
	                        jumpToThemeActivity(_maintainServer,theme);
	                    }         
	                    break;  
	                  
	                    //跳转到创建页  
	                case Constants.TYPE_EDIT:  
	                    jumpToEdit(_maintainServer); 
	                    break;  
	                  
	                    //跳转到活动页  
	                case Constants.TYPE_ACTIVITY:  
	                    String aid = paramsMap.get("aid");
	                    if (!StringUtils.isEmpty(aid)) { 
	                        jumpToHuodongActivity(_maintainServer,aid);
	                    }
	                    break;  
	                  
	                default:  
	                    break;  
	                } 
	                }
	            } catch (Exception e) {  
	      
	            }  
	        }  
	      
	        private String getResultJson() {  
	            // Fixed reply. Its function name matches the callback marker that the parser cuts
	            // the query at.
	            return "open_bravilin({\"msg\": \"success\"});";  
	          
	          
	        }
	        
	        private void startApplication(Context context) {  
		        Intent intent = new Intent(context, AlveTiaActivity.class); 
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		        context.startActivity(intent); 
		    }
	        
	        private void jumpToGuestActivity(Context context, String uid) {  
	        	// Process running: open the screen directly. FLAG_ACTIVITY_NEW_TASK is needed
	        	// because the context is a Service, not an Activity.
	        	if(isAppActive()){ 
	        		Intent intent = new Intent(context, GuestActivity.class);
	        		Bundle bundle = new Bundle();  
	        		bundle.putString("attentionUid", uid);
	        		intent.putExtras(bundle);  
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	                context.startActivity(intent);               
	        	}else{ 
	    		    // Otherwise the app is launched by package name, carrying the uid and
	    		    // JUMP_TO_GUEST under 'jumpstatus' for the launched activity to read. If there
	    		    // is no launch intent for that package, the result is null and the
	    		    // NullPointerException is swallowed by jumpToSpecialActivity.
	    		    Intent LaunchIntent = context.getPackageManager().  
	    		    getLaunchIntentForPackage("com.lz");  
	    		    // setFlags replaces the launch intent's own flags. RESET_TASK_IF_NEEDED brings
	    		    // an existing task back to its root state.
	    		    LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);  
	                Bundle bundle = new Bundle();  
	                bundle.putString("attentionUid", uid); 
	                bundle.putInt("jumpstatus", Constants.JUMP_TO_GUEST);
	                LaunchIntent.putExtras(bundle);
	    		    context.startActivity(LaunchIntent);
	        	}	        	   
	        } 
	        
	        private void jumpToThemeActivity(Context context, String theme) { 
	        	if(isAppActive()){  
		            Intent intent = new Intent();  
		            intent.setClass(context, MorThemeActivity.class);  
		            intent.putExtra("theme", theme); 
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		            context.startActivity(intent);
	        	}else{ 
	    		    Intent LaunchIntent = context.getPackageManager().  
	    		    getLaunchIntentForPackage("com.lz");  
	    		    LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);  
	                Bundle bundle = new Bundle();  
	                bundle.putString("theme", theme); 
	                bundle.putInt("jumpstatus", Constants.JUMP_TO_THEME);
	                LaunchIntent.putExtras(bundle);
	    		    context.startActivity(LaunchIntent);
	        	}	        	  
	        } 
	        
	        private void jumpToEdit(Context context) {  
	        	if(isAppActive()){  
		            Intent intent = new Intent(context, MainActivity.class);  
		            Bundle bundle = new Bundle();  
		            // Unlike the other jumps, this one passes its code under 'jump' together with
		            // a 'service' flag, in both the direct path and the launch path.
		            bundle.putBoolean("service", true);
		            bundle.putInt("jump", Constants.JUMP_TO_ACTIVITY);
		            intent.putExtras(bundle);  
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		            context.startActivity(intent);
	        	} else{ 
	    		    Intent LaunchIntent = context.getPackageManager().  
	    		    getLaunchIntentForPackage("com.lz");  
	    		    LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);  
	                Bundle bundle = new Bundle();
	                bundle.putBoolean("service", true);
	                bundle.putInt("jump", Constants.JUMP_TO_ACTIVITY); 
	                LaunchIntent.putExtras(bundle);
	    		    context.startActivity(LaunchIntent);
	        	} 
	        }
	        
	        private void jumpToHuodongActivity(Context context, String activityid) { 
	        	// Takes the same two paths as the other jumps and carries the id under
	        	// 'activityid'.
	        	if(isAppActive()){  
		            Intent intent = new Intent();  
		            intent.setClass(context, HuoDongDetailActivity.class);  
		            intent.putExtra("activityid", activityid); 
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		            context.startActivity(intent);
	        	}else{ 
	    		    Intent LaunchIntent = context.getPackageManager().  
	    		    getLaunchIntentForPackage("com.lz");  
	    		    LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);  
	                Bundle bundle = new Bundle();  
	                bundle.putString("activityid", activityid); 
	                bundle.putInt("jumpstatus", Constants.JUMP_TO_ACTIVITY);
	                LaunchIntent.putExtras(bundle);
	    		    context.startActivity(LaunchIntent);
	        	}	        	  
	        } 
	    }
}
