/*
 * Shows the poster template thumbnails in a GridView. The item count and each item come from the
 * static `PosterModel.posterDemoImage` array. Each cell is sized from `PosterModel.width` and
 * `PosterModel.height`, so `PosterModel.onCreate` sets those before it attaches this adapter.
 */
package com.lz.pintu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lz.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class GridViewAdapter extends BaseAdapter {
    String path;
	private Context context;
    private LinearLayout[] imageViewLayout;
    private ImageView[] imageViews;
    private Bitmap[] bitmaps;
    private GridView gridView;

    public GridViewAdapter(Context context, GridView gridView) {
        this.context = context;
        this.gridView = gridView;
        // Sixteen slots, one for each entry in `PosterModel.posterDemoImage`.
        imageViewLayout = new LinearLayout[16];
        imageViews = new ImageView[16];
        bitmaps = new Bitmap[16];
    }

    public int getCount() {
        return PosterModel.posterDemoImage.length;
    }

    public Object getItem(int position) {
        return PosterModel.posterDemoImage[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies one byte per `read` call until `read` returns -1 at end of stream, then returns
     * everything read; the input stream is left open.
     */
    private byte[] InputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        while ((ch = is.read()) != -1) {
            bytestream.write(ch);
        }
        byte imgdata[] = bytestream.toByteArray();
        bytestream.close();
        return imgdata;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call rather than reusing `convertView`, so each cell
        // gets fresh layout params and padding.
        View view = LayoutInflater.from(context).inflate(R.layout.imageitem_poster, null);
        // Static sizes from `PosterModel`; they stay 0 until its `onCreate` has run.
        view.setLayoutParams(new GridView.LayoutParams(PosterModel.width, PosterModel.height));
        view.setPadding(20, 20, 20, 20);
        // The cell's view id equals its grid position.
        view.setId(position);
        ImageView photo = (ImageView) view.findViewById(R.id.poster_photo);
        photo.setImageResource(PosterModel.posterDemoImage[position]);
        return view;
    }

    public void recyleAll() {
    }
}
