/*
 * Shows the about screen: the title is set from a string resource, the back button finishes the
 * activity, and the app version from PhoneInfoUtils is displayed with a "V" prefix.
 */
package com.bravilin.ui.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lz.R;
import com.bravilin.BaseActivity;
import com.bravilin.ui.activity.magazine.classic.PhoneInfoUtils;

public class AboutActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.about_alvetia));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.app_version)).setText("V" + PhoneInfoUtils.getAppVersion(this));
    }
}
