/*
 * Shows single pages in a pull-to-refresh grid, loaded from the local database and then updated
 * from the network. A tapped page is either handed back to the calling activity or opened in
 * MagazineEditActivity. Each onCreateView shows the stored rows, then requests changes since the
 * version kept under "singleversion", and a pull-down requests again without a version. Replies
 * reach handlerMessage and pass through RefreshTask to the UI thread. There they are merged into
 * pageList, filtered by the current catalog and written back on a worker thread. getInstance sets
 * the isAddPage mode and records the newest fragment in a static field, which onDestroy clears.
 */
package com.bravilin.ui.fragment.magazine;

import android.annotation.SuppressLint;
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
import com.bravilin.data.magazine.PageData;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineSingleHandler;
import com.bravilin.util.DataHelper;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.PageUtil;
import com.bravilin.util.StringUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SinglePageFragment extends BaseFragment
{
    private Activity             mActivity;
    private View                 mView;
    
    private PullToRefreshGridView m_gv_singlePage;
    /**
     * The full merged list, which the adapter may replace with a catalog subset. The loaders
     * replace this reference rather than changing the list in place.
     */
    private List<PageData>       pageList = new ArrayList<PageData>();
    private SinglePageAdapter    mAdapter;
    /**
     * Subset for a catalog other than "-1"; it is rebuilt on each setDataChangedByCatalog call.
     */
    private List<PageData>       cataPageList;
    /**
     * Server data version. While it is empty, the incremental request sends none.
     */
    private String               version  = "";
    /**
     * Selected catalog id, where "-1" means all pages. It is reapplied after every merge.
     */
    private String               mCatalogId = "-1";
    /**
     * Set only by getInstance. A fragment made any other way keeps false, and a tap opens the
     * editor.
     */
    private boolean              isAddPage = false;
    
    /**
     * Message code shared by the callback in getPageData and the case in handlerMessage.
     */
    private static final int    REQUEST_DATA = 10001;
    /**
     * Holds the fragment most recently created by getInstance until it is destroyed. Each call
     * replaces it.
     */
    private static SinglePageFragment instance;
    
    /* 否 --- 跳转到编辑界面 是 ---- 返回数据到上一个页面 */
    public static SinglePageFragment getInstance(boolean isAddPage)
    {
        instance = new SinglePageFragment();
        // The mode is written straight into the field, not into the fragment's arguments bundle.
        instance.isAddPage = isAddPage;
        return instance;
    }
    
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
        // The root view and grid are inflated once and returned again on later calls.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_singlepage_list, null);
            m_gv_singlePage = (PullToRefreshGridView) mView
                    .findViewById(R.id.gv_singlepage_list);
        }
        // The adapter and listeners are set up once. The adapter starts on the empty pageList,
        // which getPageDataFromSql swaps out.
        if (mAdapter == null)
        {
            initIndicator();
            mAdapter = new SinglePageAdapter(mActivity, pageList);
            m_gv_singlePage.setAdapter(mAdapter);

            m_gv_singlePage
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
                    {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<GridView> refreshView)
                        {
                            // true sends an empty bundle, so the request carries no version.
                            getPageData(true);
                        }
                        
                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<GridView> refreshView)
                        {
                        }
                    });
            m_gv_singlePage
                    .setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id)
                        {
                            // The tapped page comes from the adapter's current list, which may be
                            // a catalog subset, and is stored under "page" as Serializable.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("page", 
                                    (Serializable) mAdapter.getPageDataList().get(position));
                            // In add mode the page is returned with RESULT_OK and the host
                            // activity is closed. Otherwise the editor opens with "from" set to
                            // "singlepage".
                            if(isAddPage){
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                mActivity.setResult(Activity.RESULT_OK,intent);
                                mActivity.finish();
                            }else{
                                Intent intent = new Intent(mActivity, MagazineEditActivity.class);
                                bundle.putString("from", "singlepage");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    });
        }
        // Stored rows are shown first; the network request then updates them when its reply
        // arrives.
        getPageDataFromSql();
        refreshCache();
        return mView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The static field is cleared only while it still refers to this fragment, so a newer
        // instance from getInstance is kept.
        if (instance == this)
        {
            instance = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(getActivity() == null){
            
        }
    }

    @Override
    protected void handlerMessage(Message msg)
    {
        // The dialog is dismissed for every message, before the code is checked.
        dismissDialog();
        switch (msg.what)
        {
            case REQUEST_DATA:
                MagazineSingleHandler handler = (MagazineSingleHandler) msg.obj;
                // An empty error message counts as success and the result is merged via
                // RefreshTask. On failure only a toast is shown and the pull indicator is stopped.
                if (StringUtils.isEmpty(handler.getErrorMsg()))
                {
                    new RefreshTask().execute(handler);
                }
                else
                {
                    DialogUtils.showLongToast(mActivity, handler.getErrorMsg());
                    m_gv_singlePage.onRefreshComplete();
                }
                break;
                
            default:
                break;
        }
    }
    
    private void initIndicator()
    {
        // Labels only the pull-down end (true, false): "pull to refresh", "refreshing" and
        // "release to refresh".
        ILoadingLayout indicator = m_gv_singlePage
                .getLoadingLayoutProxy(true,
                        false);
        indicator.setPullLabel("下拉刷新...");
        indicator.setRefreshingLabel("正在刷新...");
        indicator.setReleaseLabel("松开刷新...");
    }

    /**
     * 从网络上获取数据
     */
    private void getPageData(boolean isRefresh)
    {
        Bundle args = new Bundle();
        // A refresh sends no version. Otherwise the version goes along only when it is non-empty.
        if (isRefresh)
        {
            
        }
        else
        {
            if (version.length() > 0)
                args.putString("version", version);
        }
        // The callback posts this request object as msg.obj under REQUEST_DATA, where
        // handlerMessage reads it.
        final MagazineSingleHandler handler = new MagazineSingleHandler();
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
        // Same "pagemode" file as the multi-page grid, under the separate "singleversion" key,
        // with "" when nothing is stored.
        SharedPreferences preferences = mActivity.getSharedPreferences(
                "pagemode", Activity.MODE_PRIVATE);
        return preferences.getString("singleversion", "");
    }

    /** 保存版本号标记 */
    private void savePageVersion(String version)
    {
        // Nothing is saved while mActivity is null. commit writes to storage before returning.
        if (mActivity != null)
        {
            SharedPreferences preferences = mActivity.getSharedPreferences(
                    "pagemode", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("singleversion", version);
            editor.commit();
        }
    }

    /**
     * 期刊数据处理（分异步线程）
     */
    private void doHandlerRequest(MagazineSingleHandler result)
    {
        // Runs in RefreshTask.onPostExecute. The reply is merged with its additions and deleted
        // ids, the adapter shows the result under the current catalog, and the version is saved.
        // Rows dropped by the merge are deleted from the database, and the rows received in this
        // reply are written to it.
        version = result.getVersion();
        List<PageData> list = result.getPageList();
        // Pre-merge copy. After removeAll, which compares with equals, it keeps only the dropped
        // rows: old [A, B, C] merged into [A, C, D] leaves [B].
        List<PageData> removed = new ArrayList<PageData>(pageList);
        pageList = PageUtil.progressPageDataList(pageList, list,
                result.getDeleteIdList());
        removed.removeAll(pageList);
        // Reapplies the current catalog so a filtered grid stays filtered.
        setDataChangedByCatalog(mCatalogId);
        savePageVersion(version);
        savePageDataToSql(removed, list);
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
            Dao<PageData, Integer> pageDao = (Dao<PageData, Integer>) dataHelper
                    .getDao(PageData.class);
            try
            {
                // Rows are ordered by seq, highest first. If the query throws, the previous
                // pageList stays.
                pageList = pageDao.queryBuilder().orderBy("seq", false).query();
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            // jsonToArray runs on every loaded row. Any Throwable in the load is swallowed and the
            // adapter keeps its old list.
            for (PageData singlePageData : pageList)
            {
                singlePageData.jsonToArray();
            }
            // Only the reference is swapped here, without notifyDataSetChanged.
            mAdapter.setDataChanged(pageList);

        }
        catch (Throwable t)
        {
        }
    }

    private void savePageDataToSql(final List<PageData> removed, final List<PageData> list)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each reply is written on its own thread, after the removed rows are deleted.
                // createOrUpdate updates stored rows, and a row that fails does not stop the rest.
                DataHelper dataHelper = DataHelper.getHelper(mActivity
                        .getApplicationContext());
                Dao<PageData, Integer> pageDao = dataHelper.getDao(PageData.class);
                try
                {
                    // An empty list skips the delete. A failed delete is logged and the writes
                    // still run.
                    if (!removed.isEmpty())
                        pageDao.delete(removed);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                for (PageData singlePageData : list)
                {
                    try
                    {
                        pageDao.createOrUpdate(singlePageData);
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
    class SinglePageAdapter extends BaseAdapter
    {
        
        /**
         * Refers either to pageList or to the catalog subset; setDataChanged swaps it.
         */
        private List<PageData>        mPageList;
        private LayoutInflater        inflater;
        private ImageLoader           imageLoader;
        private DisplayImageOptions   options;
        
        public SinglePageAdapter(Context context, List<PageData> singlePageList)
        {
            mPageList = singlePageList;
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
            return mPageList.size();
        }
        
        @Override
        public PageData getItem(int position)
        {
            return mPageList.get(position);
        }
        
        /**
         * Returns the list currently shown, the same one that getItem indexes.
         */
        public List<PageData> getPageDataList(){
            return mPageList;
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
            // Cells are inflated and sized only when nothing can be recycled; reused cells read
            // their holder from the tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_pagemode, null);
                viewHolder.m_page_image = (ImageView) convertView.findViewById(R.id.page_image);
                // Width is a third of MainUtils.wWidth, and height is (width - 30) * 1008 / 640 in
                // integer math. A value of 1080 gives a 360 by 519 cell.
                int width = MainUtils.wWidth / 3;
                int height = (width-30) * 1008 / 640;
                viewHolder.m_page_image.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            PageData singlePageData = getItem(position);
            // The cover URL is loaded on every bind, replacing the image in a recycled cell.
            imageLoader.displayImage(singlePageData.cover, viewHolder.m_page_image,
                    options);
            return convertView;
        }
        
        public void setDataChanged(List<PageData> singlePageList)
        {
            // Only swaps the reference; callers then call notifyDataSetChanged.
            mPageList = singlePageList;
        }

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
        // A null catalogId throws here. "-1" shows all pages; any other id shows the subset from
        // PageUtil.getPageDataListByCata.
        if (catalogId.equals("-1"))
        {
            mAdapter.setDataChanged(pageList);
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            cataPageList = PageUtil.getPageDataListByCata(pageList, catalogId);
            mAdapter.setDataChanged(cataPageList);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void refreshCache()
    {
        // The saved version is read first, so that the incremental request can send it.
        version = getPageVersion();
        getPageData(false);
    }

    private class RefreshTask extends
            AsyncTask<MagazineSingleHandler, Void, MagazineSingleHandler>
    {
        @Override
        protected MagazineSingleHandler doInBackground(MagazineSingleHandler... params)
        {
            // Passes its input through unchanged, so the handling runs in onPostExecute on the UI
            // thread.
            return params[0];
        }
        
        @Override
        protected void onPostExecute(MagazineSingleHandler handler)
        {
            // After the merge, the grid is notified again and the pull indicator is stopped.
            doHandlerRequest(handler);
            mAdapter.notifyDataSetChanged();
            m_gv_singlePage.onRefreshComplete();
        }
    }
}
