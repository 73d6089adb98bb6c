/*
 * Hosts two tabs, the media view and the file list, and starts on the one chosen by the static
 * initialTab, where 1 means files and any other value means media. While it is alive, the static
 * handler holds a TabSwitchHandler so other screens can switch tabs by message; onDestroy sets it
 * back to null.
 */
package com.lz.imageview;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.lz.R;

@SuppressWarnings("deprecation")
public class LocalSwitchHost extends TabActivity {

    TabHost tabHost;
    TabWidget tabWidget;
    /**
     * The tab the handler believes is shown; only onCreate and the handler write it.
     */
    int currentTab = 0;

    /**
     * Read once in onCreate, so it must be set before this activity starts.
     */
    public static int initialTab = 0;
    public static Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_switch_only_tab);

        handler = new TabSwitchHandler();

        tabHost = getTabHost();
        tabWidget = tabHost.getTabWidget();
        tabHost.getTabWidget().setOrientation(LinearLayout.HORIZONTAL);

        currentTab = initialTab;

        tabHost.addTab(tabHost.newTabSpec("media")
                .setIndicator("Media View")
                .setContent(new Intent(this, LocalFolderActive.class)));

        tabHost.addTab(tabHost.newTabSpec("files")
                .setIndicator("Files View")
                .setContent(new Intent(this, LocalListActive.class)));

        tabHost.setCurrentTabByTag(currentTab == 1 ? "files" : "media");
    }

    @Override
    protected void onDestroy() {
        // Cleared so that senders see null once the tabs are gone.
        handler = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    class TabSwitchHandler extends Handler {

        public TabSwitchHandler() {
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // what 1 selects files and 0 selects media, each only when that tab is not already
            // current; other codes are ignored.
            switch (msg.what) {
                case 1:
                    if (currentTab != 1) {
                        currentTab = 1;
                        tabHost.setCurrentTabByTag("files");
                    }
                    break;
                case 0:
                    if (currentTab != 0) {
                        currentTab = 0;
                        tabHost.setCurrentTabByTag("media");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
