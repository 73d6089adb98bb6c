/*
 * Builds an Android share intent for one or more files, asks the package manager which activities
 * accept it, and lists them in a grid popup; tapping an entry starts that activity with a copy of
 * the intent. showPopup drives the flow: queryShareTargets fills the shared shareIntent field, and
 * the popup's click listener later reads that field. The click listener also adds optional text
 * and records the chosen app's uid in selectedUid. A Handler closes the popup half a second after
 * any tap, whether or not the launch worked.
 */
package com.lz.imageview.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.R;
import com.lz.imageview.ActionPopupBase;
import com.lz.imageview.ImageUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    /**
     * The single-file constructor adds to this default list, while the list constructors replace
     * it with the caller's list. Its size decides between ACTION_SEND and ACTION_SEND_MULTIPLE.
     */
    ArrayList<File> files = new ArrayList<File>();
    int selectedPosition = -1;
    /**
     * 0 gives a two-column grid and 1 a three-column grid; any other value keeps the GridView's
     * own column setting.
     */
    int columnMode = 0;
    /**
     * showPopup resets this to -1 and a tap sets it to the chosen target's uid, so -1 means
     * nothing has been picked from the current popup.
     */
    int selectedUid = -1;
    /**
     * Attached as EXTRA_TEXT only when non-empty, so the default "" adds no text extra.
     */
    String shareText = "";
    boolean appendSignature = false;
    String mimeType = "image/*";
    /**
     * Message 0 dismisses progressDialog if it exists, message 1 dismisses popup, and any other
     * value is ignored.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            }
            case 1: {
                // Message 1 is only sent from the popup's click listener, so popup has been
                // assigned by then.
                popup.dismiss();
                break;
            }
            default: {
                break;
            }
            }
        }
    };
    Context context;
    Intent shareIntent;
    ProgressDialog progressDialog;
    SharePopup popup;

    public ShareHelper(Context context, File f, int type) {
        this.context = context;
        files.add(f);
        this.columnMode = type;
    }

    public ShareHelper(Context context, ArrayList<File> files, int type) {
        this.context = context;
        this.files = files;
        this.columnMode = type;
    }

    public ShareHelper(Context context, ArrayList<File> files, String mimeType,
            int type) {
        this.context = context;
        this.files = files;
        this.mimeType = mimeType;
        this.columnMode = type;
    }

    /**
     * Builds shareIntent as a side effect and returns one entry per resolved activity, minus the
     * filtered case below; the caller relies on shareIntent being set afterwards.
     */
    private List<ShareTarget> queryShareTargets() {
        Uri pathUri = null;
        // An empty list also takes the else branch and yields ACTION_SEND_MULTIPLE with an empty
        // URI list.
        if (files.size() == 1) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            if (mimeType.equals("image/*")) {
                pathUri = ImageUtils2.getImageContentUri((Activity) context, files.get(0)
                        .getPath());
            } else if (files.get(0).getPath().startsWith("file://")) {
                pathUri = Uri.parse(files.get(0).getPath());
            } else {
                pathUri = Uri.parse("file://" + files.get(0).getPath());
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, pathUri);
        } else {
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);// 发送多张图片
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < files.size(); i++) {
                if (mimeType.equals("image/*")) {
                    pathUri = ImageUtils2.getImageContentUri((Activity) context, files.get(i)
                            .getPath());
                } else {
                    if (files.get(0).getPath().startsWith("file://")) {
                        pathUri = Uri.parse(files.get(i).getPath());
                    } else {
                        pathUri = Uri.parse("file://" + files.get(i).getPath());
                    }
                }
                uris.add(pathUri);
            }
            // Same EXTRA_STREAM key as the single case, but here it holds an ArrayList of Uris, as
            // ACTION_SEND_MULTIPLE receivers expect.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType(mimeType);
        // Lets the receiving app read content URIs returned by the image lookup.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm
                .queryIntentActivities(shareIntent, 0);
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        for (int i = 0; i < resInfos.size(); i++) {
            ResolveInfo resInfo = resInfos.get(i);
            // the WeChat timeline target is skipped when sharing more than 9 files
            if (files.size() > 9
                    && resInfo.activityInfo.packageName.toLowerCase().contains(
                            "tencent")
                    && resInfo.activityInfo.name.toLowerCase().contains(
                            "sharetotimelineui")) {
                continue;
            }
            ShareTarget target = new ShareTarget();
            target.setIcon(resInfo.loadIcon(pm));
            target.setLabel(resInfo.loadLabel(pm).toString());
            target.setPackageName(resInfo.activityInfo.packageName);
            target.setClassName(resInfo.activityInfo.name);
            // Stored so a tap can report which app was chosen through selectedUid.
            target.setUid(resInfo.activityInfo.applicationInfo.uid);
            targets.add(target);
        }
        return targets;
    }

    /**
     * Targets are queried again on every call, so the list and shareIntent match the current files
     * and mimeType.
     */
    public void showPopup(View view) {
        selectedUid = -1;
        List<ShareTarget> targets = queryShareTargets();
        popup = new SharePopup(view);
        popup.targets = targets;
        // Must run after targets is assigned, because the adapter built in onCreate reads that
        // list for its count and items.
        popup.onCreate();
        popup.showInCenter(0, 0);

    }

    class SharePopup extends ActionPopupBase {
        public List<ShareTarget> targets;
        GridAdapter adapter;
        GridView gridView;

        public SharePopup(View anchor) {
            super(anchor);
        }

        @Override
        public void onCreate() {
            LayoutInflater inflater = (LayoutInflater) anchor.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup root = (ViewGroup) inflater.inflate(
                    R.layout.share_popuwindow, null);

            gridView = (GridView) root.findViewById(R.id.share_popu);
            gridView.setSelector(new ColorDrawable(Color.rgb(7, 135, 184)));
            // Applies the mode passed to the constructor; see columnMode.
            if (columnMode == 0) {
                gridView.setNumColumns(2);
            } else if (columnMode == 1) {
                gridView.setNumColumns(3);
            }
            gridView.setVerticalScrollBarEnabled(false);
            this.setContentView(root);
            adapter = new GridAdapter(anchor.getContext());
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int pos,
                        long id) {
                    try {

                        ShareTarget target = targets.get(pos);
                        // The text extra is written into the shared shareIntent, so it stays on
                        // that intent for later taps in the same popup.
                        if (!TextUtils.isEmpty(shareText)) {
                            // The suffix is added only when appendSignature is set and the
                            // target's package name contains the given substring in any case.
                            if (appendSignature
                                    && target.getPackageName()
                                            .toLowerCase().contains("sina")) {
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT, shareText
                                                + "@PhotoBox");
                            } else {
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            }

                        }
                        selectedUid = target.getUid();
                        // The copy takes the explicit component, so the shared shareIntent never
                        // gets a fixed target and the next tap can pick a different app.
                        Intent i = new Intent(shareIntent);
                        i.setComponent(new ComponentName(target
                                .getPackageName(), target.getClassName()));
                        context.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Sends message 1 with a 500 ms delay, which closes the popup after the
                        // launch attempt.
                        dismissHandler.sendMessageDelayed(
                                dismissHandler.obtainMessage(1), 500);
                    }

                }
            });
        }

        /**
         * Reads the enclosing popup's targets field directly, so every position maps one to one
         * onto that list.
         */
        class GridAdapter extends BaseAdapter {
            private LayoutInflater inflater;

            public GridAdapter(Context context) {
                inflater = LayoutInflater.from(context);

            }

            @Override
            public int getCount() {
                return targets.size();
            }

            @Override
            public Object getItem(int position) {
                return targets.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is the position itself; nothing else identifies a row.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused, and its title and icon are reset from the target
                // at this position every time.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.share_popuwindow_item,
                            null);
                }
                TextView tv = ((TextView) convertView.findViewById(R.id.app_title));
                ImageView img = ((ImageView) convertView
                        .findViewById(R.id.app_icon));
                ShareTarget target = targets.get(position);
                tv.setText(target.getLabel());
                img.setImageDrawable(target.getIcon());
                return convertView;
            }

        }
    }

    /**
     * Holds the icon, label, component names and uid that queryShareTargets copies from each
     * ResolveInfo; the grid shows icon and label, and a tap uses the names and uid.
     */
    class ShareTarget {
        public Drawable getIcon() {
            return icon;
        }

        public void setUid(int id) {
            this.uid = id;
        }

        public void setIcon(Drawable drawable) {
            this.icon = drawable;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public void setPackageName(String pn) {
            this.packageName = pn;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setClassName(String cn) {
            this.className = cn;
        }

        public String getClassName() {
            return className;
        }

        public int getUid() {
            return uid;
        }

        Drawable icon;
        String label;
        String packageName;
        String className;
        int uid;
    }

}
