/*
 * Shows magazine entries in a pull-to-refresh grid, loaded first from the local database and then
 * updated from the network, and opens a preview screen for a tapped entry. Each onCreateView shows
 * the stored rows, then asks the server for changes since the version kept in shared preferences.
 * A pull-down asks again without a version. The reply comes back as a message to handlerMessage
 * and passes through RefreshTask to the UI thread. There it is merged into multiPageList, filtered
 * by the current catalog into the adapter, and written back to the database on a worker thread
 * together with the new version.
 */
package com.bravilin.ui.fragment.magazine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.j256.ormlite.dao.Dao;
import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.data.magazine.MultiPageData;
import com.bravilin.data.magazine.PageData;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineMultiHandler;
import com.bravilin.util.DataHelper;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.PageUtil;
import com.bravilin.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MultiPageFragment extends BaseFragment
{
    /**
     * Set in onAttach; used as the context for requests, preferences, the database, intents and
     * toasts.
     */
    private Activity             mActivity;
    private View                 mView;
    
    private PullToRefreshGridView m_gv_multiPage;
    /**
     * The full merged list, which the adapter may replace with a catalog subset.
     * getPageDataFromSql and doHandlerRequest replace this reference rather than changing the list
     * in place.
     */
    private List<MultiPageData>  multiPageList = new ArrayList<MultiPageData>();
    private MultiPageAdapter     mAdapter;
    /**
     * Subset shown when a catalog other than "-1" is selected; it is rebuilt on every
     * setDataChangedByCatalog call.
     */
    private List<MultiPageData>  cataMultiPageList;
    /**
     * Server data version. While it is empty, the incremental request sends no version at all.
     */
    private String version = "";
    /**
     * Selected catalog id, where "-1" shows the whole list. It is kept so that a merged reply is
     * filtered the same way again.
     */
    private String mCatalogId = "-1";
    
    /**
     * Message code that links the callback posted in getPageData to its case in handlerMessage.
     */
    private static final int REQUEST_DATA = 1;
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The root view and grid are inflated once and kept, so a later onCreateView returns the
        // same view.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_multipage_list, null);
            m_gv_multiPage = (PullToRefreshGridView) mView
                    .findViewById(R.id.gv_multipage_list);
        }
        // The adapter, labels and listeners are set up only once. The adapter starts on the still
        // empty multiPageList, which getPageDataFromSql then swaps out.
        if (mAdapter == null)
        {
            initIndicator();
            mAdapter = new MultiPageAdapter(mActivity, multiPageList);
            m_gv_multiPage.setAdapter(mAdapter);
            
            m_gv_multiPage
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
                    {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<GridView> refreshView)
                        {
                            // Passing true sends the request with an empty bundle, so it carries
                            // no version.
                            getPageData(true);
                        }
                        
                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<GridView> refreshView)
                        {
                        }
                    });
            m_gv_multiPage
                    .setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id)
                        {
                            // The position indexes the adapter's current list, which is the
                            // catalog subset when one is selected.
                            multiPagePreview(mAdapter.getItem(position));
                        }
                    });
        }
        // Stored rows are shown first, and the network request that follows updates them when its
        // reply arrives.
        getPageDataFromSql();
        refreshCache();
        return mView;
    }
    
    @Override
    protected void handlerMessage(Message msg)
    {
        // The dialog is dismissed for every message, before the message code is checked.
        dismissDialog();
        switch (msg.what)
        {
            case REQUEST_DATA:
                MagazineMultiHandler handler = (MagazineMultiHandler) msg.obj;
                // An empty error message counts as success, and the result goes through
                // RefreshTask so the merge runs in onPostExecute. On failure the rows stay
                // unchanged; only a toast is shown and the pull indicator is stopped.
                if (StringUtils.isEmpty(handler.getErrorMsg()))
                {
                    new RefreshTask().execute(handler);
                }
                else
                {
                    DialogUtils.showLongToast(mActivity, handler.getErrorMsg());
                    m_gv_multiPage.onRefreshComplete();
                }
                break;
                
            default:
                break;
        }
    }
    
    private void initIndicator()
    {
        // Only the pull-down end (true, false) gets labels: "pull to refresh", "refreshing" and
        // "release to refresh". The pull-up callback does nothing.
        ILoadingLayout indicator = m_gv_multiPage
                .getLoadingLayoutProxy(true,
                        false);
        indicator.setPullLabel("下拉刷新...");
        indicator.setRefreshingLabel("正在刷新...");
        indicator.setReleaseLabel("松开刷新...");
    }

    private void multiPagePreview(MultiPageData multiPageData)
    {
        // The preview receives the source tag "3", the click path, the pid under "mid", the summed
        // picture count and the entry itself.
        Intent intent = new Intent(mActivity, WebpagePreview.class);
        intent.putExtra("from", "3");
        intent.putExtra("path", multiPageData.click);
        intent.putExtra("mid", multiPageData.pid);
        intent.putExtra("pic_counts", getPicCounts(multiPageData.pageDataList));
        intent.putExtra("multipage", multiPageData);
        startActivity(intent);
    }
    
    /**
     * Counts the pictures of all pages
     */
    private int getPicCounts(List<PageData> pageList)
    {
        // Sums the picture-list sizes over all pages, and a null or empty page list gives 0. A
        // page whose access throws, such as one with a null picture list, is skipped by the empty
        // catch. So pages with 3, null and 2 pictures give 5.
        int pic_counts = 0;
        if (pageList != null && pageList.size() != 0)
        {
            for (int i = 0; i < pageList.size(); i++)
            {
                try
                {
                    if (pageList.get(i).pictureDataList.size() > 0)
                    {
                        pic_counts += pageList.get(i).pictureDataList.size();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        return pic_counts;
    }

    /**
     * 从网络上获取数据
     */
    private void getPageData(boolean isRefresh)
    {
        Bundle args = new Bundle();
        // A refresh sends an empty bundle. Otherwise the stored version goes along only when it is
        // non-empty, so a first run with "" also sends none.
        if (isRefresh) {
        } else {
            if (version.length() > 0)
                args.putString("version", version);
        }
        // The callback posts the request object itself as msg.obj under REQUEST_DATA, and
        // handlerMessage reads the result or the error from it.
        final MagazineMultiHandler handler = new MagazineMultiHandler();
        handler.request(mActivity, args, new BaseHandler.IRequestCallBack()
        {
            @Override
            public void doingCallBack()
            {
                getHandler().sendMessage(
                        getHandler().obtainMessage(REQUEST_DATA, handler));
            }
        });
    }

    /** 获取版本号 */
    private String getPageVersion()
    {
        // The "pagemode" preferences file is shared by both grid fragments. This one reads the
        // "multiversion" key and gets "" when nothing is stored.
        SharedPreferences preferences = mActivity.getSharedPreferences(
                "pagemode", Activity.MODE_PRIVATE);
        return preferences.getString("multiversion", "");
    }

    /** 保存版本号标记 */
    private void savePageVersion(String version)
    {
        // Nothing is saved while mActivity is null. commit writes to storage before it returns.
        if (mActivity != null)
        {
            SharedPreferences preferences = mActivity.getSharedPreferences(
                    "pagemode", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("multiversion", version);
            editor.commit();
        }
    }

    /**
     * 期刊数据处理（分异步线程）
     */
    private void doHandlerRequest(MagazineMultiHandler result)
    {
        // Runs in RefreshTask.onPostExecute. The reply is merged into the current list (additions
        // plus deletions by id), the adapter shows the result under the current catalog, and then
        // the version is stored. Rows dropped by the merge are deleted from the database, and the
        // rows received in this reply are written to it.
        version = result.getVersion();
        List<MultiPageData> list = result.getMultiPageList();
        // Copy of the rows from before the merge. After removeAll, which compares with equals, it
        // holds only the old rows the merge dropped: old [A, B, C] merged into [A, C, D] leaves
        // [B].
        List<MultiPageData> removed = new ArrayList<MultiPageData>(multiPageList);
        multiPageList = PageUtil.progressMultiPageDataList(multiPageList, list,
                result.getDeleteIdList());
        removed.removeAll(multiPageList);
        // Reapplies the current catalog so that a filtered grid stays filtered after the merge.
        setDataChangedByCatalog(mCatalogId);
        savePageVersion(version);
        saveMultiPageDataToSql(removed, list);
    }

    /**
     * 数据库中读取数据
     */
    @SuppressWarnings("unchecked")
    private void getPageDataFromSql()
    {
        try
        {
            DataHelper dataHelper = DataHelper.getHelper(mActivity
                    .getApplicationContext());
            Dao<MultiPageData, Integer> multiPageDao = (Dao<MultiPageData, Integer>) dataHelper
                    .getDao(MultiPageData.class);
            try
            {
                // Rows are ordered by seq, highest first. If the query throws, the previous
                // multiPageList is kept.
                multiPageList = multiPageDao.queryBuilder()
                        .orderBy("seq", false).query();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            // jsonToArray runs on every loaded row. Any Throwable from the whole load is
            // swallowed, which leaves the adapter on the list it had before.
            for (MultiPageData multiPageData : multiPageList)
            {
                multiPageData.jsonToArray();
            }
            // Only the adapter's list reference is swapped here; notifyDataSetChanged is not
            // called.
            mAdapter.setDataChanged(multiPageList);
        }
        catch (Throwable t)
        {
        }
    }

    private void saveMultiPageDataToSql(final List<MultiPageData> removed,
            final List<MultiPageData> list)
    {
        // Each reply is written on its own thread, after the removed rows are deleted.
        // createOrUpdate updates a row that is already stored rather than adding a duplicate. A row
        // that fails is logged and the remaining rows are still written.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataHelper dataHelper = DataHelper.getHelper(mActivity
                        .getApplicationContext());
                Dao<MultiPageData, Integer> multiPageDao = dataHelper.getDao(MultiPageData.class);
                try
                {
                    // The delete is skipped for an empty list. If it fails, the failure is logged
                    // and the writes below still run.
                    if (!removed.isEmpty())
                        multiPageDao.delete(removed);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                for (MultiPageData multiPageData : list)
                {
                    try
                    {
                        multiPageDao.createOrUpdate(multiPageData);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    
    /**
     * GridView Adapter
     * 
     */
    class MultiPageAdapter extends BaseAdapter
    {
        
        /**
         * Refers either to multiPageList or to the catalog subset; setDataChanged swaps it.
         */
        private List<MultiPageData>      mMultiPageList;
        private LayoutInflater          inflater;
        private ImageLoader             imageLoader;
        private DisplayImageOptions     options;
        
        public MultiPageAdapter(Context context,
                List<MultiPageData> multiPageList)
        {
            mMultiPageList = multiPageList;
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance();
            // Covers are cached in memory and on disk, downsampled by an integer factor and
            // decoded as RGB_565.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        
        @Override
        public int getCount()
        {
            return mMultiPageList.size();
        }
        
        @Override
        public MultiPageData getItem(int position)
        {
            return mMultiPageList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            // A cell is inflated and sized only when there is no view to recycle. Recycled cells
            // keep their holder in the tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_pagemode, null);
                viewHolder.m_page_image = (ImageView) convertView
                        .findViewById(R.id.page_image);
                // The cell is a third of MainUtils.wWidth wide, and its height is (width - 30)
                // scaled by 1008/640 with integer division. A value of 1080 gives width 360 and
                // height 330 * 1008 / 640 = 519.
                int width = MainUtils.wWidth / 3;
                int height = (width-30) * 1008 / 640;
                viewHolder.m_page_image.setLayoutParams(new RelativeLayout.LayoutParams(
                        width, height));
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MultiPageData multiPageData = getItem(position);
            // The cover URL is loaded on every bind and replaces the image in a recycled cell.
            imageLoader.displayImage(multiPageData.cover, viewHolder.m_page_image,
                    options);
            return convertView;
        }
        
        public void setDataChanged(List<MultiPageData> multiPageList)
        {
            // Only swaps the reference; the callers then call notifyDataSetChanged.
            mMultiPageList = multiPageList;
        }
        
        /* class ViewHolder */
        private class ViewHolder
        {
            ImageView m_page_image;
        }
    }
    
    /**
     * 设置符合目录的数据模型
     */
    public void setDataChangedByCatalog(String catalogId)
    {
        mCatalogId = catalogId;
        // A null catalogId throws here. "-1" shows the full list; any other id shows the subset
        // from PageUtil.getMultiPageDataListByCata.
        if (catalogId.equals("-1"))
        {
            mAdapter.setDataChanged(multiPageList);
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            cataMultiPageList = PageUtil.getMultiPageDataListByCata(
                    multiPageList, catalogId);
            mAdapter.setDataChanged(cataMultiPageList);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void refreshCache()
    {
        // The saved version is read first, so that getPageData can send it.
        version = getPageVersion();
        getPageData(false);
    }

    private class RefreshTask extends
            AsyncTask<MagazineMultiHandler, Void, MagazineMultiHandler>
    {
        @Override
        protected MagazineMultiHandler doInBackground(MagazineMultiHandler... params)
        {
            // Returns its input unchanged. The task only moves the handling to onPostExecute on
            // the UI thread.
            return params[0];
        }
        
        @Override
        protected void onPostExecute(MagazineMultiHandler handler)
        {
            // After the merge, the grid is notified again and the pull indicator is stopped.
            doHandlerRequest(handler);
            mAdapter.notifyDataSetChanged();
            m_gv_multiPage.onRefreshComplete();
        }
    }
}
