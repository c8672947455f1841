/*
 * Lists one device's defence zones in an expandable list and lets the user pull to refresh, change
 * one zone, or select several zones and send a batch change guarded by a device password. The
 * device number comes from the launch intent and is read again on onNewIntent. Every server call
 * posts form fields through OkhttpUtils, and result code 10000 is the only value taken as success.
 * After a single-zone change the activity polls that zone every 3.5 s until its state differs from
 * the old one or the retry limit is reached, using mCurrentQueryTime as the shared counter. A
 * broadcast re-reads one zone, and bus events reload the list or start a zone change.
 */
package com.cyvenia.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvenia.adapter.ChannelAdapter;
import com.cyvenia.data.DefenceList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.ChannelChangeEvent;
import com.cyvenia.eventbus.CwConfigSuccess;
import com.cyvenia.eventbus.DefenseControlEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.utils.OkhttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = "ChannelListActivity";
    /**
     * A compile-time true, so every Log call below runs; setting it false drops them all.
     */
    private static final boolean DEBUG = true;

    /**
     * Intent extra keys written by startChannelList and read back by dealIntent.
     */
    public static final String DEVICE_NO = "DEVICE_NO";
    public static final String OPERATER = "operater";
    /**
     * Sent as deviceNo in the list request and the batch request, so it must be set before
     * loadData first runs.
     */
    private String mDeviceNo;

    /**
     * The counter is checked before it is incremented, so values 0 to 5 each allow one more query:
     * the first query plus six re-queries makes seven, about 24.5 s of delays in all, before the
     * give-up toast.
     */
    private static final int MAX_QUERY_TIME = 6;
    /**
     * The sender must put a DefenceList.ListEntity under the "cwdata" extra, or the receiver
     * ignores the broadcast.
     */
    public static final String ACTION_CW_CHANGED = "com.cyvenia.security.cwchanged";

    /**
     * Holds the batch buttons and is visible only while the adapter is in editable mode.
     */
    private LinearLayout mSelectionBoard;
    private SwipeRefreshLayout mSwipe;
    private ExpandableListView mList;

    private TextView mAllSelect;

    private ChannelAdapter mAdapter;

    /**
     * Read from the OPERATER extra, defaulting to 0 when the extra is absent.
     */
    private int mOperator;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while the activity
     * exists.
     */
    private BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CW_CHANGED)) {
                if (DEBUG) Log.i(TAG, "on receive ACTION_CW_CHANGED.");
                // The instanceof check also rejects a missing extra (null) before the cast.
                if (intent.getSerializableExtra("cwdata") instanceof DefenceList.ListEntity) {
                    DefenceList.ListEntity data = (DefenceList.ListEntity) intent.getSerializableExtra("cwdata");
                    queryZoneCwState(data.getZoneNo());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        IntentFilter filter = new IntentFilter(ACTION_CW_CHANGED);
        // Paired with unregisterReceiver in onDestroy; each register needs exactly one unregister.
        registerReceiver(mListener, filter);
        initView();
    }

    private void initView() {
        // Must run before the loadData(0) call at the end of this method, because the request
        // reads mDeviceNo.
        dealIntent(getIntent());

        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("防区列表");
        mSelectionBoard = ((LinearLayout) findViewById(R.id.select_board));
        // Has to precede getSupportActionBar below, which returns the bar installed here.
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        mList = ((ExpandableListView) findViewById(R.id.channel_list));
        mAdapter = new ChannelAdapter(this);
        mList.setAdapter(mAdapter);
        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mSwipe.setOnRefreshListener(this);
        mSwipe.setColorSchemeResources(R.color.loading_progress_color_1,
                R.color.loading_progress_color_2, R.color.loading_progress_color_3);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the list is at its very top: first item
                // index 0 and its view's top at 0. Anywhere lower it is disabled, so a downward
                // drag scrolls the list instead of refreshing. If item 0 is visible but partly
                // scrolled, the enabled state is left as it was.
                if (firstVisibleItem == 0) {
                    View firstVisibleItemView = view.getChildAt(0);
                    if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0) {
                        mSwipe.setEnabled(true);
                    }
                } else {
                    mSwipe.setEnabled(false);
                }
            }
        });
        mAllSelect = ((TextView) findViewById(R.id.allselect));
        mAllSelect.setOnClickListener(this);
        findViewById(R.id.select_bufang).setOnClickListener(this);
        findViewById(R.id.select_chefang).setOnClickListener(this);

        // Initial load with no delay.
        loadData(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the two fields are replaced; no reload is started here.
        dealIntent(intent);
    }

    private void dealIntent(Intent intent) {
        // A null intent keeps the previous device number and operator.
        if (intent != null) {
            mDeviceNo = intent.getStringExtra(DEVICE_NO);
            mOperator = intent.getIntExtra(OPERATER, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mListener);
    }

    /**
     * Returns silently when offline, leaving the dialog and spinner untouched. Otherwise both are
     * shown at once and stay up for the whole delay (for example 12000 ms after a batch change)
     * plus the request. The request runs from a runnable posted to mAllSelect, so it starts on the
     * UI thread.
     */
    private void loadData(long delayTime) {
        if (!isNetConneted()) return;

        showDialog();
        mSwipe.setRefreshing(true);
        final FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("deviceNo", mDeviceNo);
        mAllSelect.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkhttpUtils.postRequest(ChannelListActivity.this, "http://cloud.example:8088/queryDeviceZones.do", formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        dismissDialog();
                        mSwipe.setRefreshing(false);
                        try {
                            if (DEBUG) Log.i(TAG, result.toString());
                            // On success the adapter is reset even with an empty result, which
                            // clears the shown list before the toast.
                            if (result.getCode() == 10000) {
                                DefenceList data = new Gson().fromJson(result.getContent(), DefenceList.class);
                                mAdapter.resetData(data);
                                // Covers a null parse result, a null list and an empty list alike.
                                if (data == null || data.getList() == null || data.getList().size() == 0) {
                                    showToast("暂无防区数据.");
                                }
                                if (DEBUG) Log.i(TAG, data.toString());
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
            }
        }, delayTime);

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-activity context.
     */
    public static void startChannelList(Context context, String deviceNo, int operater) {
        Intent i = new Intent(context, ChannelListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(DEVICE_NO, deviceNo);
        i.putExtra(OPERATER, operater);
        context.startActivity(i);
    }

    @Subscribe
    public void onChannelChangeEvent(ChannelChangeEvent event) {
        if (DEBUG) Log.i(TAG, "onChannelChangeEvent");
        loadData(0);
    }


    @Subscribe
    public void onDefenseControlEvent(final DefenseControlEvent event) {
        if (DEBUG) Log.i(TAG, "onDefenseControlEvent");
        String url = "http://cloud.example:8088/service/defence.do";
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("istate", "" + event.getState());
        formEncodingBuilder.add("zoneNo", event.getDefenseZoneNo());
        // This dialog is dismissed in the response, and queryZoneState may dismiss it again later.
        showDialog();
        OkhttpUtils.postRequest(ChannelListActivity.this,
                url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        dismissDialog();
                        if (result.getCode() != 10000) {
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
     * Shared by every running poll and reset to 0 on each final outcome: success, give-up, parse
     * failure or server error.
     */
    private int mCurrentQueryTime = 0;


    /**
     * Each call waits 3500 ms, then fetches the zone once. If the returned state still equals
     * oldState, it calls itself again until MAX_QUERY_TIME is used up. A changed state updates the
     * adapter row and clears the pending group position.
     */
    private void queryZoneState(final String zoneNo, final int oldState, final int groupPosition) {
        if (DEBUG) Log.i(TAG, "防区:" + zoneNo);
        if (DEBUG) Log.i(TAG, "oldState:" + oldState);
        if (!isNetConneted()) return;

        mSwipe.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = "http://cloud.example:8088/queryZone.do";
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("zoneNo", zoneNo);
                OkhttpUtils.postRequest(ChannelListActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        if (result.getCode() == 10000) {
                            try {
                                JSONObject object = new JSONObject(result.getContent());
                                JSONArray jsonArray = object.optJSONArray("list");
                                // Only the first list element is read; a missing "list" or an
                                // empty array throws and lands in the catch below.
                                DefenceList.ListEntity data = new Gson().fromJson(jsonArray.get(0).toString(), DefenceList.ListEntity.class);
                                if (DEBUG) Log.d(TAG, data.toString());
                                // The state is compared as text, for example oldState 2 is
                                // compared with "2", so a value the server formats differently
                                // never matches.
                                if (data.getZoneState() != null && data.getZoneState().equals("" + oldState)) {
                                    if (mCurrentQueryTime < MAX_QUERY_TIME) {
                                        // The re-query is only scheduled here, so incrementing
                                        // after the call still takes effect before it runs.
                                        queryZoneState(zoneNo, oldState, groupPosition);
                                        mCurrentQueryTime++;
                                        return;
                                    }
                                    showToast("状态未查询到，稍后再试.");
                                    mCurrentQueryTime = 0;
                                } else {
                                    // Reached when the state differs or is null; the inner check
                                    // separates a real change from a null state.
                                    if (data.getZoneState() != null && !data.getZoneState().equals("" + oldState)) {
                                        mCurrentQueryTime = 0;
                                        mAdapter.updateZoneState(data);
                                        mAdapter.removePendingPos(groupPosition);
                                        showToast("恭喜您操作成功!");
                                        return;
                                    } else {
                                        showToast("状态未查询到，稍后再试.");
                                        mCurrentQueryTime = 0;
                                        // A null state still updates the row and clears the
                                        // pending position, so the row stops waiting.
                                        mAdapter.updateZoneState(data);
                                        mAdapter.removePendingPos(groupPosition);
                                    }
                                }
                            } catch (Exception e) {
                                if (DEBUG) Log.e(TAG, e.toString());
                                showToast("状态未查询到，稍后再试.");
                                mCurrentQueryTime = 0;
                            }
                        } else {
                            mCurrentQueryTime = 0;
                            if (TextUtils.isEmpty(result.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(result.getDesc());
                            }
                        }
                        // The early-return branches (retry and success) skip this call.
                        dismissDialog();
                    }
                });
            }
        }, 3500);
    }

    /**
     * Like queryZoneState but with a single delayed fetch and no retries. The fetched entity
     * replaces its row through updateItem. Parse failures are only logged, without a toast.
     */
    private void queryZoneCwState(final String zoneNo) {
        if (DEBUG) Log.i(TAG, "触网防区修改，" + zoneNo);
        if (!isNetConneted()) return;

        mSwipe.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = "http://cloud.example:8088/queryZone.do";
                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("zoneNo", zoneNo);
                OkhttpUtils.postRequest(ChannelListActivity.this, url, formEncodingBuilder, new CyHttpInterface() {
                    @Override
                    public void postResult(ResponseData result) {
                        if (result.getCode() == 10000) {
                            try {
                                JSONObject object = new JSONObject(result.getContent());
                                JSONArray jsonArray = object.optJSONArray("list");
                                DefenceList.ListEntity data = new Gson().fromJson(jsonArray.get(0).toString(), DefenceList.ListEntity.class);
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


    @Override
    public void onRefresh() {
        loadData(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allselect:
                mAdapter.updateEditable();
                if (mAdapter.isEditable()) {
                    if (mAdapter.getSelections().size() == 0) {
                        showToast("没有可以布撤防的防区!");
                        return;
                    }
                    mAllSelect.setText(getString(R.string.cancel));
                    mSelectionBoard.setVisibility(View.VISIBLE);
                } else {
                    mAllSelect.setText(getString(R.string.all_select));
                    mSelectionBoard.setVisibility(View.GONE);
                }
                break;
            case R.id.select_bufang:
                if (mAdapter.getSelections().size() == 0) {
                    showToast("请选择需要布防的防区!");
                } else {
                    batchDefence(2, mAdapter.getSelections());
                }
                break;
            case R.id.select_chefang:
                if (mAdapter.getSelections().size() == 0) {
                    showToast("请选择需要撤防的防区!");
                } else {
                    batchDefence(1, mAdapter.getSelections());
                }
                break;
        }
    }

    /**
     * Joins the zone ids with commas, for example ["3","7"] builds "3,7," and the delete trims it
     * to "3,7". The delete assumes at least one id; both callers check the selection size first.
     */
    private void batchDefence(final int state, ArrayList<String> zones) {
        final StringBuilder sb = new StringBuilder();
        for (String str : zones) {
            sb.append(str);
            sb.append(",");
        }
        // 删除多余的逗号
        sb.delete(sb.length() - 1, sb.length());
        if (DEBUG) Log.d(TAG, sb.toString());
        // When offline no dialog is shown and nothing is sent.
        if (isNetConneted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            View view = LayoutInflater.from(this).inflate(
                    R.layout.alert_dialog_input, null);
            builder.setView(view);
            final EditText inputpwd = (EditText) view
                    .findViewById(R.id.input);
            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String pwd = inputpwd.getText().toString();
                            // An empty password only shows a toast; no request is made.
                            if (TextUtils.isEmpty(pwd)) {
                                showToast("请输入设备密码再进行操作!");
                            } else {
                                final FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                                formEncodingBuilder.add("pwd", pwd);
                                formEncodingBuilder.add("zoneNos", sb.toString());
                                formEncodingBuilder.add("istate", "" + state);
                                formEncodingBuilder.add("deviceNo", mDeviceNo);
                                showDialog();
                                OkhttpUtils.postRequest(
                                        ChannelListActivity.this,
                                        "http://cloud.example:8088/service/batchDefence.do",
                                        formEncodingBuilder, new CyHttpInterface() {
                                            @Override
                                            public void postResult(ResponseData result) {
                                                dismissDialog();
                                                // On success a notice is shown whose confirm button
                                                // reloads the list after 12 s. The activity also
                                                // leaves edit mode, which was on because the batch
                                                // buttons are only visible then.
                                                if (result.getCode() == 10000) {
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                                            ChannelListActivity.this).setTitle("提示").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            loadData(12000);
                                                        }
                                                    });
                                                    if (state == 1) {
                                                        alertDialog.setMessage("恭喜您批量撤防成功!\n后台可能需要几分钟响应时间，请您稍后查看!");
                                                    } else {
                                                        alertDialog.setMessage("恭喜您批量布防成功!\n后台可能需要几分钟响应时间，请您稍后查看!");
                                                    }
                                                    alertDialog.show();
                                                    mAdapter.updateEditable();
                                                    mSelectionBoard.setVisibility(View.GONE);
                                                    mAllSelect.setText(getString(R.string.all_select));
                                                } else {
                                                    if (TextUtils.isEmpty(result.getDesc())) {
                                                        showToast(getString(R.string.friendly_error_toast));
                                                    } else {
                                                        showToast(result.getDesc());
                                                    }
                                                }
                                            }
                                        });
                                // Closes the password dialog as soon as the request is sent,
                                // without waiting for the reply.
                                dialog.cancel();
                            }
                        }
                    });
            AlertDialog pwdDialog = builder.create();
            // State 1 gets one title, and every other state gets the other.
            if (state == 1) {
                pwdDialog.setTitle("批量撤防");
            } else {
                pwdDialog.setTitle("批量布防");
            }
            pwdDialog.show();
            // Cleared and focused after show(), so the field starts empty each time.
            inputpwd.setText("");
            inputpwd.requestFocus();
        }
    }

    /**
     * Only logs the event's data; it changes no state.
     */
    public void onCwConfigSuccess(CwConfigSuccess event) {
        if (DEBUG) Log.d(TAG, "onCwConfigSuccess");
        if (DEBUG) Log.i(TAG, "event:" + event.getData().toString());
    }

}
