/*
 * Shows a paged alarm list with pull-to-refresh and load-more on scroll, and updates it from
 * event-bus messages. loadData posts a form request and its callback appends the returned rows to
 * mData, stores the page in mPage, then shows the footer and scrolls to the new rows. Reaching the
 * bottom of the list posts a MyRunnable that calls loadData for the next page. Filter, login and
 * handled-alarm events either reload page 1 with the stored filter or change matching rows in
 * place. AlarmAdapter counts and binds rows straight from the outer mData, so that list decides
 * what is displayed.
 */
package com.cyvenia.security;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvenia.data.AlarmList;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.AlarmDealSuccessEvent;
import com.cyvenia.eventbus.AlarmFilterChange;
import com.cyvenia.eventbus.LoginChangeEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.DividerItem;
import com.cyvenia.utils.OkhttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cydario.rfview.manager.AnimRFLinearLayoutManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 报警列表页
 */
public class FragmentAlarm extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = "FragmentAlarm";
    private static final boolean DEBUG = true;

    /**
     * Used both to parse WARNDATE and to format it for display, so a row shows its time in the
     * same pattern it was parsed with.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Rows from every page fetched so far, in load order. A pull refresh clears it, and
     * AlarmAdapter reads it directly for its count and its bindings.
     */
    private ArrayList<AlarmList.PageEntity.ResultListEntity> mData = new ArrayList<>();
    /**
     * The last page received, or null before the first response or when a response had no page. It
     * decides whether load-more may request another page and whether the footer is visible.
     */
    private AlarmList.PageEntity mPage;
    private AlarmAdapter mAlarmAdapter;
    private RecyclerView mRecylerView;
    private SwipeRefreshLayout mSwipeRefresh;
    private View            mFooter;
    /**
     * Filter state. Only 0 makes loadData add istate=0 to the request, and every other value loads
     * unfiltered. Filter events set it, and refresh and load-more reuse it.
     */
    private int mCurrentState = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_alarm, null);
        initView(view);
        return view;
    }

    private void initView(View view) {

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.alarm_swipe);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.loading_progress_color_1,
                R.color.loading_progress_color_2, R.color.loading_progress_color_3);

        mRecylerView = (RecyclerView) view.findViewById(R.id.alarmlist);
        mRecylerView.setLayoutManager(new AnimRFLinearLayoutManager(getActivity()));

        mFooter = LayoutInflater.from(getContext()).inflate(R.layout.footer_view,null);

        mRecylerView.setHasFixedSize(true);
        mRecylerView.addItemDecoration(new DividerItem(getActivity(), 0));
        //  add onscrollListener
        mRecylerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires once when scrolling stops and the list cannot move further down, that is,
                // when the last row is reached.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    // run() only posts to the RecyclerView's queue, so loadData runs on a later
                    // main-thread pass, not inside the scroll callback.
                    new MyRunnable(false).run();
                }
            }
        });
        // The first load is always page 1 without a filter, whatever mCurrentState holds.
        loadData(true,-1);
    }

    public void refreshComplate() {
            mRecylerView.getAdapter().notifyDataSetChanged();
    }


    public void loadMoreComplate() {
        // Returns quietly when no adapter has been attached yet.
        if (mRecylerView.getAdapter()==null){
            return;
        } else {
            mRecylerView.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * A pull refresh clears the rows and asks for page 1. Otherwise it asks for the page after
     * mPage. A state of 0 filters with istate=0. When offline it only stops the spinner.
     */
    private void loadData(final boolean isPullRefresh,int state) {
        if (isNetConneted()) {
            String url = "http://cloud.example:8088/queryWarningsPage.do";
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

            if (state==0){
                formEncodingBuilder.add("istate", "0");
            }

            if (isPullRefresh) {
                // Clearing mData and notifying before the request empties the list at once, so the
                // new page 1 rows are appended to an empty list and never mixed with stale ones.
                mData.clear();
                if (mAlarmAdapter != null) {
                    mAlarmAdapter.notifyDataSetChanged();
                }
                formEncodingBuilder.add("pn", "1");
            } else {
                // Load-more stops when no page is known or the last page is already loaded. For
                // example, currentPage 3 with totalPages 3 sends no request.
                if (mPage == null || mPage.getCurrentPage() >= mPage.getTotalPages()) {
                    if (mPage != null && mPage.getTotalPages() > 0) {}
                    dismissDialog();
                    return;
                }
                // Asks for the next page: if currentPage is 2, pn is "3".
                formEncodingBuilder.add("pn", (mPage.getCurrentPage() + 1) + "");
            }
            // A fresh random number string is sent as rn with every request.
            formEncodingBuilder.add("rn",Math.random()+"");
            mSwipeRefresh.setRefreshing(true);
            OkhttpUtils.postRequest(getActivity(), url, formEncodingBuilder, new CyHttpInterface() {
                @Override
                public void postResult(final ResponseData result) {
                    try {
                        mSwipeRefresh.setRefreshing(false);

                        // If the content cannot be parsed, or Gson returns null, the exception is
                        // caught below after the spinner has already been stopped.
                        AlarmList list = new Gson().fromJson(result.getContent(), AlarmList.class);
                        // The first response creates the adapter over mData. Later responses
                        // append to mData and reuse the same adapter.
                        if (mAlarmAdapter==null){
                            if (list.getPage()!=null) {
                                if (list.getPage().getResultList()!=null) {
                                    mData.addAll(list.getPage().getResultList());
                                }
                            }
                            mAlarmAdapter = new AlarmAdapter(mData);
                            mRecylerView.setAdapter(mAlarmAdapter);
                        }else{
                            if (list.getPage()!=null) {
                                if (list.getPage().getResultList()!=null) {
                                    mData.addAll(list.getPage().getResultList());
                                    // Detaching and re-attaching the same adapter makes the
                                    // RecyclerView rebind every row from mData.
                                    mRecylerView.setAdapter(null);
                                    mRecylerView.setAdapter(mAlarmAdapter);
                                    mAlarmAdapter.addData(mData);
                                }
                            }
                        }
                        // mPage is replaced even by a null page, which stops load-more until the
                        // next refresh brings a page.
                        mPage = list.getPage();
                        // The footer stays visible only while more pages remain.
                        if (mPage != null && mPage.getCurrentPage()<mPage.getTotalPages()){
                            mFooter.setVisibility(View.VISIBLE);
                        }else{
                            mFooter.setVisibility(View.GONE);
                        }

                        loadMoreComplate();

                        // Gives the index of the first row of the page just loaded. For example,
                        // 30 rows in total with 10 in this page gives 20. After a refresh that
                        // returns 10 rows, it gives 0.
                        int size = mAlarmAdapter.getItemCount() - (mPage == null || mPage.getResultList() == null ? 0 : mPage.getResultList().size());
                        mRecylerView.smoothScrollToPosition(size);

                        Log.i(TAG,"POS"+size);
                        // A missing page or zero total pages means nothing matched, so the
                        // empty-list toast is shown.
                        if (mPage==null||mPage.getTotalPages()==0){
                            showToast("暂无未处理报警!");
                        }

                        if (isPullRefresh){
                        }
                    } catch (JsonSyntaxException e) {
                        Log.e(TAG, e.toString());
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());

                    }
                }
            });
        } else {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
       // A pull refresh keeps the current filter.
       loadData(true,mCurrentState);
    }

    @Subscribe
    public void onAlarmDealSuccessEvent(AlarmDealSuccessEvent e){
        AlarmList.PageEntity.ResultListEntity entity = e.getEntity();
        Log.i(TAG,"onAlarmDealSuccessEvent");
        Log.i(TAG,entity.toString());
        updateEntity(entity);
    }



    /**
     * Scans every loaded row and updates each one whose WARNINGID matches, including duplicates
     * from different pages. The empty-list return also covers the case where no adapter exists
     * yet.
     */
    private void updateEntity(AlarmList.PageEntity.ResultListEntity entity){
        if (mData.isEmpty()) {
            return;
        }
        for (AlarmList.PageEntity.ResultListEntity row : mData) {
            if (entity.getWARNINGID().equals(row.getWARNINGID())){
                row.setISTATE(entity.getISTATE());
                row.setMemo(entity.getMemo());
                Log.i(TAG,"update warn id:"+entity.getWARNINGID());
            }
        }
        Log.d(TAG,"0:"+mData.get(0).toString());
        // Copies mData into the adapter's own list and notifies it.
        mAlarmAdapter.resetData(mData);
        mRecylerView.getAdapter().notifyDataSetChanged();
        mRecylerView.invalidate();
    }

    /**
     *  alarm state filter changed.
     */
    @Subscribe
    public void onAlarmFilterChange(AlarmFilterChange e){
        Log.i(TAG,"AlarmFilterChange");
        Log.i(TAG,"state:"+e.getState());
        // The raw state is kept, and loadData later treats any value other than 0 the same as -1.
        mCurrentState = e.getState();
        if (e.getState()==0){
            loadData(true,0);
        }else{
            loadData(true,-1);
        }
    }

    @Subscribe
    public void onLoginChangeEvent(LoginChangeEvent e){
        // A non-null mPage means a page has already been received. Before that, the load started
        // by initView fetches data anyway.
        if (mPage!=null){
            loadData(true,mCurrentState);
        }
    }

    /**
     * Keeps its own copy of the rows in data, but getItemCount and onBindViewHolder read the outer
     * mData.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.Holder> {

        ArrayList<AlarmList.PageEntity.ResultListEntity> data = new ArrayList<>();

        public AlarmAdapter(ArrayList<AlarmList.PageEntity.ResultListEntity> data) {
            if (data != null) {
                this.data.addAll(data);
            }
        }
        public void resetData(ArrayList<AlarmList.PageEntity.ResultListEntity> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
        public void addData(ArrayList<AlarmList.PageEntity.ResultListEntity> data) {
            if (this.data!=null){
                this.data.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public AlarmAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent and false applies the RecyclerView's layout params without
            // attaching the row.
            Holder holder = new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.alarm_item, parent, false));
            holder.setIsRecyclable(true);
            return holder;
        }

        @Override
        public void onBindViewHolder(AlarmAdapter.Holder holder, int position) {
            // The position indexes mData, matching getItemCount.
            final AlarmList.PageEntity.ResultListEntity itemData = mData.get(position);
            if (itemData != null) {
                // Shown as "device:zone", with "--" when there is no zone name.
                holder.alarmDeviceName.setText(itemData.getDevicename() + ":" + (TextUtils.isEmpty(itemData.getZonename()) ? "--" : itemData.getZonename()));
                SimpleDateFormat  format = new SimpleDateFormat(TIME_FORMAT);
                try {
                    // Parses the server time and formats it again with the same pattern. On a
                    // ParseException the time view keeps whatever text it had before.
                    holder.alarmTime.setText(DateFormat.format(TIME_FORMAT, format.parse(itemData.getWARNDATE())));
                } catch (ParseException e) {
                    Log.e(TAG,e.toString());
                }
                // "net", "dev" and "fence" map to their type labels, and an empty or unknown type
                // shows "--".
                if (!TextUtils.isEmpty(itemData.getWARNTYPE())) {
                    if (itemData.getWARNTYPE().equals("net")) {
                        holder.alarm_type.setText("通讯报警");
                    } else if (itemData.getWARNTYPE().equals("dev")) {
                        holder.alarm_type.setText("主机报警");
                    } else if (itemData.getWARNTYPE().equals("fence")) {
                        holder.alarm_type.setText("入侵报警");
                    } else {
                        holder.alarm_type.setText("--");
                    }
                } else {
                    holder.alarm_type.setText("--");
                }

                // ISTATE 0, 1 and 2 each pick a string, text colour, background and icon for the
                // undone, done and error states.
                switch (itemData.getISTATE()) {
                    case 1:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_done));
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_done_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_done_txt_bg);
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_done_img);
                        break;
                    case 2:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_error));
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_error_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_error_selector);
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_error);
                        break;
                    case 0:
                        holder.alarmDeviceState.setText(getString(R.string.alarm_undone));
                        holder.alarm_state_img.setImageResource(R.drawable.alarm_undone_img);
                        holder.alarmDeviceState.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_undone_color));
                        holder.alarmDeviceState.setBackgroundResource(R.drawable.alarm_undone_txtbg);
                        break;
                }

                // The listener is set again on each bind so it captures this row's itemData, not a
                // recycled one.
                holder.parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An offline device (online 0) shows a toast and does not open the
                        // handling screen.
                        if (itemData.getOnline()==0){
                            showToast("设备已离线，不能操作!");
                        }else{
                            AlarmDealActivity.startAlarmDeal(getActivity(), itemData);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // mData is never reassigned in the shown code, so the count is its current size.
            return mData == null ? 0 : mData.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated.
         */
        class Holder extends RecyclerView.ViewHolder {
            View parent;
            TextView alarmDeviceName;
            TextView alarmDeviceState;
            TextView alarmTime;
            TextView alarm_type;
            ImageView alarm_state_img;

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

    /**
     * Defers work to the RecyclerView's message queue. true notifies the adapter, and false loads
     * the next page with the current filter.
     */
    class MyRunnable implements Runnable {
        boolean isRefresh;
        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }
        @Override
        public void run() {
            mRecylerView.post(new Runnable() {
                @Override
                public void run() {
                    if (isRefresh) {
                        refreshComplate();
                    } else {
                        Log.i(TAG,"加载更多.");
                        loadData(false,mCurrentState);
                    }
                }
            });
        }
    }
}
