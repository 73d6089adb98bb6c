/*
 * Shows the dialog_imageloading layout in a dialog themed with ImageloadingDialogStyle, setting
 * the content view when the dialog is created.
 */
package com.lz.social.mine;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.lz.R;

public class ImageLoadingDialog extends Dialog {

    public ImageLoadingDialog(Context context) {
        super(context, R.style.ImageloadingDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_imageloading);
    }

}
