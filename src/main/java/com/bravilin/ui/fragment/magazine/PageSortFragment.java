/*
 * Shows the pages of the magazine being edited in a PageSortLayout. onCreateView builds one map
 * per page, with its thumbnail under "image" and its index under "index", in the magazine's page
 * order, and hands the list to a PageSortAdapter.
 */
package com.bravilin.ui.fragment.magazine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lz.R;
import com.bravilin.BaseFragment;
import com.bravilin.data.vo.Page;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.adapter.magazine.PageSortAdapter;
import com.bravilin.view.PageSortLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageSortFragment extends BaseFragment {
    private MagazineEditActivity activity;

    private View mView;
    private PageSortLayout pageLayout;
    private PageSortAdapter adapter;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because of the cast, the host must be a MagazineEditActivity; any other host throws
        // ClassCastException here.
        this.activity = ((MagazineEditActivity) activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout and adapter are built only once. Later calls return the same view without
        // re-reading the magazine's pages.
        if (mView == null) {
            mView = inflater.inflate(R.layout.magazine_pagesort, null);
            pageLayout=(PageSortLayout) mView.findViewById(R.id.pageLayout);
            adapter=new PageSortAdapter(getActivity());
            List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
            for (int i = 0; i < activity.getMagazine()
                    .getPages().size(); i++) {
                Map<String, Object> map=new HashMap<String, Object>();
                map.put("image", activity.getMagazine()
                        .getPages().get(i).getThumbnail());
                map.put("index", activity.getMagazine()
                        .getPages().get(i).getIndex());
                data.add(map);
            }
            adapter.setListData(data);
            pageLayout.setAdapter(adapter);
        }
        return mView;
    }

}
