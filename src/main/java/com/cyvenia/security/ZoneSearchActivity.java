/*
 * Searches zones by deviceName or zoneName, depending on the type given at launch, and shows the
 * pages of results in an expandable list backed by ChannelStateAdapter. Pull-to-refresh and the
 * IME search key load page 1 and replace the list. Scrolling to the end appends the next page,
 * guarded by isLoading and by the paging kept in mPageEntity. A DefenseControlEvent posts a zone
 * state change and then polls that zone every 3.5 seconds until its zoneState differs from the old
 * one, counting attempts in mCurrentQueryTime. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, refetches one zone after a delay and updates its row.
 */
package com.cyvenia.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zone Search Activity.
 *
 */
public class ZoneSearchActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = "ZoneSearchActivity";
    /**
     * Constant true, so every guarded Log call in this class runs.
     */
    private static final boolean DEBUG = true;

    /**
     * Values accepted in the ALARM_TYPE extra. Any other value, including the default 0, sends no
     * name filter, and only the empty-result toast treats 0 separately.
     */
    public static final int SEARCH_TYPE_DEVICE = 1;
    public static final int SEARCH_TYPE_ZONE = 2;

    private EditText mSearchTxt;

    private SwipeRefreshLayout mSwipe;

    private ExpandableListView mList;
    private ChannelStateAdapter mAdapter;
    /**
     * Paging from the last non-empty response. Null means nothing has loaded yet or the last
     * response was empty, and the scroll listener then never asks for more.
     */
    private AlarmList.PageEntity mPageEntity;

    private int mSearchType;

    /**
     * Stops a second load-more from starting while a request is in flight. loadData sets it and
     * the response callback clears it.
     */
    private boolean isLoading;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_search);
        // The action string must match the check in mListener.onReceive; the receiver is removed
        // in onDestroy.
        IntentFilter filter = new IntentFilter("com.cyvenia.security.cwchanged");
        registerReceiver(mListener, filter);

        // The extra is absent in some launches, which leaves 0 and makes searches unfiltered.
        mSearchType = getIntent().getIntExtra("ALARM_TYPE", 0);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(mToolBar);

        mSearchTxt = (EditText) findViewById(R.id.search);//deviceName,zoneName
        mSearchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. A new search always starts from page 1 and
                // replaces the list.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (DEBUG) Log.i(TAG, "search");
                    loadData(false);
                    return true;
                }
                return false;
            }
        });

        // Swipe
        mSwipe = (SwipeRefreshLayout) findViewById(R.id.alarm_swipe);
        mSwipe.setOnRefreshListener(this);
        mSwipe.setColorSchemeResources(R.color.loading_progress_color_1,
                R.color.loading_progress_color_2, R.color.loading_progress_color_3);
        // list
        mList = (ExpandableListView) findViewById(R.id.channel_list);
        mAdapter = new ChannelStateAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last item is on screen. For example, first 10 plus 5 visible
                // equals a total of 15. It is also true for an empty list (0 + 0 == 0), but
                // mPageEntity is then null, so nothing loads.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (DEBUG) Log.i(TAG, "load more.");
                    if (!isLoading && mPageEntity != null
                            && mPageEntity.getCurrentPage() < mPageEntity.getTotalPages()) {
                        // loadData returns false when offline, which leaves isLoading false so a
                        // later scroll can try again.
                        isLoading = loadData(true);
                    } else {
                        if (DEBUG) Log.i(TAG, "not load.");
                    }
                }

                // Pull-to-refresh works only while the first item is at the top, so an upward
                // scroll in the list is not taken as a refresh.
                if (firstVisibleItem != 0) {
                    mSwipe.setEnabled(false);
                } else {
                    mSwipe.setEnabled(true);
                }
            }
        });
    }

    /**
     * Returns true only if a request was actually sent. With isLoadMore set and paging known, it
     * asks for the page after the current one and appends it; otherwise it asks for page 1 and
     * replaces the list.
     */
    private boolean loadData(final boolean isLoadMore) {
        if (isNetConneted()) {
            mSwipe.setRefreshing(true);
            String url = "http://acloud.example:8088/queryZones.do";
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // For example, if currentPage is 2, pn becomes 3; a fresh search or missing paging
            // sends pn 1.
            if (mPageEntity != null && isLoadMore) {
                if (mPageEntity == null) {
                    formEncodingBuilder.add("pn", "" + 1);
                } else {
                    formEncodingBuilder.add("pn", "" + (mPageEntity.getCurrentPage() + 1));
                }
            } else {
                formEncodingBuilder.add("pn", "" + 1);
            }

            switch (mSearchType) {
                case SEARCH_TYPE_DEVICE:
                    formEncodingBuilder.add("deviceName",
                            mSearchTxt.getText().toString().trim());
                    break;
                case SEARCH_TYPE_ZONE:
                    formEncodingBuilder.add("zoneName",
                            mSearchTxt.getText().toString().trim());
                    break;
            }
            isLoading = true;
            OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData result) {
                    // The spinner and isLoading are cleared before parsing, so a parse exception
                    // below cannot leave them stuck on.
                    mSwipe.setRefreshing(false);
                    isLoading = false;

                    try {
                        if (DEBUG) Log.i(TAG, result.toString());
                        if (result.getCode() == 10000) {
                            ChannelState state = new Gson().fromJson(result.getContent(), ChannelState.class);
                            // Any missing or empty page, including an empty page reached through
                            // load-more, goes to the empty branch below.
                            if (state != null && state.getPage() != null
                                    && state.getPage().getResultList() != null
                                    && state.getPage().getResultList().size() != 0) {
                                if (isLoadMore) {
                                    if (state != null && state.getPage().getResultList() != null) {
                                        mAdapter.addListData(state.getPage().getResultList());
                                    } else {
                                        if (DEBUG) Log.i(TAG, "NULL DATA");
                                    }
                                } else {
                                    // A fresh search replaces the whole list with this response's
                                    // data.
                                    mAdapter.resetData(state);
                                }
                                // Paging is copied from each non-empty response so the next
                                // load-more computes pn from the page just received.
                                if (mPageEntity == null) {
                                    mPageEntity = new AlarmList.PageEntity();
                                }
                                mPageEntity.setCurrentPage(state.getPage().getCurrentPage());
                                mPageEntity.setTotalPages(state.getPage().getTotalPages());
                                mPageEntity.setNumPerPage(state.getPage().getNumPerPage());
                            } else {
                                switch (mSearchType) {
                                    case 0:
                                        showToast("暂无防区数据.");
                                        break;
                                    case SEARCH_TYPE_DEVICE:
                                        showToast("未搜索到该设备的防区数据.");
                                        break;
                                    case SEARCH_TYPE_ZONE:
                                        showToast("未搜索到该防区数据.");
                                        break;
                                    default:
                                        showToast("暂无防区数据.");
                                        break;
                                }
                                // Clearing the paging and the adapter after an empty result
                                // disables load-more until a later search returns data.
                                mPageEntity = null;
                                mAdapter.resetData(null);
                            }
                            if (DEBUG) Log.i(TAG, state.toString());
                        } else {
                            if (TextUtils.isEmpty(result.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(result.getDesc());
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        if (DEBUG) Log.e(TAG, e.toString());
                    } catch (Exception e) {
                        if (DEBUG) Log.e(TAG, e.toString());
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start Search Page.
     *
     * @param type
     *      search type
     */
    public static void startSearchPage(Context context, int type) {
        // Unlike startZlsetpage, this sets no FLAG_ACTIVITY_NEW_TASK, so callers pass an Activity
        // context.
        Intent intent = new Intent(context, ZoneSearchActivity.class);
        intent.putExtra("ALARM_TYPE", type);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mListener);
    }

    @Subscribe
    public void onDefenseControlEvent(final DefenseControlEvent event) {
        if (DEBUG) Log.i(TAG, "onDefenseControlEvent");
        String url = "http://acloud.example:8088/service/defence.do";
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("istate", "" + event.getState());
        builder.add("zoneNo", event.getDefenseZoneNo());
        OkhttpUtils.postRequest(this, url, builder, new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                dismissDialog();
                if (result.getCode() == 10000) {
                } else {
                    if (TextUtils.isEmpty(result.getDesc())) {
                        showToast(getString(R.string.friendly_error_toast));
                    } else {
                        showToast(result.getDesc());
                    }
                }
                queryZoneState(event.getDefenseZoneNo(), event.getOldstate(), event.getGroupPosition());
            }
        });
    }

    /**
     * Shared by every polling chain in this activity. It is reset to 0 on each final outcome.
     */
    private int mCurrentQueryTime = 0; //当前查询次数
    private static final int MAX_QUERY_TIME = 6; //最大查询次数
    /**
     * Each attempt waits 3500 ms on mSwipe's message queue, queries the single zone, and compares
     * its zoneState text with oldState. The counter is checked before it is incremented. Counts 0
     * to 5 retry, so at most 7 queries run (the first plus 6 retries), about 24.5 s in all, before
     * it gives up.
     */
    private void queryZoneState(final String zoneNo, final int oldState, final int groupPosition) {
        if (DEBUG) Log.i(TAG, "防区:" + zoneNo);
        if (isNetConneted()) {
            mSwipe.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String url = "http://acloud.example:8088/queryZone.do";
                    FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                    formEncodingBuilder.add("zoneNo", zoneNo);
                    OkhttpUtils.postRequest(ZoneSearchActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                        @Override
                        public void postResult(ResponseData result) {
                            if (result.getCode() == 10000) {
                                try {
                                    JSONObject object = new JSONObject(result.getContent());
                                    // Only the first element of "list" is used as the queried
                                    // zone. A missing array or an empty one throws, and the catch
                                    // below handles that.
                                    JSONArray jsonArray = object.optJSONArray("list");
                                    DefenceList.ListEntity data = new Gson().fromJson(jsonArray.get(0).toString(),
                                            DefenceList.ListEntity.class);
                                    if (DEBUG) Log.d(TAG, data.toString());

                                    // The state has not changed yet, so the server has not applied
                                    // the change; another delayed attempt is scheduled.
                                    if (data.getZoneState() != null && data.getZoneState().equals("" + oldState)) {
                                        if (mCurrentQueryTime < MAX_QUERY_TIME) {
                                            queryZoneState(zoneNo, oldState, groupPosition);
                                            // The increment runs after the next attempt is
                                            // scheduled but before that attempt fires, because of
                                            // the 3500 ms delay.
                                            mCurrentQueryTime++;
                                            return;
                                        } else {
                                            showToast("状态未查询到，稍后再试.");
                                            mCurrentQueryTime = 0;
                                            // The wait has run out. The row's pending mark is
                                            // removed, and the row keeps its old display.
                                            mAdapter.removePendingPos(groupPosition);
                                        }
                                    } else if (data.getZoneState() != null && !data.getZoneState().equals("" + oldState)) {
                                        mCurrentQueryTime = 0;
                                        mAdapter.updateZoneState(getCSFromData(data));
                                        mAdapter.removePendingPos(groupPosition);
                                        showToast("恭喜您操作成功!");
                                        return;
                                    } else {
                                        showToast("状态未查询到，稍后再试.");
                                        mCurrentQueryTime = 0;
                                        mAdapter.removePendingPos(groupPosition);
                                        mAdapter.updateZoneState(getCSFromData(data));
                                    }
                                } catch (Exception e) {
                                    if (DEBUG) Log.e(TAG, e.toString());
                                    showToast("状态未查询到，稍后再试.");
                                    mCurrentQueryTime = 0;
                                    mAdapter.removePendingPos(groupPosition);
                                }

                            } else {
                                mCurrentQueryTime = 0;
                                if (TextUtils.isEmpty(result.getDesc())) {
                                    showToast(getString(R.string.friendly_error_toast));
                                } else {
                                    showToast(result.getDesc());
                                }
                            }
                            // Reached on every path that did not return early, that is, when
                            // polling ends without success.
                            dismissDialog();
                        }
                    });
                }
            }, 3500);
        }
    }

    @Subscribe
    public void onChannelChangeEvent(ChannelChangeEvent event) {
        if (DEBUG) Log.i(TAG, "onChannelChangeEvent");
        // A channel change reloads page 1 with the current search text.
        loadData(false);
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    /**
     * 将防区数据转换为列表项
     * @param data 防区数据
     */
    private ChannelState.PageEntity.ResultListEntity getCSFromData(DefenceList.ListEntity data) {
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
     * 触网防区改变广播.
     */
    private BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyvenia.security.cwchanged")) {
                if (DEBUG) Log.i(TAG, "on receive ACTION_CW_CHANGED.");
                if (intent.getSerializableExtra("cwdata") instanceof DefenceList.ListEntity) {
                    DefenceList.ListEntity data = (DefenceList.ListEntity) intent
                            .getSerializableExtra("cwdata");
                    ZoneSearchActivity.this.queryZoneCwState(data.getZoneNo());
                }
            }
        }
    };

    /**
     * Runs one delayed query, with no retries and no dialog, and passes the fetched entity to
     * updateItem. A parse error is only logged, and a code other than 10000 shows desc or the
     * generic error.
     */
    private void queryZoneCwState(final String zoneNo) {
        if (DEBUG) Log.i(TAG, "触网防区修改，" + zoneNo);
        if (isNetConneted()) {
            mSwipe.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String url = "http://acloud.example:8088/queryZone.do";
                    FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                    formEncodingBuilder.add("zoneNo", zoneNo);
                    OkhttpUtils.postRequest(ZoneSearchActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                        @Override
                        public void postResult(ResponseData result) {
                            if (result.getCode() == 10000) {
                                try {
                                    JSONObject object = new JSONObject(result.getContent());
                                    JSONArray jsonArray = object.optJSONArray("list");
                                    DefenceList.ListEntity data = new Gson().fromJson(jsonArray.get(0).toString(),
                                            DefenceList.ListEntity.class);
                                    if (DEBUG) Log.d(TAG, data.toString());
                                    mAdapter.updateItem(data);
                                } catch (Exception e) {
                                    if (DEBUG) Log.e(TAG, e.toString());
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
    }
}
