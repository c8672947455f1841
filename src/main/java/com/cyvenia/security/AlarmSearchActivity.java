/*
 * Lists alarm records fetched from a server in one of five search modes, chosen by the int extra
 * that startSearchPage puts under "ALARM_TYPE". onCreate reads that mode and shows the matching
 * inputs: a date range, alarm-type buttons, or a text box for a device or zone name. The keyboard
 * search action, the search button, the type buttons and the swipe gesture all call loadData,
 * which builds POST form fields for the mode and page, posts them through OkhttpUtils, parses the
 * JSON into AlarmList and appends the rows to mData. mPage holds the latest paging data, and it
 * decides whether a load-more request, sent through MyRunnable, asks for another page. Otto events
 * update the state and memo of rows already loaded.
 */
package com.cyvenia.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.cyvenia.data.AlarmList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AlarmDealSuccessEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.AnimRFRecyclerView;
import com.cyvenia.ui.DividerItem;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cydario.rfview.manager.AnimRFLinearLayoutManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is its own swipe-refresh listener, and its own click listener for the search, date
 * and type buttons registered in onCreate.
 */
public class AlarmSearchActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * These values arrive as the "ALARM_TYPE" extra. They pick both the UI set up in onCreate and
     * the URL and fields built in loadData.
     */
    public static final int SEARCH_TYPE_UNDEAL = 1;
    public static final int SEARCH_TYPE_BYTIME = 2;
    public static final int SEARCH_TYPE_BYALARMTYPE = 3;
    public static final int SEARCH_TYPE_BY_DEVICENAME = 4;
    public static final int SEARCH_TYPE_BY_DEFENSENAME = 5;

    private static final String TAG = "AlarmSearchActivity";
    /**
     * Gates the verbose Log.d output. Other logging runs regardless.
     */
    private static final boolean DEBUG = true;

    /**
     * TIME_FORMAT parses and shows each row's WARNDATE. TIME_PICK_FORMAT is the day-only form sent
     * as beginDate and endDate.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_PICK_FORMAT = "yyyy-MM-dd";

    private AnimRFRecyclerView mRecylerView;
    private EditText mSearchTxt;
    /**
     * Holds every row loaded since the last pull refresh, with pages appended in the order they
     * arrive. The adapter reads rows from here.
     */
    private ArrayList<AlarmList.PageEntity.ResultListEntity> mData = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefresh;
    private AlarmAdapter mAlarmAdapter;
    /**
     * Paging data from the latest response. It is null before any response, or when the server
     * sends no page, and then load-more requests stop.
     */
    private AlarmList.PageEntity mPage;
    private View mFooter;
    private TextView mTimeBegin;
    private TextView mTimeEnd;
    /**
     * These strings are sent as the date range. They and the Date fields are set only in
     * time-search mode, where the Dates seed the pickers.
     */
    private String mBegin, mEnd;
    private Date mEndDate;
    private Date mBeginDate;
    /**
     * Stays -1 when the extra is missing. No switch case matches -1, so onCreate leaves just the
     * plain search box.
     */
    private int mSearchType = -1;
    /**
     * -1 until a type button is tapped. Values 0 to 3 become warnType fence, net, dev and fire in
     * loadData.
     */
    private int mSearchByAlarmType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_search);

        // A missing extra yields -1, which reaches loadData's default branch.
        mSearchType = getIntent().getIntExtra("ALARM_TYPE", -1);

        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        mSearchTxt = ((EditText) findViewById(R.id.search));
        mSearchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A search runs only on the keyboard's search action, not on each change of the text.
        mSearchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action. Any other action gets false and falls
                // back to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.i(TAG, "search");
                    loadData(true, mSearchType);
                    handled = true;
                }
                return handled;
            }
        });
        // Must run before the switch, because the unhandled-alarm case calls loadData at once, and
        // loadData drives mSwipeRefresh.
        initView();
        switch (mSearchType) {
            case SEARCH_TYPE_UNDEAL:
                // Only this mode loads on open. The other modes wait for a button, the keyboard
                // action or a swipe.
                loadData(true, SEARCH_TYPE_UNDEAL);
                mSearchTxt.setVisibility(View.GONE);
                mToolBar.setTitle("未处理报警");
                break;
            case SEARCH_TYPE_BYTIME:
                findViewById(R.id.datepicker).setVisibility(View.VISIBLE);
                mTimeBegin = (TextView) findViewById(R.id.datestart);
                mTimeEnd = (TextView) findViewById(R.id.dateend);
                mTimeBegin.setOnClickListener(this);
                mTimeEnd.setOnClickListener(this);
                mSearchTxt.setHint("请选择报警时间");
                mSearchTxt.setEnabled(false);
                // The default range covers the last 30 days. 30*24*60*60*1000l is 2,592,000,000
                // ms, above the int maximum of 2,147,483,647, so the long literal makes the
                // product long and keeps it from overflowing.
                mEndDate = new Date();
                mBeginDate = new Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000l);
                mBegin = DateFormat.format(TIME_PICK_FORMAT, mBeginDate).toString();
                mEnd = DateFormat.format(TIME_PICK_FORMAT, mEndDate).toString();
                mTimeBegin.setText("起始\n" + mBegin);
                mTimeEnd.setText("结束\n" + mEnd);
                mSearchTxt.setVisibility(View.GONE);
                mToolBar.setTitle("报警按时间搜索");

                // The search button sends the range currently held in mBegin and mEnd.
                findViewById(R.id.divider).setVisibility(View.VISIBLE);
                findViewById(R.id.gosearch).setVisibility(View.VISIBLE);
                findViewById(R.id.gosearch).setOnClickListener(this);
                break;
            // Each type button sets mSearchByAlarmType and searches right away. The text box stays
            // disabled.
            case SEARCH_TYPE_BYALARMTYPE:
                mSearchTxt.setHint("请选择报警类型进行搜索");
                mSearchTxt.setEnabled(false);
                findViewById(R.id.typesearch).setVisibility(View.VISIBLE);
                findViewById(R.id.type_fence).setOnClickListener(this);
                findViewById(R.id.type_dev).setOnClickListener(this);
                findViewById(R.id.type_net).setOnClickListener(this);
                findViewById(R.id.type_fire).setOnClickListener(this);
                break;
            case SEARCH_TYPE_BY_DEVICENAME:
                mSearchTxt.setHint("请输入设备名称");
                break;
            case SEARCH_TYPE_BY_DEFENSENAME:
                mSearchTxt.setHint("请输入防区名称");
                break;
        }
        // The title was set in the switch before the toolbar is installed as the action bar.
        setSupportActionBar(mToolBar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
    }

    /**
     * The type should be one of the SEARCH_TYPE constants. Any other value falls to the default
     * request in loadData.
     */
    public static void startSearchPage(Context context, int type) {
        Intent intent = new Intent(context, AlarmSearchActivity.class);
        intent.putExtra("ALARM_TYPE", type);
        context.startActivity(intent);
    }

    /**
     * Sets up the swipe layout, the list, its footer and the load-more hook. Adapter creation
     * waits for the first response.
     */
    private void initView() {
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.alarm_swipe);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.loading_progress_color_1, R.color.loading_progress_color_2, R.color.loading_progress_color_3);
        mRecylerView = (AnimRFRecyclerView) findViewById(R.id.alarmlist);
        mRecylerView.setLayoutManager(new AnimRFLinearLayoutManager(this));
        // The footer starts visible. postResult later shows or hides it depending on whether more
        // pages remain.
        mFooter = LayoutInflater.from(this).inflate(R.layout.footer_view, null);
        mRecylerView.addFootView(mFooter);
        mRecylerView.setHeaderImageMinAlpha(0.6f);
        mRecylerView.setHasFixedSize(true);
        mRecylerView.addItemDecoration(new DividerItem(this, 0));
        // The list's own refresh callback does nothing. Pull refresh goes through the
        // SwipeRefreshLayout to this activity's onRefresh.
        mRecylerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // The thread only posts work back through the list view, so loadData still runs on
                // the UI thread.
                new Thread(new MyRunnable(false)).start();
            }
        });
        mRecylerView.setRefreshEnable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gosearch:
                loadData(true, mSearchType);
                break;
            case R.id.datestart:
                showTimeBegin();
                break;
            case R.id.dateend:
                showTimeEnd();
                break;
            case R.id.type_fence:
                // Codes 0 to 3 match the warnType switch in loadData. Passing mSearchType means a
                // later swipe repeats the same type.
                mSearchByAlarmType = 0;
                loadData(true, mSearchType);
                break;
            case R.id.type_net:
                mSearchByAlarmType = 1;
                loadData(true, mSearchType);
                break;
            case R.id.type_dev:
                mSearchByAlarmType = 2;
                loadData(true, mSearchType);
                break;
            case R.id.type_fire:
                mSearchByAlarmType = 3;
                loadData(true, mSearchType);
                break;
        }
    }

    /**
     * Opens a single-date picker on the month of mBeginDate. The dialog is shown first, and then
     * its window content is replaced with the picker, centred.
     */
    private void showTimeBegin() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        DatePicker picker = new DatePicker(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mBeginDate);
        // Calendar.MONTH counts from 0, so the +1 makes a 1-12 month. For example, March is 2 and
        // is passed as 3.
        picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        picker.setMode(DPMode.SINGLE);
        picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                dialog.dismiss();
                SimpleDateFormat formatter = new SimpleDateFormat(TIME_PICK_FORMAT);
                try {
                    if (DEBUG) Log.d(TAG, "begin:" + date);
                    // Parsing and reformatting with TIME_PICK_FORMAT pads single-digit month and
                    // day fields to two digits. On a parse failure mBeginDate and mBegin keep their
                    // old values.
                    mBeginDate = formatter.parse(date);
                    mBegin = formatter.format(mBeginDate);
                    mTimeBegin.setText("起始\n" + mBegin);
                } catch (ParseException p) {
                    if (DEBUG) Log.d(TAG, p.toString());
                }
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(picker, params);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Works like showTimeBegin, but starts from mEndDate and writes mEndDate, mEnd and the end
     * label.
     */
    private void showTimeEnd() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        DatePicker picker = new DatePicker(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEndDate);
        picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        picker.setMode(DPMode.SINGLE);
        picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                dialog.dismiss();
                SimpleDateFormat formatter = new SimpleDateFormat(TIME_PICK_FORMAT);
                try {
                    if (DEBUG) Log.d(TAG, "end:" + date);
                    // On a parse failure mEndDate and mEnd keep their old values.
                    mEndDate = formatter.parse(date);
                    mEnd = formatter.format(mEndDate);
                    mTimeEnd.setText("结束\n" + mEnd);
                } catch (ParseException p) {
                    if (DEBUG) Log.d(TAG, p.toString());
                }
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(picker, params);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Called from MyRunnable when its flag is true, to redraw every row.
     */
    public void refreshComplate() {
        mRecylerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The adapter exists only after the first response, hence the null check.
     */
    public void loadMoreComplate() {
        if (mRecylerView.getAdapter() != null) {
            mRecylerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * isPullRefresh=true clears mData and requests page 1. false requests mPage.currentPage+1 only
     * while pages remain, for example currentPage 2 of totalPages 5 sends pn=3. On the last page,
     * or before any page has loaded, it just dismisses the dialog. With no network it only ends
     * the refresh.
     */
    private void loadData(final boolean isPullRefresh, final int state) {
        // The SEARCH_TYPE cases read mSearchType, not the state parameter.
        if (isNetConneted()) {
            String url;
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // The box text is read in every mode but is sent only by the alarm-type, device-name
            // and zone-name cases.
            String searchKey = mSearchTxt.getText().toString();
            switch (mSearchType) {
                case SEARCH_TYPE_UNDEAL:
                    url = "http://api.example:8088/queryWarningsPage.do";
                    formEncodingBuilder.add("istate", "0");
                    break;
                case SEARCH_TYPE_BYTIME:
                    if (DEBUG)
                        Log.d(TAG, "time search.");
                    url = "http://api.example:8088/searchWarns.do";
                    formEncodingBuilder.add("searchType", "0");
                    formEncodingBuilder.add("beginDate", mBegin);
                    formEncodingBuilder.add("endDate", mEnd);
                    break;
                case SEARCH_TYPE_BYALARMTYPE:
                    // No type chosen yet: show a toast, stop the spinner and send nothing.
                    if (mSearchByAlarmType == -1) {
                        showToast("请选择报警类型进行搜索");
                        mSwipeRefresh.setRefreshing(false);
                        return;
                    }
                    url = "http://api.example:8088/searchWarns.do";
                    formEncodingBuilder.add("searchType", "1");
                    // The alarm-type search also sends the box text as deviceName, next to
                    // warnType.
                    formEncodingBuilder.add("deviceName", searchKey);
                    switch (mSearchByAlarmType) {
                        case 0:
                            formEncodingBuilder.add("warnType", "fence");
                            break;
                        case 1:
                            formEncodingBuilder.add("warnType", "net");
                            break;
                        case 2:
                            formEncodingBuilder.add("warnType", "dev");
                            break;
                        case 3:
                            formEncodingBuilder.add("warnType", "fire");
                            break;
                    }
                    break;
                case SEARCH_TYPE_BY_DEFENSENAME:
                    url = "http://api.example:8088/searchWarns.do";
                    formEncodingBuilder.add("searchType", "3");
                    formEncodingBuilder.add("zoneName", searchKey);
                    // An empty name returns before any request, and the fields already added are
                    // dropped along with the builder.
                    if (TextUtils.isEmpty(searchKey)) {
                        showToast("请输入防区名称");
                        mSearchTxt.requestFocus();
                        mSwipeRefresh.setRefreshing(false);
                        return;
                    }
                    break;
                case SEARCH_TYPE_BY_DEVICENAME:
                    url = "http://api.example:8088/searchWarns.do";
                    formEncodingBuilder.add("searchType", "2");
                    formEncodingBuilder.add("deviceName", searchKey);
                    if (TextUtils.isEmpty(searchKey)) {
                        showToast("请输入设备名称");
                        mSearchTxt.requestFocus();
                        mSwipeRefresh.setRefreshing(false);
                        return;
                    }
                    break;
                // With no known mode, the request carries only the paging fields and the random
                // value.
                default:
                    url = "http://api.example:8088/searchWarns.do";
                    break;
            }
            // Only a state of 0 adds the istate filter. None of the SEARCH_TYPE constants equals
            // 0, so the usual callers that pass mSearchType never add it here.
            if (state == 0) {
                formEncodingBuilder.add("istate", "0");
            }
            if (isPullRefresh) {
                // Clears the old rows before the request, so results from an earlier search never
                // mix in. The notify empties the list on screen at once.
                mData.clear();
                if (mAlarmAdapter != null) {
                    mAlarmAdapter.notifyDataSetChanged();
                }
                formEncodingBuilder.add("pn", "1");
            } else {
                if (mPage != null && mPage.getCurrentPage() < mPage.getTotalPages()) {
                    formEncodingBuilder.add("pn", "" + (mPage.getCurrentPage() + 1));
                } else {
                    if (mPage == null) {
                    } else if (mPage.getTotalPages() > 0) {
                    }
                    dismissDialog();
                    return;
                }
            }
            // random value keeps the request from being served from a cache
            formEncodingBuilder.add("rn", "" + Math.random());
            // The spinner starts here, and the first statement of postResult stops it.
            mSwipeRefresh.setRefreshing(true);
            // Hides the keyboard so it does not cover the results.
            Utility.hideInputMethod(this, mSearchTxt);
            OkhttpUtils.postRequest(this, url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(ResponseData result) {
                    try {
                        mSwipeRefresh.setRefreshing(false);
                        // Malformed JSON throws JsonSyntaxException, which is caught below. Any
                        // rows from earlier pages stay in mData.
                        AlarmList list = new Gson().fromJson(result.getContent(), AlarmList.class);
                        // The first response creates the adapter over mData. Later responses
                        // append, then call resetData so the adapter's copy matches.
                        if (mAlarmAdapter == null) {
                            if (list.getPage() != null && list.getPage().getResultList() != null) {
                                mData.addAll(list.getPage().getResultList());
                            }
                            mAlarmAdapter = new AlarmAdapter(mData);
                            mRecylerView.setAdapter(mAlarmAdapter);
                            if (DEBUG) Log.d(TAG, mData.toString());
                        } else {
                            if (list.getPage() != null && list.getPage().getResultList() != null) {
                                mData.addAll(list.getPage().getResultList());
                                mAlarmAdapter.resetData(mData);
                            }
                        }
                        // Replaced even when null, and a null page makes the next load-more return
                        // early.
                        mPage = list.getPage(); // 更新分页数据
                        // For example, currentPage 3 of totalPages 3 hides the footer and turns
                        // off the list's refresh, while 2 of 3 keeps both.
                        if (mPage != null && mPage.getCurrentPage() < mPage.getTotalPages()) {
                            mRecylerView.setRefreshEnable(true);
                            mFooter.setVisibility(View.VISIBLE);
                        } else {
                            mRecylerView.setRefreshEnable(false);
                            mFooter.setVisibility(View.GONE);
                        }
                        loadMoreComplate();
                        // A missing page or zero total pages means the search found nothing, so a
                        // toast says so.
                        if (mPage == null || mPage.getTotalPages() == 0) {
                            showToast("未搜索到报警记录!");
                        }
                        if (isPullRefresh) {
                            mRecylerView.refreshComplate();
                        }
                    } catch (JsonSyntaxException je) {
                        if (DEBUG) Log.e(TAG, je.toString());
                    } catch (NullPointerException n) {
                        Log.e(TAG, n.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        } else {
            // Without a network, the spinner just stops and no request or message follows.
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        mData.clear();
        if (mAlarmAdapter != null) {
            mAlarmAdapter.notifyDataSetChanged();
        }
        loadData(true, mSearchType);
    }

    /**
     * Runs on a background thread but only posts to the list view's queue, so adapter and view
     * work stays on the UI thread.
     */
    class MyRunnable implements Runnable {

        boolean isRefresh;

        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        public void run() {
            mRecylerView.post(new Runnable() {

                @Override
                public void run() {
                    // true only redraws the list. false requests the next page.
                    if (isRefresh) {
                        refreshComplate();
                    } else {
                        Log.i(TAG, "加载更多.");
                        loadData(false, mSearchType);
                        // Ends the view's load-more state once the request is sent. The new rows
                        // arrive later through postResult.
                        mRecylerView.loadMoreComplate();
                    }
                }
            });
        }
    }

    /**
     * Otto delivers AlarmDealSuccessEvent here while this activity is registered on the bus,
     * carrying the row as changed by the deal screen.
     */
    @Subscribe
    public void onAlarmDealSuccessEvent(AlarmDealSuccessEvent event) {
        AlarmList.PageEntity.ResultListEntity entity = event.getEntity();
        Log.i(TAG, "onAlarmDealSuccessEvent");
        Log.i(TAG, entity.toString());
        updateEntity(entity);
    }

    /**
     * Rows are matched by WARNINGID, and only ISTATE and memo are copied over. With no loaded row
     * there is nothing to update.
     */
    private void updateEntity(AlarmList.PageEntity.ResultListEntity entity) {
        // Nothing is loaded, so there is no row to match and the adapter is left alone.
        if (mData.isEmpty()) {
            return;
        }
        for (AlarmList.PageEntity.ResultListEntity row : mData) {
            // Every row whose WARNINGID equals the event's is updated, so duplicate rows all
            // change.
            if (entity.getWARNINGID().equals(row.getWARNINGID())) {
                row.setISTATE(entity.getISTATE());
                row.setMemo(entity.getMemo());
                Log.i(TAG, "update warn id:" + entity.getWARNINGID());
            }
        }
        Log.d(TAG, "0:" + mData.get(0).toString());
        // resetData refreshes the adapter's copy and notifies. The extra notify and invalidate
        // redraw the list again.
        mAlarmAdapter.resetData(mData);
        mRecylerView.getAdapter().notifyDataSetChanged();
        mRecylerView.invalidate();
    }

    /**
     * The constructor and resetData keep a separate copy in data, but onBindViewHolder and
     * getItemCount read the activity's mData.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.Holder> {

        ArrayList<AlarmList.PageEntity.ResultListEntity> data;

        public AlarmAdapter(ArrayList<AlarmList.PageEntity.ResultListEntity> data) {
            // A null list gives an empty adapter rather than an exception.
            this.data = new ArrayList<>();
            if (data != null) {
                this.data.addAll(data);
            }
        }

        /**
         * this.data is the adapter's own list, so clearing it leaves the source, usually mData,
         * intact before the copy.
         */
        public void resetData(ArrayList<AlarmList.PageEntity.ResultListEntity> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Returns the default id, since stable ids are not enabled here.
            return super.getItemId(position);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Rows come from mData by position, and getItemCount also bounds positions by
            // mData.size().
            final AlarmList.PageEntity.ResultListEntity itemData = mData.get(position);
            if (itemData != null) {
                if (DEBUG) Log.d(TAG, itemData.toString());
                // Shows device and zone as "device:zone", with "--" for an empty zone. For
                // example, device Gate with no zone shows "Gate:--".
                holder.alarmDeviceName.setText(itemData.getDevicename() + ":" + (TextUtils.isEmpty(itemData.getZonename()) ? "--" : itemData.getZonename()));
                SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
                try {
                    // WARNDATE is parsed and shown again in the same pattern. If parsing fails,
                    // the time view keeps whatever text it already had.
                    holder.alarmTime.setText(DateFormat.format(TIME_FORMAT, formatter.parse(itemData.getWARNDATE())));
                } catch (ParseException p) {
                    Log.e(TAG, p.toString());
                }
                // An unknown type shows "--". An empty type leaves the type view as it was.
                if (!TextUtils.isEmpty(itemData.getWARNTYPE())) {
                    if (itemData.getWARNTYPE().equals("net")) {
                        holder.alarm_type.setText("通讯异常");
                    } else if (itemData.getWARNTYPE().equals("dev")) {
                        holder.alarm_type.setText("主机报警");
                    } else if (itemData.getWARNTYPE().equals("fence")) {
                        holder.alarm_type.setText("入侵报警");
                    } else if (itemData.getWARNTYPE().equals("fire")) {
                        holder.alarm_type.setText("火警");
                    } else {
                        holder.alarm_type.setText("--");
                    }
                }
                // ISTATE 0, 1 and 2 pick the text, colour, background and icon. Any other value
                // leaves these views unchanged.
                switch (itemData.getISTATE()) {
                    case 0:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_undone));
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_undone_img);
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(holder.alarmDeviceState.getContext(), R.color.alarm_undone_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_undone_txtbg);
                        break;
                    case 1:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_done));
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(holder.alarmDeviceState.getContext(), R.color.alarm_done_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_done_txt_bg);
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_done_img);
                        break;
                    case 2:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_error));
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(holder.alarmDeviceState.getContext(), R.color.alarm_error_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_error_selector);
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_error);
                        break;
                }
                holder.parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Online 0 blocks opening the deal screen and shows a toast instead. Any
                        // other value opens AlarmDealActivity with this row.
                        if (itemData.getOnline() == 0) {
                            showToast("设备已离线，不能操作!");
                        } else {
                            AlarmDealActivity.startAlarmDeal(AlarmSearchActivity.this, itemData);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count follows mData, the same list that onBindViewHolder reads.
            return mData == null ? 0 : mData.size();
        }

        /**
         * Looks up the row's views once per holder, so binding does not search the layout again.
         */
        class Holder extends RecyclerView.ViewHolder {

            View parent;
            TextView alarmDeviceName;
            TextView alarmDeviceState;
            TextView alarmTime;
            ImageView alarm_state_img;
            TextView alarm_type;

            public Holder(View view) {
                super(view);
                parent = view;
                alarmDeviceName = (TextView) view.findViewById(R.id.alarm_defencename);
                alarmDeviceState = (TextView) view.findViewById(R.id.alarm_state_txt);
                alarmTime = (TextView) view.findViewById(R.id.alarm_time);
                alarm_state_img = (ImageView) view.findViewById(R.id.alarm_state_img);
                alarm_type = (TextView) view.findViewById(R.id.alarm_type);
            }
        }
    }
}
