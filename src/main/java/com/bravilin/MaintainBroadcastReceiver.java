/*
 * Starts JumpMaintainService on any broadcast it receives, unless that service is already running.
 * It acts only when the receiving package has the expected hard-coded name. It finds the service
 * by its fully qualified class name among the running services.
 */
package com.bravilin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MaintainBroadcastReceiver extends BroadcastReceiver {  
	  
    @Override  
    public void onReceive(Context context, Intent intent) {  
        if (context.getPackageName().equals("com.lz")) {  
            boolean isLocalServiceRunning = false;  
            ActivityManager arm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
            // Integer.MAX_VALUE asks for the whole list of running services, not only the first
            // few.
            int count = Integer.MAX_VALUE;  
              
            for (ActivityManager.RunningServiceInfo services : arm.getRunningServices(count)) {              
                if ("com.bravilin.JumpMaintainService".equals(services.service.getClassName())) {  
                    isLocalServiceRunning = true;       
                }           
            }           
            if (!isLocalServiceRunning) {
                context.startService(new Intent(context, JumpMaintainService.class));
            }  
        }  
    }  
}
