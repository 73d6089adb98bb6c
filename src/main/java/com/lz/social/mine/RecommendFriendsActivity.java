/*
 * Lists recommended users page by page and lets the user follow the ticked ones before returning
 * control to MainActivity. Pages are fetched on background threads by loadRecommendFriends. It
 * appends results to the shared friends list on the UI thread and either builds the
 * RecommendAdapter (first page) or refreshes it. Pull-to-load-more calls that same method, while
 * pull-to-refresh only re-notifies the adapter through RecommendHandler. Each entry's checked flag
 * is the inverse of its checkbox: false means ticked and selected for following. The Next button
 * joins the ticked user ids and posts them before finishing.
 */
package com.lz.social.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.R;
import com.lz.social.model.RecomFriend;
import com.lz.social.square.PullDownView;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.BaseActivity;
import com.bravilin.network.HttpRequest;
import com.bravilin.network.HttpUtil;
import com.bravilin.network.ImageLoader;
import com.bravilin.ui.MainActivity;
import com.bravilin.view.CircularImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Registers itself as the PullDownView listener in onCreate, so the list's pull gestures call
 * onRefresh and onMore.
 */
@SuppressLint("WrongViewCast") public class RecommendFriendsActivity extends BaseActivity implements PullDownView.OnPullDownListener {
        ListView listView;
        RecommendAdapter adapter;
        Button nextButton;
        /**
         * Created in onCreate on the main thread, so its messages are handled there; onRefresh
         * relies on it being set.
         */
        RecommendHandler handler;
        private PullDownView pullDownView;
        /**
         * The same list instance is handed to RecommendAdapter, so appending here and calling
         * notifyDataSetChanged is enough to show new rows. Entries are only added inside the
         * UI-thread runnable of loadRecommendFriends; rows change only their checked flags.
         */
        ArrayList<RecomFriend> friends = new ArrayList<RecomFriend>();
        /**
         * Number of the last page requested, with 0 meaning nothing loaded yet. It is incremented
         * before each request and rolled back when the request yields nothing or fails, so the
         * next attempt asks for the same page again.
         */
        int page = 0;

        /**
         * Pull-to-refresh does not refetch anything: it ends the refresh indicator and sends
         * message 8, which RecommendHandler turns into notifyDataSetChanged on the main thread.
         */
        @Override
        public void onRefresh() {
                new Thread(new Runnable() {
                        public void run() {
                                 pullDownView.notifyDidRefresh();
                                 handler.obtainMessage(8).sendToTarget();
                        }
                }).start();
        }

        /**
         * Runs on a new thread because loadRecommendFriends makes a blocking network call; it
         * waits two seconds, ends the load-more indicator, then requests the next page.
         */
        @Override
        public void onMore() {
                new Thread(new Runnable() {
                        public void run() {
                                try {
                                        Thread.sleep(2000);
                                } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                }
                                pullDownView.notifyDidMore();
                                
                                loadRecommendFriends();
                        }
                }).start();
        }

        /**
         * Must be called off the main thread, since the HTTP request blocks. Example: with page at
         * 2, page becomes 3 and the request carries page=3. If it returns null or an empty list,
         * page drops back to 2 and nothing changes on screen.
         */
        public void loadRecommendFriends() {
                try {
                        HttpRequest httpRequest = new HttpRequest();
                        page += 1;
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("page", String.valueOf(page));
                        final ArrayList<RecomFriend> loaded = httpRequest.getMineUserRecommendFirendsFromURL(map,this);
                        if (loaded == null || loaded.size() == 0) {
                                page--;
                                return;
                        }
                        // The list and views are only touched on the UI thread. page is read when
                        // this runnable runs, so page 1 triggers the one-time adapter setup and
                        // any later page only refreshes the existing adapter.
                        this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                        for (int i = 0; i < loaded.size(); i++) {
                                                friends.add(loaded.get(i));
                                        }
                                        if (page == 1) {
                                                // Same first-page setup as message 0 of
                                                // RecommendHandler.
                                                adapter = new RecommendAdapter(
                                                                RecommendFriendsActivity.this,
                                                                listView, friends);
                                                listView.setAdapter(adapter);
                                                pullDownView.enableAutoFetchMore(false, 1);
                                                pullDownView.showFooter();
                                                pullDownView.showHeader();
                                        } else if (page > 1) {
                                              adapter.notifyDataSetChanged();
                                        }
                                }
                        });
                } catch (JSONException e1) {
                        // A JSON failure also undoes the increment; the page > 0 check keeps page
                        // from going below zero.
                        if (page > 0) {
                                page--;
                        }
                        e1.printStackTrace();
                }
        }

       
        @Override
        protected void onCreate(Bundle arg0) {
                super.onCreate(arg0);
                setContentView(R.layout.bravilin_recommendfriends_view);
                handler = new RecommendHandler();
        
                // The first page is fetched in the background at once. Its UI runnable is queued
                // on the main thread, so it cannot run before this method has assigned
                // pullDownView and listView below.
                new Thread(new LoadFriendsRunnable()).start();
                pullDownView = (PullDownView) findViewById(R.id.recommendfriends_list);
                pullDownView.setOnPullDownListener(this);
                listView = pullDownView.getListView();
                listView.setDividerHeight(0);
                nextButton = (Button) this.findViewById(R.id.next);
                nextButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Collects the ids of entries whose checked flag is false, which
                                // is the ticked state of their checkbox. Example: entries A
                                // (false), B (true) and C (false) give the string A,C.
                                String userIds = "";
                                for (int i = 0; i < friends.size(); i++) {
                                        if (!friends.get(i).checked) {
                                                String userId = friends.get(i).userId;
                                                if (!userIds.isEmpty()) {
                                                        userIds += ",";
                                                }
                                                userIds += userId;
                                        }
                                }

                                // With at least one id, the follow request is sent on a background
                                // thread and the screen exits only after it returns without a
                                // JSONException; with none, the exit path runs at once.
                                if (!userIds.isEmpty()) {
                                        final String _userIds = userIds;
                                        new Thread(new Runnable() {
                                                public void run() {

                                                        HashMap<String, String> params = new HashMap<String, String>();
                                                        params.put("userids",
                                                                        _userIds);

                                                        HttpRequest httpRequest = new HttpRequest();
                                                        try {
                                                                httpRequest
                                                                                .addMineFocusToURL(
                                                                                                params,
                                                                                                RecommendFriendsActivity.this);
                                                                // Leaving requires MainActivity's handler; if it is
                                                                // null this activity stays open. Otherwise the
                                                                // new_register flag is cleared, this screen finishes
                                                                // and message 11 is sent to MainActivity.
                                                                if (MainActivity.instance
                                                                                .getHandler() != null) {
                                                                        if (HttpUtil
                                                                                        .getInstance().new_register) {
                                                                                HttpUtil.getInstance().new_register = false;
                                                                        }
                                                                        RecommendFriendsActivity.this.finish();
                                                                        MainActivity.instance
                                                                                        .getHandler()
                                                                                        .sendEmptyMessage(
                                                                                                        11);

                                                                }
                                                        } catch (JSONException e1) {
                                                                e1.printStackTrace();
                                                        }
                                                }
                                        }).start();

                                } else {
                                        // Same exit path as after a follow request, without
                                        // contacting the server.
                                        if (MainActivity.instance.getHandler() != null) {
                                                if (HttpUtil.getInstance().new_register) {
                                                        HttpUtil.getInstance().new_register = false;
                                                }
                                                RecommendFriendsActivity.this.finish();
                                                MainActivity.instance
                                                                .getHandler()
                                                                .sendEmptyMessage(
                                                                                11);
                                        }
                                }
                        }
                });

        }


        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

     
        /**
         * Renders one row per RecomFriend from the list passed in, which is the activity's own
         * friends list, so index positions match between the two.
         */
        class RecommendAdapter extends BaseAdapter {
                Context context;
                ArrayList<RecomFriend> friends;
                ListView listView;
                ImageLoader imageLoader;
                /**
                 * These fields hold only the views of the most recently built row; each getView
                 * call overwrites them.
                 */
                TextView nickView;
                TextView msgView;
                CheckBox checkBox;

                public RecommendAdapter(Context context, ListView listView,
                                ArrayList<RecomFriend> friends) {
                        this.context = context;
                        this.listView = listView;
                        this.friends = friends;
                        this.imageLoader = new ImageLoader();
                }

                @Override
                public int getCount() {
                        return friends.size();
                }

                @Override
                public Object getItem(int position) {
                        return friends.get(position);
                }

                @Override
                public long getItemId(int position) {
                        return position;
                }

                /**
                 * Inflates a new row on every call instead of reusing convertView, and returns
                 * null for a null entry.
                 */
                @Override
                public View getView(int position, View convertView,
                                ViewGroup parent) {
                        View view = null;
                        final int itemPosition = position;

                        if (friends.get(position) == null) {
                                return view;
                        }

                        final String userId = friends.get(position).userId;
                        final String nick = friends.get(position).nick;
                        // The suffix becomes part of the URL, which also serves as the ImageView
                        // tag and the loader key, so the callback can find the row by the same
                        // string.
                        String avatar = friends.get(position).avatar + "?imageView2/3/w/45/h/45";
                        int from_type = friends.get(position).fromType;
                        String msg = friends.get(position).msg;
                        

                        LayoutInflater inflater = LayoutInflater.from(context);
                        view = inflater.inflate(R.layout.recommend_line, null);

                        nickView = (TextView) view.findViewById(R.id.nick);
                        nickView.setText(nick);
                        
                        msgView = (TextView) view.findViewById(R.id.msg);
                        // fromType 10, 20 and 30 pick a prefix from string resources to put before
                        // msg. Any other value shows the bravilin_id label followed by the user id
                        // instead.
                        if (from_type == 10) {
                          msgView.setText(context.getResources().getString(R.string.from_weixin) + msg);
                        } else if (from_type == 20) {
                          msgView.setText(context.getResources().getString(R.string.from_sina) + msg);
                        } else if (from_type == 30) {
                          msgView.setText(context.getResources().getString(R.string.from_qq) + msg);
                        } else {
                          msgView.setText(context.getResources().getString(R.string.bravilin_id) + userId);
                        }
                        
                        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                        // The box is ticked when checked is false; it is set before the listener
                        // is attached, so this initial state is not written back to the entry.
                        checkBox.setChecked(!friends.get(position).checked);
                        checkBox
                                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                                @Override
                                                public void onCheckedChanged(
                                                                CompoundButton buttonView,
                                                                boolean isChecked) {
                                                        // Stores the inverse of the tick, keeping the flag
                                                        // the Next button reads in step with the box;
                                                        // itemPosition is the final copy the listener needs.
                                                        friends.get(itemPosition).checked = !isChecked;
                                                }
                                        });
                        
                        // this account's checkbox is fixed and can't be toggled
                        if ("1000000"
                                        .equalsIgnoreCase(userId)) {
                                // Marking this entry checked (unticked) keeps its id out of the
                                // follow request.
                                friends.get(position).checked = true;
                                checkBox.setChecked(false);
                                checkBox.setClickable(false);
                        }

                        // The tag lets the asynchronous callback find this ImageView again by URL.
                        final CircularImage imageView = (CircularImage) view.findViewById(R.id.avatar);
                        imageView.setTag(avatar);
                        // A non-null return is used directly; otherwise the face placeholder is
                        // shown and the callback below is left to set the image.
                        Drawable cachedImage = this.imageLoader
                                        .loadDrawable(
                                                        this.context,
                                                        avatar,
                                                        new ImageLoader.ImageCallback() {

                                                                @Override
                                                                public void imageLoaded(
                                                                                Drawable imageDrawable,
                                                                                String imageUrl) {
                                                                        // The row is looked up by tag rather than captured.
                                                                        // A row no longer attached to the list yields null
                                                                        // and is skipped, as is a null drawable.
                                                                        ImageView imageViewByTag = (ImageView) listView
                                                                                        .findViewWithTag(imageUrl);
                                                                        Log.i("test",
                                                                                        "Drawable cachedImage = asyncImageLoader.loadDrawable( )-->");
                                                                        if (imageViewByTag != null
                                                                                        && imageDrawable != null) {
                                                                                imageViewByTag
                                                                                                .setImageDrawable(imageDrawable);
                                                                        }
                                                                }
                                                        });
                        if (cachedImage == null) {
                                imageView
                                                .setImageResource(R.drawable.face);
                        } else {
                                imageView.setImageDrawable(cachedImage);
                        }
                        
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the avatar does nothing for the logged-in user's own id.
                                // For anyone else, the UserProfileHandler constructor is called
                                // with that id, and the instance is not kept.
                                if (!HttpUtil.getInstance().isUserLoginId(userId)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("userid", userId);
                                    new UserProfileHandler(context, bundle, userId);
                                }
                            }
                        });
                        
                        return view;
                }

        }

       
        /**
         * Message 0 performs the same first-page adapter setup as loadRecommendFriends; 1 and 8
         * only refresh the adapter. Within this activity only message 8 is sent, from onRefresh.
         */
        public class RecommendHandler extends Handler {

                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case 0:
                                adapter = new RecommendAdapter(
                                                RecommendFriendsActivity.this,
                                                listView, friends);
                                listView.setAdapter(adapter);
                                pullDownView.enableAutoFetchMore(false, 1);
                                pullDownView.showFooter();
                                pullDownView.showHeader();
                                break;
                        case 1:
                                adapter.notifyDataSetChanged();
                                break;
                        case 8:
                                adapter.notifyDataSetChanged();
                                break;
                        default:
                                break;
                        }
                }

        }

     
        /**
         * Wraps the first-page load so onCreate can run it on its own thread.
         */
        class LoadFriendsRunnable implements Runnable {

                @Override
                public void run() {
                        loadRecommendFriends();
                }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // When hosted inside a parent activity, key handling is passed to the parent.
                if (getParent() != null) {
                        return getParent().onKeyDown(keyCode, event);
                } else {
                        return super.onKeyDown(keyCode, event);
                }

        }
}
