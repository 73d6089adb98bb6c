// Stand-in for the Aviary photo editor SDK: the editor screen hands the input picture back unchanged.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same URI and extras back (callers read e.g. "position"), marked as not changed.
        Intent result = new Intent().setData(getIntent().getData());
        if (getIntent().getExtras() != null)
            result.putExtras(getIntent().getExtras());
        result.putExtra("bitmap-changed", false);
        setResult(RESULT_OK, result);
        finish();
    }
}
