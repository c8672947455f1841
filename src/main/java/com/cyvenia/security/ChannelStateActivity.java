/*
 * Shows a paged, expandable list of defence zones that reloads on pull-down and on a bus
 * ChannelChangeEvent, and grows by one page when the list is scrolled to its end. loadData posts
 * the page request and then either replaces or appends the adapter data. It keeps mPageEntity as
 * the paging cursor, which the scroll listener checks together with isLoading. A
 * DefenseControlEvent sends a state change for one zone, and queryZoneState then polls that zone
 * every 3.5 seconds until its state differs from the old one or the shared retry counter runs out.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, triggers one delayed
 * refresh of a single zone through queryZoneCwState.
 */
package com.cyvenia.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.cyvenia.adapter.ChannelStateAdapter;
import com.cyvenia.data.AlarmList;
import com.cyvenia.data.ChannelState;
import com.cyvenia.data.DefenceList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.ChannelChangeEvent;
import com.cyvenia.eventbus.DefenseControlEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 防区状态列表
 */

public class ChannelStateActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "ChannelStateActivity";

    /**
     * Intent extra key for the toolbar title; startPage writes it and dealIntent reads it.
     */
    public static final String TITLE = "TITLE";
    private ExpandableListView mList;
    private ChannelStateAdapter mAdapter;
    /**
     * Null before the first load and after an empty result, which stops the scroll listener from
     * asking for more pages.
     */
    private AlarmList.PageEntity mPageEntity; // 当前列表相关的页码信息
    /**
     * Set while a list request is in flight, so repeated onScroll calls at the list end don't send
     * duplicate page requests; the response callback clears it.
     */
    private boolean isLoading;
    private int mSearchType = 0; // 获取防区状态列表的方式,0-获取所有防区, 1-按设备获取，2-按防区获取
    private String mTitle;

    private SwipeRefreshLayout mSwipe;

    /**
     * Retry count for queryZoneState, shared by every zone being polled and reset to 0 whenever a
     * poll ends for any reason.
     */
    private int mCurrentQueryTime = 0;
    private static final int MAX_QUERY_TIME = 6; // 状态最大查询次数，每次3.5秒
    /**
     * While true, polling failures and timeouts are reported to the user by toast.
     */
    private static final boolean DEBUG = true;

    /**
     * Search-type popup, built on first use in doSearch.
     */
    private PopupMenu mTypeWindow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_state);

        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter("com.cyvenia.security.cwchanged");
        // Balanced by unregisterReceiver in onDestroy; dropping either call leaks the receiver or
        // makes the unregister throw.
        registerReceiver(mListener, intentFilter);

        // Must run before initView, which puts mTitle on the toolbar.
        dealIntent(getIntent());

        initView();
    }

    private void initView() {
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle(mTitle);
        setSupportActionBar(mToolBar);
        findViewById(R.id.topsearch).setOnClickListener(this);
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.search));
        list.add(getString(R.string.search_by_device));
        list.add(getString(R.string.search_by_zone));
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);

        mList = (ExpandableListView) findViewById(R.id.channel_list);
        mAdapter = new ChannelStateAdapter(this);
        mList.setAdapter(mAdapter);

        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        mSwipe.setOnRefreshListener(this);

        mSwipe.setColorSchemeResources(R.color.loading_progress_color_1, R.color.loading_progress_color_2, R.color.loading_progress_color_3);

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True whenever the last adapter row is visible; onScroll fires many times in a
                // row, so isLoading and the page check keep this from sending repeated requests.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    Log.i(TAG, "load more.");
                    // 需要加载更多动作,
                    if (!isLoading && mPageEntity != null && mPageEntity.getCurrentPage() < mPageEntity.getTotalPages()) {
                        // loadData returns false when offline, which leaves isLoading false so a
                        // later scroll can try again.
                        isLoading = loadData(true);
                    } else {
                        Log.i(TAG, "not load.");
                    }
                }

                // Pull-to-refresh is enabled only while the first row is at the top, so a downward
                // drag in the middle of the list scrolls instead of refreshing.
                if (firstVisibleItem != 0){
                    mSwipe.setEnabled(false);
                }else{
                    mSwipe.setEnabled(true);
                }
            }
        });

        // initLoading
        loadData(false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mListener); // 注销
    }

    /**
     * Sends the requested state for one zone and then starts polling it; polling starts even when
     * the server rejects the command.
     */
    @Subscribe
    public void onDefenseControlEvent(final DefenseControlEvent event) {
        Log.i(TAG, "onDefenseControlEvent");

        String url = "http://acloud.example:8088/service/defence.do";
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("istate", ""+event.getState());
        formEncodingBuilder.add("zoneNo", event.getDefenseZoneNo());
        OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                dismissDialog();
                // Any code other than 10000 shows the server's desc text, or a generic message
                // when desc is empty.
                if (result.getCode() != 10000) {
                    if (TextUtils.isEmpty(result.getDesc())) {
                        showToast(getString(R.string.friendly_error_toast));
                    } else {
                        showToast(result.getDesc());
                    }
                }
                // 下发后执行查询防区状态动作
                queryZoneState(event.getDefenseZoneNo(), event.getOldstate(), event.getGroupPosition());
            }
        });
    }

    /**
     * 调用此方法，则表明在操作防区
     * @param zoneNo
     * @param oldState
     */
    private void queryZoneState(final String zoneNo, final int oldState, final int groupPosition) {
        Log.i(TAG, "防区:" + zoneNo);
        // When offline, no poll is scheduled and no retry follows.
        if (!isNetConneted()) {
            return;
        }
        // 延迟3.5秒后，查一次防区
        mSwipe.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 3.5 seconds after posting, because postDelayed queues
                // the Runnable on the view's handler.
                String url = "http://acloud.example:8088/queryZone.do";
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("zoneNo", zoneNo);
                OkhttpUtils.postRequest(ChannelStateActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        if (result.getCode() == 10000) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.getContent());
                                JSONArray jsonArray = jsonObject.optJSONArray("list");
                                // Only the first element of list is read; a missing list (null
                                // from optJSONArray) or an empty one throws and ends in the catch
                                // block below.
                                DefenceList.ListEntity data = new Gson().fromJson(jsonArray.get(0).toString(), DefenceList.ListEntity.class);
                                Log.d(TAG, data.toString());
                                // The zone state is a string, so oldState is compared as text; for
                                // example, oldState 0 matches only "0".
                                if (data.getZoneState() != null && data.getZoneState().equals(""+oldState)) {
                                    // 此时状态未发生变化，继续查询
                                    if (mCurrentQueryTime < MAX_QUERY_TIME) {
                                        // The recursive call schedules the next delayed poll, and
                                        // the counter is raised afterwards. With MAX_QUERY_TIME 6,
                                        // counts 0 through 5 each schedule another poll, so the
                                        // first poll plus six retries run (about 24.5 s) before a
                                        // seventh unchanged answer gives up.
                                        queryZoneState(zoneNo, oldState, groupPosition);
                                        ++mCurrentQueryTime;
                                    } else {
                                        if (DEBUG) {
                                            showToast("状态未查询到，稍后再试.");
                                        }
                                        mCurrentQueryTime = 0;
                                        // Removes groupPosition from the adapter's pending
                                        // positions so the row no longer counts as awaiting a
                                        // result.
                                        mAdapter.removePendingPos(groupPosition);
                                    }
                                } else if (data.getZoneState() != null && !data.getZoneState().equals(""+oldState)) {
                                    // 状态发生变化
                                    mCurrentQueryTime = 0;
                                    // The adapter receives a list row built from the polled zone
                                    // record; resetting the counter lets the next operation start
                                    // from 0.
                                    mAdapter.updateZoneState(getCSFromData(data));
                                    mAdapter.removePendingPos(groupPosition);
                                    showToast("恭喜您操作成功!");
                                } else {
                                    // 未获取到状态
                                    if (DEBUG) {
                                        showToast("状态未查询到，稍后再试.");
                                    }
                                    mCurrentQueryTime = 0;
                                    mAdapter.removePendingPos(groupPosition);
                                    mAdapter.updateZoneState(getCSFromData(data));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                                if (DEBUG) {
                                    showToast("状态未查询到，稍后再试.");
                                }
                                mCurrentQueryTime = 0;
                                mAdapter.removePendingPos(groupPosition);
                            }
                        } else {
                            // A rejected query ends polling at once, without a retry.
                            mCurrentQueryTime = 0;
                            mAdapter.removePendingPos(groupPosition);
                            if (TextUtils.isEmpty(result.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(result.getDesc());
                            }
                        }
                        // Runs for every response, after the branches above.
                        dismissDialog();
                    }
                });
            }
        }, 3500);

    }

    /**
     * 由防区数据生成ResultListEntity
     * @param data
     * @return
     */
    private ChannelState.PageEntity.ResultListEntity getCSFromData(DefenceList.ListEntity data) {
        // Copies the zone record field by field into a list row. Contactor, desc, phone and device
        // name go through toString(), so a null in any of them throws NullPointerException.
        ChannelState.PageEntity.ResultListEntity entity = new ChannelState.PageEntity.ResultListEntity();
        entity.setDeviceNo(data.getDeviceNo());
        entity.setZoneStrainVpt(data.getZoneStrainVpt());
        entity.setZoneStrain(data.getZoneStrain());
        entity.setZoneVmp(data.getZoneVmp());
        entity.setZoneType(data.getZoneType());
        entity.setZoneContactor(data.getZoneContactor().toString());
        entity.setZoneDesc(data.getZoneDesc().toString());
        entity.setZoneNo(data.getZoneNo());
        entity.setZoneOnline(data.getZoneOnline());
        entity.setZonePhone(data.getZonePhone().toString());
        entity.setZoneState(data.getZoneState());
        entity.setAddDate(data.getAddDate());
        entity.setDevicename(data.getDeviceName().toString());
        entity.setOperator(data.getOperator());
        return entity;
    }

    /**
     * 调用此方法表明【触网防区信息】变更，但是用户对此防区状态没有进行操作
     * @param zoneNo
     */
    private void queryZoneCwState(final String zoneNo) {
        // Used on the broadcast path: one delayed query with no retry, no counter and no pending
        // marker.
        Log.i(TAG, "触网防区修改，" + zoneNo);
        if (!isNetConneted()) {
            return;
        }
        // 延迟3.5秒后，查一次防区
        mSwipe.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = "http://acloud.example:8088/queryZone.do";
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("zoneNo", zoneNo);
                OkhttpUtils.postRequest(ChannelStateActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        if (result.getCode() == 10000) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.getContent());
                                JSONArray jsonArray = jsonObject.optJSONArray("list");
                                DefenceList.ListEntity data = new Gson().fromJson(jsonArray.get(0).toString(), DefenceList.ListEntity.class);
                                Log.d(TAG, data.toString());
                                // The adapter's updateItem receives the raw zone record, not a
                                // converted list row.
                                mAdapter.updateItem(data);
                            } catch (Exception e) {
                                // Failures are only logged; the user sees nothing.
                                Log.e(TAG, e.toString());
                            }
                        } else {
                            if (TextUtils.isEmpty(result.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(result.getDesc());
                            }
                        }
                    }
                });
            }
        }, 3500);
    }

    private void goSearch() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dealIntent(intent);
    }

    private void dealIntent(Intent intent) {
        // A null intent leaves mTitle unchanged; an intent without the TITLE extra sets it to
        // null.
        if (intent != null) {
            mTitle = intent.getStringExtra(TITLE);
        }
    }

    /**
     * Launches this screen with the given toolbar title.
     */
    public static void startPage(Context context, String title) {
        Intent intent = new Intent(context, ChannelStateActivity.class);
        intent.putExtra(TITLE, title);
        context.startActivity(intent);
    }

    // 判断各种状态，如果可以加载数据，则返回true, 否则false
    private boolean loadData(final boolean isLoadMore) { // 加载数据，isLoadMore = true时，为加载更多
        // Returns false when offline, before the spinner is started or a request is built.
        if (!isNetConneted()) {
            return false;
        }
        mSwipe.setRefreshing(true);
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        // Load-more asks for the page after the cursor, so currentPage 2 sends pn=3; a refresh or
        // a missing cursor asks for page 1.
        if (mPageEntity != null && isLoadMore) {
            if (mPageEntity == null) {
                formEncodingBuilder.add("pn", "1");
            } else {
                formEncodingBuilder.add("pn", ""+(mPageEntity.getCurrentPage()+1)); // 取下一页的数据
            }
        } else {
            // 否则加载第一页数据
            formEncodingBuilder.add("pn", "1");
        }

        String url = "http://acloud.example:8088/queryZones.do";
        // Set here as well as by the scroll listener, so a refresh also blocks load-more until its
        // response arrives.
        isLoading = true;
        OkhttpUtils.postRequest(ChannelStateActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                // The spinner and the loading flag are reset first, so they clear even when
                // parsing below throws.
                mSwipe.setRefreshing(false);
                isLoading = false;
                try {
                    Log.i(TAG, result.toString());
                    if (result.getCode() == 10000) {
                        ChannelState currentList = new Gson().fromJson(result.getContent(), ChannelState.class);
                        // An empty page, including one returned by load-more, clears the whole
                        // list and the cursor.
                        if (currentList == null || currentList.getPage() == null || currentList.getPage().getResultList() == null
                                || currentList.getPage().getResultList().size() == 0) {
                            // 检查错误信息
                            switch (mSearchType) {
                                // mSearchType picks the empty-result message; its initial value 0
                                // gives the general one.
                                case 0:
                                    showToast("暂无防区数据.");
                                    break;
                                case ZoneSearchActivity.SEARCH_TYPE_DEVICE:
                                    showToast("未搜索到该设备的防区数据.");
                                    break;
                                case ZoneSearchActivity.SEARCH_TYPE_ZONE:
                                    showToast("未搜索到该防区数据.");
                                    break;
                                default:
                                    showToast("暂无防区数据.");
                                    break;
                            }

                            mPageEntity = null;
                            mAdapter.resetData(null);
                        } else {
                            // 非空
                            if (isLoadMore) {
                                if (currentList.getPage().getResultList() != null) {
                                    mAdapter.addListData(currentList.getPage().getResultList());
                                } else {
                                    Log.i(TAG, "NULL DATA");
                                }
                            } else {
                                // A refresh replaces the adapter data with the whole response.
                                mAdapter.resetData(currentList);
                            }
                            // set data
                            if (mPageEntity == null) {
                                // Created on the first non-empty response and then overwritten by
                                // each later one, so the scroll listener compares against the
                                // newest currentPage and totalPages.
                                mPageEntity = new AlarmList.PageEntity();
                            }
                            mPageEntity.setCurrentPage(currentList.getPage().getCurrentPage());
                            mPageEntity.setTotalPages(currentList.getPage().getTotalPages());
                            mPageEntity.setNumPerPage(currentList.getPage().getNumPerPage());
                        }

                        Log.i(TAG, currentList.toString());

                    } else {
                        if (TextUtils.isEmpty(result.getDesc())) {
                            showToast(getString(R.string.friendly_error_toast));
                        } else {
                            showToast(result.getDesc());
                        }
                    }
                } catch (JsonSyntaxException e) {
                    // Any failure in the callback is only logged, and the adapter keeps its
                    // earlier data.
                    Log.e(TAG, e.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        // true means a request was sent, not that it succeeded.
        return true;

    }

    @Override
    public void onRefresh() { // 下拉刷新
        // Pull-down always reloads from page 1 and replaces the list.
        loadData(false);
    }

    /**
     * 防区变化
     */
    @Subscribe
    public void onChannelChangeEvent(ChannelChangeEvent event) {
        Log.i(TAG, "onChannelChangeEvent");

        // Any channel change reloads page 1, dropping extra pages already loaded.
        loadData(false);
    }

    private BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { // 仅监听触网防区设置变化
            // Only the action registered in onCreate is handled. The cwdata extra must be a
            // DefenceList.ListEntity, or the broadcast is ignored.
            if (intent.getAction().equals("com.cyvenia.security.cwchanged")) {
                Log.i(TAG, "on receive ACTION_CW_CHANGED.");
                if (intent.getSerializableExtra("cwdata") instanceof DefenceList.ListEntity) {
                    DefenceList.ListEntity data = (DefenceList.ListEntity) intent.getSerializableExtra("cwdata");
                    queryZoneCwState(data.getZoneNo());
                }
            }
        }
    };

    private void doSearch(View view) {
        // Created once and anchored to the view of the first click; later calls reuse it.
        if (mTypeWindow == null) {
            mTypeWindow = new PopupMenu(this, view);
            mTypeWindow.setOnMenuItemClickListener(this);
            mTypeWindow.inflate(R.menu.channel_state_action);
        }
        mTypeWindow.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.i(TAG, item.getTitle().toString());
        // Both search items open ZoneSearchActivity with their own search type; returning false
        // reports the click as not consumed.
        switch (item.getItemId()) {
            case R.id.menu_searchbydevice:
                ZoneSearchActivity.startSearchPage(this, ZoneSearchActivity.SEARCH_TYPE_DEVICE);
                break;
            case R.id.menu_searchbyzone:
                ZoneSearchActivity.startSearchPage(this, ZoneSearchActivity.SEARCH_TYPE_ZONE);
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gosearch:
                goSearch();
                break;
            // In initView this listener is attached only to the toolbar search view.
            case R.id.topsearch:
                doSearch(v);
                break;
        }
    }
}
