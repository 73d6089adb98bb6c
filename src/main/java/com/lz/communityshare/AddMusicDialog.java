/*
 * Shows a dialog for choosing background music: an edit field prefilled with the bgmusic
 * constructor argument, a button that opens the system content chooser for MP3 audio, and OK and
 * cancel buttons. The chooser result goes to the host activity under FILECHOOSER_RESULTCODE, not
 * to this dialog, so setText is how a picked value gets into the field. OK passes the field's text
 * to the registered MusicCallBack and then closes the dialog.
 */
package com.lz.communityshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lz.R;

import java.io.File;

public class AddMusicDialog extends Dialog {

    String filePath = "", url = "";
    File apkFile;
    Context context;
    EditText musicText;
    Button choose;
    Button ok;
    Button cancel;
    MusicCallBack callBack;
    String bgMusic;
    /**
     * Request code sent with the chooser intent; the host activity receives it back with the
     * chooser's result.
     */
    private static final int FILECHOOSER_RESULTCODE = 201;

    public AddMusicDialog(Context context, String bgmusic) {
        super(context, R.style.ContentOverlay);
        this.context = context;
        this.bgMusic = bgmusic;
    }

    /**
     * musicText is assigned only in onCreate, so calling this before the dialog has been created
     * throws a NullPointerException.
     */
    public void setText(String text) {
        musicText.setText(text);
    }

    public void setCallBack(MusicCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_add_music);
        choose = (Button) findViewById(R.id.share_music_local);
        ok = (Button) findViewById(R.id.share_music_ok);
        cancel = (Button) findViewById(R.id.share_music_cancel);
        musicText = (EditText) findViewById(R.id.share_music_edit);
        musicText.setText(bgMusic);
        choose.setOnClickListener(listener);
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_music_local:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/mp3");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    ((Activity) context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
                    break;
                case R.id.share_music_ok:
                    // With no callback registered, OK only closes the dialog and the edited text
                    // is dropped.
                    if (callBack != null) {
                        callBack.callBack(musicText.getText().toString());
                    }
                    dismiss();
                    break;
                case R.id.share_music_cancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
