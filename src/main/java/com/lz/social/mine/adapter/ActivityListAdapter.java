/*
 * Binds a list of ActivityInfo records to rows that each show a cover image, subject, participant
 * count and status. Tapping a row's image opens HuoDongDetailActivity with that item's id. Rows
 * are sized to the screen width at a 16:9 ratio and reuse their child views through a holder kept
 * in the row's tag. Images go through the shared ImageLoader singleton with one set of display
 * options built in the constructor. setActivities only swaps the list reference, so the caller has
 * to notify the adapter before the list redraws.
 */
package com.lz.social.mine.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.ActivityInfo;
import com.bravilin.ui.activity.huodong.HuoDongDetailActivity;
import com.bravilin.util.MainUtils;
import com.bravilin.view.RoundAngleImageView;

import java.util.List;

public class ActivityListAdapter extends BaseAdapter {
    private List<ActivityInfo> activities;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private Context context;

    public ActivityListAdapter(Context context, List<ActivityInfo> activities) {
        this.context = context;
        this.activities = activities;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        // The same placeholder is used while loading, for an empty URI and on failure. Images are
        // cached in memory and on disk and decoded as RGB_565, which takes two bytes per pixel
        // instead of four. IN_SAMPLE_INT downsamples by an integer factor.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_loadimg)
                .showImageForEmptyUri(R.drawable.default_loadimg).showImageOnFail(R.drawable.default_loadimg).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    public ActivityInfo getActivity(int position) {
        return activities.get(position);
    }

    /**
     * Replaces the reference without calling notifyDataSetChanged.
     */
    public void setActivities(List<ActivityInfo> list) {
        this.activities = list;
    }

    public int getCount() {
        return activities.size();
    }

    public Object getItem(int position) {
        return this.getActivity(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ActivityViewHolder holder;
        if (convertView == null) {
            holder = new ActivityViewHolder();
            convertView = inflater.inflate(R.layout.act_item, null);
            // The row height is derived from the screen width with integer division. For example,
            // a wWidth of 1080 gives 1080 * 9 / 16 = 607. Padding values are raw pixels.
            convertView.setLayoutParams(new AbsListView.LayoutParams(MainUtils.wWidth, MainUtils.wWidth * 9 / 16));
            convertView.setPadding(16, 9, 16, 9);
            holder.image = (RoundAngleImageView) convertView.findViewById(R.id.image_view);
            holder.subject = (TextView) convertView.findViewById(R.id.subject);
            holder.total = (TextView) convertView.findViewById(R.id.total);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ActivityViewHolder) convertView.getTag();
        }
        // Each field is read again through getActivity(position) from whatever list the adapter
        // holds at bind time.
        holder.subject.setText(this.getActivity(position).subject);
        holder.total.setText(this.getActivity(position).joinCount + "人参与");
        holder.status.setText(this.getActivity(position).status);
        this.imageLoader.displayImage(this.getActivity(position).imageUrl, holder.image, this.displayOptions);
        // A fresh listener is set on every bind, so a recycled row opens the item now at its
        // position rather than the one it showed before.
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActivityListAdapter.this.context, HuoDongDetailActivity.class);
                // The item is looked up when the click happens, so after setActivities the id
                // comes from the new list at that index.
                intent.putExtra("activityid", ActivityListAdapter.this.getActivity(position).id);
                ActivityListAdapter.this.context.startActivity(intent);
            }
        });
        return convertView;
    }

    private class ActivityViewHolder {
        RoundAngleImageView image;
        TextView subject;
        TextView total;
        TextView status;
    }

}
