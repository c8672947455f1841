/*
 * Lists the user's collected devices in a SwipeListView with pull-to-refresh. It reloads the whole
 * list on creation, on refresh and on add-collection, device-change and login events. A
 * right-click on an item posts a cancel request, and on success it broadcasts DelCollectionEvent
 * and reloads. Every reload replaces the adapter contents with the fetched CollectionData.
 */
package com.cyvenia.security;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvenia.adapter.CollectionAdapter;
import com.cyvenia.data.CollectionData;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AddCollectionEvent;
import com.cyvenia.eventbus.DelCollectionEvent;
import com.cyvenia.eventbus.LoginChangeEvent;
import com.cyvenia.eventbus.ModDeviceEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.SwipeListView;
import com.cyvenia.utils.OkhttpUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

public class FragmentCollection extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener ,
        CollectionAdapter.IOnItemRightClickListener{
    private static final String TAG = "FragmentCollection";
    private static final boolean DEBUG = true;

    private SwipeListView mSwipeList;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Created in initView before the first load. Being non-null shows that the view exists, which
     * the login handler checks.
     */
    private CollectionAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, null);
        initView(view);
        return view;
    }


    private void initView(View view ) {
        // Starts with no data, and the fragment receives the item's right-click and defense-click
        // callbacks.
        mAdapter = new CollectionAdapter(getActivity(), null,this);
        mSwipeList = (SwipeListView) view.findViewById(R.id.device_list);
        mSwipeList.setAdapter(mAdapter);
        mSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.alarm_swipe);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.loading_progress_color_1,
                R.color.loading_progress_color_2, R.color.loading_progress_color_3);
        // Loads the list as soon as the view is built.
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"onResume");


    }

    @Override
    public void onRightClick(String collectid, String deviceno) {
        Log.i(TAG,"deviceno:"+deviceno);
        deleteCollection(collectid,deviceno);
    }

    @Override
    public void onDefenseClick(String deviceNo) {
        Log.i(TAG,"onDefenseClick deviceno:"+deviceNo);
        // Opens the channel list for the clicked device.
        ChannelListActivity.startChannelList(getContext(),deviceNo,0);
    }

    /**
     * Shows a blocking dialog, posts both ids and dismisses the dialog on any response, before the
     * result is checked.
     */
    private void deleteCollection(String collectId,String deviceNo){
        String url = "http://cloud.example:8088/service/cancelCollects.do";
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("collectId",collectId);
        formEncodingBuilder.add("deviceNo",deviceNo);
        showDialog();
        OkhttpUtils.postRequest(getContext(), url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(final ResponseData result) {
                if (result != null) {
                    Log.i(TAG, "result:" + result.toString());
                }
                dismissDialog();
                // Only code 10000 counts as success. Any other code shows the server's desc, or
                // the generic error string when desc is empty.
                if (result.getCode() == 10000) {
                    // Posted on the shared bus so other subscribers learn that a collection was
                    // removed.
                    Gato.getBus().post(new DelCollectionEvent());
                    showToast("取消收藏成功!");
                    loadData();
                } else {
                    if (TextUtils.isEmpty(result.getDesc())) {
                        Toast.makeText(getContext(), getString(R.string.friendly_error_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * Sends no form body. When offline it does nothing and does not touch the spinner.
     */
    private void loadData(){
        if (isNetConneted()){
            String url = "http://cloud.example:8088/queryUserCollect.do";
            mSwipeRefresh.setRefreshing(true);
            OkhttpUtils.postRequest(getContext(), url, null, new CyHttpInterface() {
                @Override
                public void postResult(final ResponseData result) {

                    mSwipeRefresh.setRefreshing(false);
                    mSwipeList.invalidate();
                    if (result.getCode() == 10000) {
                        CollectionData data = new Gson().fromJson(result.getContent(),CollectionData.class);
                        // Replaces the adapter contents entirely with the parsed data.
                        mAdapter.resetData(data);
                        // A null result short-circuits before getList, and an empty list shows the
                        // no-collections toast.
                        if (data==null || data.getList().size()==0){
                             showToast("暂无收藏设备.");
                        }
                    } else {
                        if (TextUtils.isEmpty(result.getDesc())) {
                            Toast.makeText(getContext(), getString(R.string.friendly_error_toast), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        loadData();
    }



    @Subscribe
    public void onAddCollectionEvent(AddCollectionEvent e){
        Log.i(TAG,"collection changed.");
        // Any added collection triggers a full reload.
        loadData();
    }
    @Subscribe
    public void onModDeviceEvent(ModDeviceEvent e){
        loadData();
    }
    @Subscribe
    public void onLoginChangeEvent(LoginChangeEvent e){
        // A null adapter means the view was never built, so loading would hit unset views.
        if (mAdapter!=null){
            loadData();
        }
    }
}
