/*
 * A ListView that passes every attached child to a per-child hook after each layout pass; the
 * hook's body is empty, so layout is unchanged.
 */
package com.lz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PreferenceListView extends ListView {
    
    public PreferenceListView(Context context) {
        super(context);
    }
    
    public PreferenceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        
        // getChildCount counts only attached rows, so only on-screen rows reach the hook.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            applyThemeForChild(getChildAt(i));
        }
    }

    private void applyThemeForChild(View child) {
    	
    }
}
