/*
 * Launch screen that checks free memory and then routes the user to a welcome flow or straight to
 * the main screen. When memory is low it shows a warning dialog and closes itself two seconds
 * later. Otherwise it waits one second and compares the app's version name with the one saved in
 * default shared preferences. On a mismatch it clears cached .tmp files, marks DownloadDatabase as
 * initialized and saves the new version before opening WelcomeActivity. Any launch extras are
 * copied to the activity it starts, and it finishes itself right after.
 */
package com.lz;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravilin.ui.MainActivity;
import com.lz.alvetia.WelcomeActivity;
import com.lz.imageview.download.DownloadDatabase;

import java.io.File;

/**
 * The activity of welcoming page
 * 
 * 
 */
public class AlveTiaActivity extends Activity {
    public static boolean isLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The limit is 8 * 1024 * 1024 = 8,388,608 bytes, compared with the system-wide free
        // memory from getAvailMemory, not this process's own usage.
        if (getAvailMemory() < 1024 * 1024 * 8) {
            new AlertDialog.Builder(this).setMessage("系统内存不足,无法运行ez Share").setTitle(
                    R.string.save_setting_hint).create().show();
            // The sleep runs off the UI thread so the dialog stays visible for about two seconds;
            // an interrupt is ignored and only shortens the wait before finish() runs.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {

                    }
                    finish();
                }
            });
            thread.start();
        } else {
            // The Handler is bound to the looper of the thread running onCreate, the UI thread, so
            // the routing below runs there after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ComponentName comp = new ComponentName(AlveTiaActivity.this, getClass());
                    PackageInfo pinfo = null;
                    try {
                        pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String versionName = pinfo.versionName;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlveTiaActivity.this);
                    // Any difference between the saved and current version name, as after an
                    // update, takes this branch; the saved value is then overwritten, so the next
                    // launch goes to MainActivity.
                    if (!prefs.getString("version", "").equals(versionName)) {
                        deleteTemp(EZApplication.cacheDir.getPath());
                        DownloadDatabase.initialized = true;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("version", versionName);
                        // commit() writes synchronously, so the new version is stored before the
                        // next activity starts.
                        editor.commit();
                        Intent intent = new Intent(AlveTiaActivity.this, WelcomeActivity.class);
                        // Hands a deep link's or push's extras on; WelcomeActivity passes them to MainActivity.
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        intent.putExtra("webpage", "welcome");
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(AlveTiaActivity.this, MainActivity.class);
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Memory the system has available, in bytes.
     */
    private long getAvailMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem;
    }

    /**
     * Deletes only files directly inside path whose names end in .tmp in any letter case.
     * Subdirectories are not searched. A path that is not a readable directory gives a null list
     * and deletes nothing, and failed deletes are ignored.
     */
    private void deleteTemp(String path) {
        File file = new File(path);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        String filename = f.getName();
                        if (filename.toLowerCase().endsWith(".tmp")) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }
}
